/*
 * Declares the management calls an agent makes over its connection: a raw management command,
 * describing the agent instance, refreshing attributes for a request, reading agent or host
 * configuration, and creating and decoding single sign-on tokens. The command, instance, attribute
 * and configuration calls return an AgentInstanceResult. The token calls exchange a String token
 * and a SessionTokenInfo and may also throw SmCryptoProviderException.
 */
package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceTarget;
import com.ca.siteminder.sdk.agentapi.accesscontrol.UserIdentity;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;

import java.util.List;

/**
 * Management operations of an agent (see AgentManagementImpl).
 */
public interface ManagementApi
{
	/**
	 * The result's getManagementRequest holds the request echoed by the server, or null.
	 */
	public AgentInstanceResult doManagement(ManagementRequest managementRequest)
			throws AgentInstanceException,
			ConnectionException,
			AgentException;

	public AgentInstanceResult setAgentInstanceInfo(AgentInstanceData agentInstanceData)
			throws AgentInstanceException,
			ConnectionException,
			AgentException;

	public AgentInstanceResult updateAttributes(
		String transactionId,
		AccessControlRequest acceptRequest,
		RequestContext requestContext,
		ResourceTarget resourceTarget,
		UserIdentity userIdentity,
		List refreshAttributes)
			throws AgentInstanceException,
			ConnectionException,
			AgentException;

	public AgentInstanceResult getAgentConfig(String agentName)
			throws AgentInstanceException,
			ConnectionException,
			AgentException;

	public AgentInstanceResult getHostConfig(String hostName)
			throws AgentInstanceException,
			ConnectionException,
			AgentException;

	public String createSSOToken(UserIdentity userIdentity, List attributeList)
			throws AgentInstanceException,
			ConnectionException,
			AgentException,
			SmCryptoProviderException;

	/**
	 * With updateToken true, the returned info may hold the token with a new access time;
	 * otherwise its updated token is null.
	 */
	public SessionTokenInfo decodeSSOToken(String SSOToken, boolean updateToken)
			throws AgentInstanceException,
			ConnectionException,
			AgentException,
			SmCryptoProviderException;
}
