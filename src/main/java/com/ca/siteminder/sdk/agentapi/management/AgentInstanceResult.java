package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.ServiceResponse;

import java.util.List;

/**
 * Result of a management request: success flag, reply attributes, and the reason code or the
 * management request echoed by the server where the request has one.
 */
public class AgentInstanceResult extends ServiceResponse
{
	private int					reasonCode			= 0;

	private ManagementRequest	managementRequest	= null;

	public AgentInstanceResult(boolean success)
	{
		super(success, null);
	}

	public AgentInstanceResult(boolean success, List attributes)
	{
		super(success, attributes);
	}

	public AgentInstanceResult(boolean success, List attributes, ManagementRequest managementRequest)
	{
		super(success, attributes);
		this.managementRequest = managementRequest;
	}

	public AgentInstanceResult(boolean success, List attributes, int reasonCode)
	{
		super(success, attributes);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode()
	{
		return reasonCode;
	}

	/**
	 * @return The management request echoed in the reply, or null.
	 */
	public ManagementRequest getManagementRequest()
	{
		return managementRequest;
	}
}
