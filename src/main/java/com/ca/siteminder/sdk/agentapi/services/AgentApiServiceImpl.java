/*
 * Sends service "tunnel" requests over an AgentConnection supplied at construction and reads back
 * protocol limits from it. Every public method first checks that the connection is set and open,
 * and throws AgentException code -3 if it is not. sendTunnelRequest validates the optional
 * resource context and the ServiceRequest, then builds a type-8 TliPacket of UTF-8 attributes. It
 * sends the packet through the connection, which reports status through a one-element array. A
 * response of type 2 or 3 becomes a ServicesResponse; any other outcome throws.
 */
package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.AgentLogger;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.ResourceBundle;

public class AgentApiServiceImpl implements AgentApiService, SmAgentApiConstants
{
	/**
	 * Names the component in log lines written when a tunnel response is missing or has an unknown
	 * type.
	 */
	private static final String componentName = "SmAgentApiServicesImpl";
	private static final String bundleName = SmServicesMessages.getName();
	/**
	 * Loaded once per class; every exception text comes from here, so a missing key makes
	 * getString throw MissingResourceException instead of the intended exception.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle(bundleName);
	
	/**
	 * Held for the object's life; null or closed makes every method fail with code -3.
	 */
	private AgentConnection connection = null;
	
	public AgentApiServiceImpl(AgentConnection newConn)
	{
		connection = newConn;
	}
	
	/* (non-Javadoc)
	 * @see com.ca.siteminder.sdk.agentapi.services.AgentApiService#getProtocolVersion()
	 */
	public int getProtocolVersion() throws ServicesException, ConnectionException, AgentException
	{
		if (connection != null && !connection.isClosed())
			return connection.getProtocolVersion();
		else
			throw new AgentException(-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
	}
	
	/* (non-Javadoc)
	 * @see com.ca.siteminder.sdk.agentapi.services.AgentApiService#getMaxTunnelSize()
	 */
	public int getMaxTunnelSize() throws ServicesException, ConnectionException, AgentException
	{
		if (connection != null && !connection.isClosed())
			return connection.getMaxTunnelSize();
		else
			throw new AgentException(-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
	}
	
	/* (non-Javadoc)
	 * @see com.ca.siteminder.sdk.agentapi.services.AgentApiService#sendTunnelRequest(java.lang.String,
	 * 		com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest,
	 * 		com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext,
	 * 		com.ca.siteminder.sdk.agentapi.services.ServiceRequest)
	 */
	public ServicesResponse sendTunnelRequest(String transactionId,
			AccessControlRequest smAcRequest, RequestContext ctx, ServiceRequest request)
				throws ServicesException, ConnectionException, AgentException
	{
		// Checked before any validation so that no packet work happens on a dead connection.
		if (connection == null || connection.isClosed())
			throw new AgentException(-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
		
		byte[] data = null;
		TliPacket packet = null;
		
		// Validate input data
		if (ctx != null && (ctx.getServer() == null || ctx.getResource() == null ||
				ctx.getAction() == null))
		{
			// The context is optional, but if one is given, server, resource and action must all
			// be non-null, because they are encoded below without further checks.
			throw new ServicesException(-4,
					messages.getString("M_INVALID_RESOURCE_CONTEXT"));
		}
		// Service and function names are required since both are always encoded; parameters may be
		// null and are then omitted.
		if (request == null || request.getServiceName() == null || request.getFunctionName() == null)
		{
			throw new ServicesException(-4,
					messages.getString("M_INVALID_TUNNEL_REQUEST"));
		}
		if (request.getData() != null && request.getData().length > 0)
		{
			data = request.getData();
			
			// This asks the connection again for the limit. A payload exactly at the limit passes;
			// one byte over is rejected with -4.
			if (data.length > getMaxTunnelSize())
			{
				throw new ServicesException(-4,
						messages.getString("M_INVALID_TUNNEL_REQUEST"));
			}
		}
		else
		{
			// An empty request still carries a single zero byte
			data = new byte[1];
			Arrays.fill(data, (byte) 0);
			// The substitute is written back so the payload attribute below, which reads
			// request.getData(), is never empty, and the caller's request now holds the one-byte
			// array.
			request.setData(data);
		}
		
		// Create the request tli
		packet = new TliPacket();
		
		packet.setMessageType(8);
		try 
		{
			if (smAcRequest != null && smAcRequest.getUserAgent() != null)
				packet.addAttribute(208, smAcRequest.getUserAgent().getBytes("UTF-8"));
			if (transactionId != null)
				packet.addAttribute(221, transactionId.getBytes("UTF-8"));
			if (ctx != null)
			{
				// The agent name is resolved from the context by the connection; null aborts with
				// -4 before anything is sent.
				String agentName = connection.getAgentName(ctx);
				if (agentName != null)
					packet.addAttribute(200, agentName.getBytes("UTF-8"));
				else
				{
					throw new ServicesException(-4,
							messages.getString("M_INVALID_AGENT_NAME"));
				}
				packet.addAttribute(217, ctx.getServer().getBytes("UTF-8"));
				packet.addAttribute(201, ctx.getResource().getBytes("UTF-8"));
				packet.addAttribute(202, ctx.getAction().getBytes("UTF-8"));
			}
			packet.addAttribute(161, request.getServiceName().getBytes("UTF-8"));
			packet.addAttribute(162, request.getFunctionName().getBytes("UTF-8"));
			// The payload goes in as raw bytes, not re-encoded.
			packet.addAttribute(164, request.getData());
			if (request.getParameters() != null)
				packet.addAttribute(163, request.getParameters().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this wrapping is not expected to run.
			throw new ServicesException(e);
		}
		
		// Send the request and parse the response
		TliPacket responsePacket = null;
		// Serves as an out parameter: sendRequest fills slot 0, and any non-zero value becomes the
		// ServicesException code.
		int[] agentRequestStatus = new int[1];
		
		responsePacket = (TliPacket) connection.sendRequest(packet, agentRequestStatus);

		if (agentRequestStatus[0] != 0) 
		{
			throw new ServicesException(agentRequestStatus[0],
					messages.getString("M_FAILED_REQUEST"));
		}
		
		if (responsePacket == null)
		{
			AgentLogger.log(2, 
					componentName, "tunnel",
					"processRequest returned null response"); 
			throw new ServicesException(-1,
					messages.getString("M_INVALID_RESPONSE"));
		}
		
		// Check the response - both success (2) and failure (3) are "okay"
		int smCode = responsePacket.getMessageType();
		
		// For example, type 2 yields success true, type 3 yields success false, and type 5 throws
		// -1.
		if (smCode != 2 &&
				smCode != 3)
		{
			if (AgentLogger.isLoggingEnabled())
				AgentLogger.log(2, 
						componentName, "tunnel",
						"processRequest returned unknown response code " + smCode);
			throw new ServicesException(-1,
					messages.getString("M_UNRECOGNIZED_RESPONSE"));
		}
		
		boolean tunnelSuccess = false;
		
		if (smCode == 2)
			tunnelSuccess = true;
		
		// The response attributes are passed through untouched, and their meaning depends on the
		// success flag.
		return new ServicesResponse(tunnelSuccess, responsePacket.getAttributes());
	}
}
