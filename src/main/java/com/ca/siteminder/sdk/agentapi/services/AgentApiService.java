package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;

/**
 * Tunnelled service requests through an agent connection.
 */
public interface AgentApiService
{
	/**
	 * @return The protocol version of the connection.
	 */
	public int getProtocolVersion() throws ServicesException, ConnectionException, AgentException;

	/**
	 * @return The largest service data the connection accepts.
	 */
	public int getMaxTunnelSize() throws ServicesException, ConnectionException, AgentException;

	/**
	 * Sends a service request through the tunnel.
	 */
	public ServicesResponse sendTunnelRequest(String transactionId,
			AccessControlRequest smAcRequest, RequestContext ctx, ServiceRequest request)
				throws ServicesException, ConnectionException, AgentException;
}
