package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceTarget;
import com.ca.siteminder.sdk.agentapi.accesscontrol.UserIdentity;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.AgentLogger;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.crypto.CryptoEngine;
import com.ca.siteminder.sdk.agentapi.crypto.RandomSource;
import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;
import com.talbevel.util.Fips140Mode;
import com.talbevel.util.CryptoUtil;
import com.talbevel.util.FipsCipher;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Management API endpoint exposed by the Agent API component.
 * This endpoint provides the Agent with the ability to:
 * 
 * <ul>
 *  <li>Send management requests to the PS
 *  <li>Setup the connection resource for specific agent</li>
 *  <li>Perform management utility functions such as agent configuration retrieval</li>
 *  <li>Create single sign-on tokens on behalf of the SiteMinder server</li>
 *  <li>Decrypt/decode single sign-on tokens created by the SiteMinder server</li>
 * </ul>
 */
public class AgentManagementImpl implements ManagementApi, SmAgentApiConstants, ManagementKeys
{
	private static final String		componentName			= "SmAgentApiManagementImpl";

	private static final String		bundleName				=
																	SmManagementMessages.getName();

	private static ResourceBundle	messages				=
        ResourceBundle.getBundle(bundleName);

	private static final String		agentType				=
																	"agent";

	private static final String		hostType				=
																	"host";

	private static final String		attributeSeparator		=
																	Character.toString('\u0003');

	private static final int		staleKeyAgeSeconds		=
																	30;

	private AgentConnection			connection;

	private AgentInstanceData		agentInstance			=
																	null;

	private byte[]					currentKey;

	private byte[]					nextKey;

	private byte[]					lastKey;

	private byte[]					staticKey;

	private int						keyUpdateTime;
	
	private byte[]					currentKeyDecrypted;
	
	private byte[]					nextKeyDecrypted;
	
	private byte[]					lastKeyDecrypted;
	
	private byte[]					staticKeyDecrypted;


	/**
	 * Creates the management endpoint over the given connection.
	 */
	public AgentManagementImpl(AgentConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Performs the generic management operation on the Policy Server using the 
	 * AgentConnection resource given to the constructor.
	 * 
	 * @param managementRequest			The management parameters.
	 * @return 											The results of the management operation.
	 */
	public AgentInstanceResult doManagement(ManagementRequest managementRequest)
			throws AgentInstanceException,
			ConnectionException,
			AgentException
	{
		String methodName = "doManagement";

		if (connection == null || connection.isClosed() )
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Connection is null or closed");
			throw new AgentException(
					-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
		}
		else if (managementRequest == null || managementRequest.getData()==null)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Missing managementContextDef/Data");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_MANAGEMENT_CONTEXT"));
		}

		// create the TLI request
		TliPacket request =
				new TliPacket();
		request.setMessageType(7);

		try
		{
			if (agentInstance != null)
			{
				// add GUID for agent instance, or "unknown" when it has none
				if(agentInstance.getGuid() == null || agentInstance.getGuid().equals("")){
					final String blankGUID = "unknown";
					request.addAttribute(169, blankGUID.getBytes("UTF-8"));
				}else{
					request.addAttribute(169, agentInstance.getGuid().getBytes("UTF-8"));
				}
				
			}

			// add connection timestamp
			long connTimestamp = connection.getConnectionTimestamp() / 1000;
			request.addAttribute(
				199,
				String.valueOf(connTimestamp).getBytes("UTF-8"));

			// add current timestamp
			long timestamp = System.currentTimeMillis() / 1000;
			request.addAttribute(
				159,
				String.valueOf(timestamp).getBytes("UTF-8"));

			int timezone = 0;
			request.addAttribute(
				165,
				String.valueOf(timezone).getBytes("UTF-8"));

			int strength = getKeyStrength();
			request.addAttribute(
				166, String.valueOf(strength).getBytes("UTF-8"));

			int command = managementRequest.getCommand();
			if (AgentLogger.isLoggingEnabled())
			{
				AgentLogger.log(
					5,
					componentName,
					methodName,
					"Adding request packet mgmt command = " + command);
			}
			request.addAttribute(148, String.valueOf(command).getBytes("UTF-8"));
			if (AgentLogger.isLoggingEnabled())
			{
				AgentLogger.log(
					5,
					componentName,
					methodName,
					"Adding request packet mgmt data = " + managementRequest.getData());
			}
			
			request.addAttribute(149,
					managementRequest.getData().getBytes("UTF-8"));

			int status[] = new int[1];
			TliPacket response = (TliPacket) connection.sendRequest(request, status);

			// validate TLI results and packet
			validateResponse(status, response);

			// create Management result object
			ManagementRequest managementContext = null;
			List responseAttributes = response.getAttributes();
			List resultAttributes = new ArrayList();
			int resultCode = response.getMessageType();

			if ((responseAttributes != null) && (responseAttributes.size() >= 0))
			{
				for (Iterator it = responseAttributes.iterator(); it.hasNext();)
				{
					ResponseAttribute attribute = (ResponseAttribute) it.next();

					if (attribute == null)
						continue;

					switch (attribute.getAttributeId())
					{
						case 149:
							managementContext = new ManagementRequest(
								command, new String(attribute.getValue(), "UTF-8"));
							break;

						case 192:
						{
							if (resultCode == 2)
							{
								currentKey = attribute.getValue();
								currentKeyDecrypted = CryptoUtil.transform(CryptoUtil.Algorithm.MODE,
										48,
										currentKey, currentKey.length, null, 0, null, 0, null, 0);
								
								keyUpdateTime = (int)(System.currentTimeMillis() / 1000);
							}
							else
							{
								AgentLogger.log(
									3,
									componentName,
									methodName,
									"Current key update not set since TLI response failed");
							}
							resultAttributes.add(attribute);
							break;
						}

						case 190:
						{
							if (resultCode == 2)
							{
								nextKey = attribute.getValue();
								nextKeyDecrypted = CryptoUtil.transform(CryptoUtil.Algorithm.MODE,
										48,
										nextKey, nextKey.length, null, 0, null, 0, null, 0);
								keyUpdateTime = (int)(System.currentTimeMillis() / 1000);
							}
							else
							{
								AgentLogger.log(
									3,
									componentName,
									methodName,
									"Next key update not set since TLI response failed");
							}
							resultAttributes.add(attribute);
							break;
						}

						case 191:
						{
							if (resultCode == 2)
							{
								lastKey = attribute.getValue();
								lastKeyDecrypted = CryptoUtil.transform(CryptoUtil.Algorithm.MODE,
										48,
										lastKey, lastKey.length, null, 0, null, 0, null, 0);
								keyUpdateTime = (int)(System.currentTimeMillis() / 1000);
							}
							else
							{
								AgentLogger.log(
									3,
									componentName,
									methodName,
									"last key update not set since TLI response failed");
							}
							resultAttributes.add(attribute);
							break;
						}

						case 193:
						{
							if (resultCode == 2)
							{
								staticKey = attribute.getValue();
								staticKeyDecrypted = CryptoUtil.transform(CryptoUtil.Algorithm.MODE,
										48,
										staticKey, staticKey.length, null, 0, null, 0, null, 0);
								keyUpdateTime = (int)(System.currentTimeMillis() / 1000);
							}
							resultAttributes.add(attribute);
							break;
						}
						case 199:
						{
							long newConnTimestamp;
							try
							{
								newConnTimestamp = Long.parseLong(
									new String(
											attribute.getValue(),
											"UTF-8"));
							}
							catch (NumberFormatException e)
							{
								AgentLogger.log(
									2,
									componentName,
									methodName,
									"Format exception parsing new timestamp");
								throw new AgentInstanceException(
									-1,
									messages.getString("M_INVALID_ATTRIBUTE"),
									e);
							}
							connection.setConnectionTimestamp(newConnTimestamp * 1000);
							keyUpdateTime = (int)(System.currentTimeMillis() / 1000);
							
							break;
						}
						default:
							resultAttributes.add(attribute);
					}
				}
			}

			boolean result = false;
			if (resultCode == 2)
				result = true;
			else
			{
				AgentLogger.log(
					3,
					componentName,
					methodName,
					"Did not get TLI response accept for command "
						+ (managementContext != null ? managementContext.getCommand() : command)
						+ ", received instead " + resultCode);
			}

			return new AgentInstanceResult(result, resultAttributes, managementContext);
		}
		catch (UnsupportedEncodingException e)
		{
			if (AgentLogger.isLoggingEnabled()) 
			{
				AgentLogger.log(
					2,
					componentName,
					methodName,
					"Unsupported encoding: " + e);
			}
			throw new AgentInstanceException(e);
		}
	}

	/**
	 * Sets the agent instance information, processes it once and schedules
	 * a further run after the refresh interval of the instance.
	 * 
	 * @param agentInstanceData		The agent instance information.
	 * @return 											The results of the setting of the instance data.
	 */
	public AgentInstanceResult setAgentInstanceInfo(AgentInstanceData agentInstanceData)
			throws AgentInstanceException,
			ConnectionException,
			AgentException
	{
		String methodName = "setAgentInstanceInfo";

		if (connection == null || connection.isClosed() )
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Connection is null or closed");
			throw new AgentException(
					-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
		}
		else if (agentInstanceData == null )
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Missing AgentInstanceDef/Data");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_AGENT_INSTANCE"));
		}

		agentInstance = agentInstanceData;

		// run once immediately, then schedule the task after the refresh interval
		AgentInstanceResult result = new AgentInstanceTask(connection, agentInstance)
				.processAgentInstanceInfo();
		final long refreshSeconds = agentInstance.getRefreshIntervalSeconds();

		// refresh interval is in seconds, convert to millis
		final long timetoSchedule = refreshSeconds * 1000L;

		// schedule the task in the timer thread
		connection.getTimer().schedule(
			new AgentInstanceTask(connection, agentInstance),
			timetoSchedule);

		return result;
	}

	/**
	 * Updates the agent attributes for the user.
	 *  
	 * @param 			transactionId		Transaction identifier, may be null.
	 * @param 			accessControlRequest		User agent information.
	 * @param 			requestContext		Resource context information.
	 * @param 			resourceTarget		Realm information.
	 * @param 			userIdentity		Session information.
	 * @param 			refreshAttributes	List of attributes to update.
	 * @return 									Result of update attribute request.
	 */
	public AgentInstanceResult updateAttributes(
		String transactionId,
		AccessControlRequest accessControlRequest,
		RequestContext requestContext,
		ResourceTarget resourceTarget,
		UserIdentity userIdentity,
		List refreshAttributes)
			throws AgentInstanceException,
			ConnectionException,
			AgentException
	{
		String methodName = "updateAttributes";

		if (connection == null || connection.isClosed() )
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Connection is null or closed");
			throw new AgentException(
					-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
		}
		else if ((accessControlRequest == null) ||
				(accessControlRequest.getUserAgent() == null))
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Invalid user agent data passed");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_USER_AGENT"));
		}
		else if ((requestContext == null) ||
				(requestContext.getServer() == null) ||
				(requestContext.getResource() == null) ||
				(requestContext.getAction() == null))
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Invalid RCD data passed");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_RESOURCE_CONTEXT"));
		}
		else if ((resourceTarget == null) ||
				(resourceTarget.getResourceName() == null))
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Invalid realmDef data passed");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_REALM"));
		}
		else if ((userIdentity == null) ||
				(userIdentity.getSpc3() == null) ||
				(userIdentity.getSessionSpec() == null))
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Invalid sessionDef data passed");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_SESSION"));
		}
		else if (refreshAttributes == null)
		{
			AgentLogger.log(
					5,
					componentName,
					methodName,
					"No attributes passed to update");
			return new AgentInstanceResult(true);
		}

		String agentName = connection.getAgentName(requestContext);

		if (agentName == null)
		{
			AgentLogger
				.log(
					2,
					componentName,
					methodName,
					"Invalid agent name");
			throw new AgentInstanceException(
				-4,
				messages.getString("M_INVALID_AGENT_NAME"));
		}

		// create the TLI request 
		TliPacket request = new TliPacket();
		request.setMessageType(6);

		try
		{
			request.addAttribute(208, accessControlRequest
				.getUserAgent().getBytes("UTF-8"));

			if (transactionId != null)
			{
				request.addAttribute(221, transactionId
					.getBytes("UTF-8"));
			}

			request.addAttribute(200, agentName
				.getBytes("UTF-8"));

			request.addAttribute(217, requestContext
				.getServer().getBytes("UTF-8"));

			request.addAttribute(201, requestContext
				.getResource().getBytes("UTF-8"));

			request.addAttribute(202, requestContext
				.getAction().getBytes("UTF-8"));

			request.addAttribute(204, resourceTarget
				.getResourceName().getBytes("UTF-8"));

			request.addAttribute(205, userIdentity.getSpc3()
				.getBytes("UTF-8"));

			request.addAttribute(209, userIdentity
				.getSessionSpec().getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Unsupported encoding creating TLI packet");
			throw new AgentInstanceException(e);
		}

		for (Iterator it = refreshAttributes.iterator(); it.hasNext();)
		{
			ResponseAttribute attribute = (ResponseAttribute) it.next();
			if ((attribute == null) || (attribute.getName() == null))
			{
				AgentLogger.log(
						4,
						componentName,
						methodName,
						"Ignoring null or empty OID attribute as part of the request");
				continue;
			}
			try
			{
				if (AgentLogger.isLoggingEnabled())
				{
					AgentLogger.log(
							4,
							componentName,
							methodName,
							"Request attribute update id = "
							+ attribute.getAttributeId());
				}
				request.addAttribute(
						157,
						attribute.getName().getBytes("UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				AgentLogger.log(
						2,
						componentName,
						methodName,
						"Unsupported encoding processing attribute");
				throw new AgentInstanceException(e);
			}
		}

		// execute the request and validate the result
		int status[] = new int[1];
		TliPacket response =
				(TliPacket) connection.sendRequest(request, status);
		validateResponse(status, response);

		// process the results
		int reasonCode = 0;
		List responseAttributeList = response.getAttributes();
		if (responseAttributeList == null)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"No response attributes to process");
			throw new AgentInstanceException(
					-1,
					messages.getString("M_INVALID_LIST_ATTRIBUTES"));
		}

		List updatedAttributes = new ArrayList();
		for (Iterator it = responseAttributeList.iterator(); it.hasNext();)
		{
			ResponseAttribute attribute = (ResponseAttribute) it.next();
			if (attribute == null)
			{
				AgentLogger
						.log(
								4,
								componentName,
								methodName,
								"Ignoring null attribute from the PS");
				continue;
			}
			if (AgentLogger.isLoggingEnabled())
			{
				AgentLogger.log(
						4,
						componentName,
						methodName,
						"Received response attribute id = " + attribute.getAttributeId());
			}

			if (attribute.getAttributeId() == 212)
			{
				reasonCode = ByteBuffer.wrap(attribute.getValue()).getInt();
			}
			else
			{
				updatedAttributes.add(attribute);
			}
		}

		// create the result and set the result code
		boolean result = false;
		int resultCode = response.getMessageType();
		if (resultCode == 2)
		{
			result = true;
		}

		return new AgentInstanceResult(result, updatedAttributes, reasonCode);
	}

	/**
	 * Gets the agent configuration information.
	 *  
	 * @param 			agentName		Agent configuration name.
	 * @return 							Results of agent configuration retrieval.
	 */
	public AgentInstanceResult getAgentConfig(String agentName)
			throws AgentInstanceException,
			ConnectionException,
			AgentException
	{
		return getConfigData(agentName, agentType, false);
	}

	/**
	 * Gets the host configuration information.
	 *  
	 * @param 			hostName		Host configuration name.
	 * @return 							Results of host configuration retrieval.
	 */
	public AgentInstanceResult getHostConfig(String hostName)
			throws AgentInstanceException,
			ConnectionException,
			AgentException
	{
		return getConfigData(hostName, hostType, true);
	}

	/**
	 * Gets the agent or host configuration information.
	 *  
	 * @param 	configName		Configuration name.
	 * @param 	configType		Configuration type.
	 * @param 	getHostConfig	True if a host config request, else false.
	 * @return 					Results of agent or host configuration retrieval.
	 */
	private AgentInstanceResult getConfigData(
		String configName,
		String configType,
		boolean getHostConfig)
			throws AgentInstanceException,
			ConnectionException,
			AgentException
	{
		String methodName = "getConfigData";

		if (connection == null || connection.isClosed() )
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Connection is null or closed");
			throw new AgentException(
					-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
		}
		else if (configName == null)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Missing configuraton name");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_CONFIG_NAME"));
		}
		else if (configType == null)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Missing configuration type");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_CONFIG_TYPE"));
		}

		// create the TLI request
		TliPacket request = new TliPacket();
		request.setMessageType(12);

		try
		{
			request.addAttribute(
					143,
					configType.getBytes("UTF-8"));
			request.addAttribute(
					144,
					configName.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Unsupported encoding processing config type or name");
			throw new AgentInstanceException(e);
		}

		// execute the request and validate the results
		int status[] = new int[1];
		TliPacket response =
				(TliPacket) connection.sendRequest(request, status);
		validateResponse(status, response);

		// get config attributes from the response packet
		List responseAttrs = response.getAttributes();
		Iterator it = responseAttrs.iterator();
		List resultAttrs = new ArrayList();
		while (it.hasNext())
		{
			ResponseAttribute attribute = (ResponseAttribute) it.next();

			if (AgentLogger.isLoggingEnabled() && (attribute != null) && (attribute.getValue() != null))
			{
				AgentLogger.log(
						5,
						componentName,
						methodName,
						"Processing TLI response attribute = "
								+ new String(attribute.getValue()));
			}

			// make sure we can process the attribute
			if ((attribute == null) || (attribute.getValue() == null))
			{
				AgentLogger.log(
						2,
						componentName,
						methodName,
						"Response contained null or empty attribute");
				throw new AgentInstanceException(
						-1,
						messages.getString("M_INVALID_ATTRIBUTE"));

			}

			// only parse config names so skip past any other attribute types
			if (attribute.getAttributeId() != 144)
			{
				resultAttrs.add(attribute);
				continue;
			}

			// attribute is valid and a config name, so now do the processing
			String strValue = null;
			try
			{
				strValue = new String(attribute.getValue(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				AgentLogger
						.log(
								2,
								componentName,
								methodName,
								"Unsupported encoding parsing attribute value");
				throw new AgentInstanceException(e);
			}

			// split the raw data into the name and its values
			try
			{
				// Check the case where data value contains no "=" sign.
				int index = strValue.indexOf("=");
				if (index < 0)
				{
					strValue = strValue + "=";
					resultAttrs.add(new ResponseAttribute(
						144,
						attribute.getFlags(),
						attribute.getSubtype(),
						attribute.getName(),
						strValue.getBytes("UTF-8")));
					continue;
				}

				// get the attribute's name
				final String name = strValue.substring(0, index);

				if (AgentLogger.isLoggingEnabled())
				{
					AgentLogger.log(
							5,
							componentName,
							methodName,
							"Attribute name:" + name);
				}

				// get the attribute's value(s)
				final String[] allValues =  // all values returned for this attribute.
																	strValue
																		.substring(index + 1)
																		.split(
																				attributeSeparator);

				// for "cluster_" configuration data the first value keeps the name
				// and the remaining values are added individually without it
				if (name.toLowerCase().startsWith("cluster_"))
				{
					resultAttrs
							.add(new ResponseAttribute(
									144,
									attribute.getFlags(),
									attribute.getSubtype(),
									attribute.getName(),
									(name + "=" + allValues[0]).getBytes("UTF-8")));
					addMultiValues(
							attribute,
							allValues,
							1,
							"",
							resultAttrs);
				}
				else
				{
					addMultiValues(
							attribute,
							allValues,
							0,
							name + "=",
							resultAttrs);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				AgentLogger
						.log(
								2,
								componentName,
								methodName,
								"Unsupported encoding inserting value into SmAttribute");
				throw new AgentInstanceException(e);
			}
		}

		// create the result and set the result code
		boolean result = false;
		int resultCode = response.getMessageType();
		if (resultCode == 2)
		{
			result = true;
		}
		return new AgentInstanceResult(result, resultAttrs);
	}

	/**
	 * Creates an encrypted single sign-on token on behalf of the SiteMinder server
	 * 
	 * @param 		userIdentity		User session information.
	 * @param 		attributeList		User attributes.
	 * @return 								Encrypted SSO token.
	 */
	public String createSSOToken(UserIdentity userIdentity, List attributeList)
			throws AgentInstanceException,
			ConnectionException,
			AgentException,
			SmCryptoProviderException
	{
		String methodName = "createSSOToken";

		if (connection == null || connection.isClosed() )
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Connection is null or closed");
			throw new AgentException(
					-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
		}
		else if (userIdentity == null)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Missing session definition.");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_SESSION"));
		}
		else if (attributeList == null)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Missing list of attributes.");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_LIST_ATTRIBUTES"));
		}

		// Before doing any encryption, first update any applicable keys
		if (isKeyStale())
		{
			AgentLogger.log(
							4,
							componentName,
							methodName,
							"Updating stale keys");
			doManagement(new ManagementRequest(
				1, ""));
		}

		StringBuffer ssoToken = new StringBuffer();

		// random salt entry
		int rmsHex = RandomSource.nextSalt();
		int rmsVers = RandomSource.nextSalt();
		appendCookieValue(
				ssoToken,
				Integer.toHexString(rmsHex),
				Integer.toHexString(rmsVers));

		// token format version
		appendCookieValue(ssoToken, VERSION_KEY, String
				.valueOf(401));

		// Ten attributes are added
		boolean[] added = new boolean[10];
		Arrays.fill(added, false);

		// Generate a sudo-random token by adding attributes in random order
		for (int i = 0; i < added.length; ++i)
		{
			int index = RandomSource.nextIndex(10);
			while (added[index])
			{
				index = RandomSource.nextIndex(10);
			}

			switch (index)
			{
				case 0: // Log in ID
					appendAttribute(ssoToken, 210,
							NAME_KEY, attributeList);
					break;
				case 1: // User DN
					appendAttribute(ssoToken, 218,
							DN_KEY, attributeList);
					break;
				case 2: // User IP
					appendAttribute(ssoToken, 208,
							IP_ADDRESS_KEY, attributeList);
					break;
				case 3: // Session id and Save ID
					appendAttributeWithDefault(ssoToken,
							205, SRV_SESSION_ID_KEY,
							attributeList, userIdentity.getSpc3());
					appendCookieValue(ssoToken, SAVE_ID_KEY, "NO");
					break;
				case 4: // Session spec
					appendAttributeWithDefault(ssoToken,
							209, SPC3_KEY,
							attributeList, userIdentity.getSessionSpec());
					break;
				case 5: // Authentication time (start time)
					appendAttributeWithDefault(ssoToken,
							154,
							AUTH_TIME_KEY, attributeList,
							String.valueOf(userIdentity.getAuthTime()));
					break;
				case 6: // Access time (current time)
					appendCookieValue(
							ssoToken,
							LAST_ACCESS_TIME_KEY,
							String.valueOf(System.currentTimeMillis() / 1000));
					break;
				case 7: // Realm Max time (max timeout)
					appendAttributeWithDefault(
							ssoToken,
							226,
							MAX_TIMEOUT_KEY,
							attributeList,
							String.valueOf(userIdentity.getMaxTimeout()));
					break;
				case 8: // Realm Max idle time (idle timeout)
					appendAttributeWithDefault(
							ssoToken,
							225,
							IDLE_TIMEOUT_KEY,
							attributeList,
							String.valueOf(userIdentity.getIdleTimeout()));
					break;
				case 9: // SSO zone info
					appendAttributeWithDefault(
							ssoToken,
							228,
							SSO_ZONE_KEY,
							attributeList,
							"SM");
					break;
			}
			added[index] = true;
		}

		return encryptToken(ssoToken.toString());
	}

	/**
	 * Decrypts a single sign-on token created by the SiteMinder server
	 * 
	 * @param SSOToken 	The single sign-on token.
	 * @param updateToken 			Whether or not to update the token or not.
	 * @return 											The session token information of the decrypted token.
	 */
	public SessionTokenInfo decodeSSOToken(String SSOToken, boolean updateToken)
			throws AgentInstanceException,
			ConnectionException,
			AgentException,
			SmCryptoProviderException
	{
		String methodName = "decodeSSOToken";

		if (connection == null || connection.isClosed() )
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Connection is null or closed");
			throw new AgentException(
					-3,
					messages.getString("M_UNINITIALIZED_CONNECTION"));
		}
		else if (SSOToken == null)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Missing SSO token.");
			throw new AgentInstanceException(
					-4,
					messages.getString("M_INVALID_SSO_TOKEN"));
		}

		if (AgentLogger.isLoggingEnabled())
		{
			AgentLogger.log(
					5,
					componentName,
					methodName,
					"Decoding token length = " + SSOToken.length());
		}

		// Before doing any decryption, first update any applicable keys
		if (isKeyStale())
		{
			AgentLogger.log(
							4,
							componentName,
							methodName,
							"Updating stale keys");
			doManagement(new ManagementRequest(
				1, ""));
			
			AgentLogger.log(
					5,
					componentName,
					methodName,
					"Completed updating stale keys");
		}

		String decryptedSSOToken = decryptToken(SSOToken);
		if (decryptedSSOToken == null)
		{
			throw new AgentInstanceException(
					-1,
					messages.getString("M_FAILED_DECRYPT_TOKEN"));
		}

		int version = -1;
		boolean thirdParty = false;
		Vector attrs = new Vector();
		StringBuffer newToken = null;
		if (updateToken)
			newToken = new StringBuffer();

		int idleTimeout = -1;
		int maxTimeout = -1;
		int currentTime = -1;
		int startTime = -1;
		int accessTime = -1;
		String spc3 = null;
		String sessionSpec = null;
		String accessTimeStr = null;
		try
		{
			if (AgentLogger.isLoggingEnabled())
			{
				AgentLogger.log(
						5,
						componentName,
						methodName,
						"Connection device name = "
							+ connection.getDeviceName());
			}
			attrs.add(new ResponseAttribute(
				200, connection.getDeviceName()
					.getBytes("UTF-8")));

			decryptedSSOToken = decryptedSSOToken.trim();
			String[] tokens = decryptedSSOToken
					.split(TAB);
			for (int i = 0; i < tokens.length; i++)
			{
				if (tokens[i] == null)
				{
					throw new AgentInstanceException(
							-1,
							messages
									.getString("M_INVALID_TOKEN_ATTRIBUTE"));
				}

				int firstEqual = tokens[i].indexOf(EQUALS_SIGN);

				// Check the case where attribute contains no "=" sign.
				if (firstEqual < 0)
				{
					throw new AgentInstanceException(
							-1,
							messages
									.getString("M_INVALID_TOKEN_ATTRIBUTE"));
				}

				String key = tokens[i].substring(0, firstEqual);
				String val = tokens[i].substring(firstEqual
						+ EQUALS_SIGN.length());

				if (key == null || val == null)
				{
					throw new AgentInstanceException(
							-1,
							messages
									.getString("M_INVALID_TOKEN_ATTRIBUTE"));
				}
				else if (key.equals(VERSION_KEY))
				{
					try
					{
						version = Integer.parseInt(val);
					}
					catch (NumberFormatException e)
					{
						throw new AgentInstanceException(
								-1,
								messages
										.getString("M_INVALID_TOKEN_ATTRIBUTE"),
								e);
					}
				}
				else if (key.equals(DN_KEY))
				{
					attrs.add(new ResponseAttribute(
						218, val.getBytes("UTF-8")));
				}
				else if (key.equals(SRV_SESSION_ID_KEY))
				{
					spc3 = val;
					attrs.add(new ResponseAttribute(
						205, val
							.getBytes("UTF-8")));
				}
				else if (key.equals(NAME_KEY))
				{
					attrs.add(new ResponseAttribute(
						210, val.getBytes("UTF-8")));
				}
				else if (key.equals(IP_ADDRESS_KEY))
				{
					attrs.add(new ResponseAttribute(
						208, val.getBytes("UTF-8")));
				}
				else if (key.equals(IDLE_TIMEOUT_KEY))
				{
					try
					{
						idleTimeout = Integer.parseInt(val);
					}
					catch (NumberFormatException e)
					{
						throw new AgentInstanceException(
								-1,
								messages
										.getString("M_INVALID_TOKEN_ATTRIBUTE"),
								e);
					}
					attrs.add(new ResponseAttribute(
						225, val
							.getBytes("UTF-8")));
				}
				else if (key.equals(MAX_TIMEOUT_KEY))
				{
					try
					{
						maxTimeout = Integer.parseInt(val);
					}
					catch (NumberFormatException e)
					{
						throw new AgentInstanceException(
								-1,
								messages
										.getString("M_INVALID_TOKEN_ATTRIBUTE"),
								e);
					}
					attrs.add(new ResponseAttribute(
						226, val
							.getBytes("UTF-8")));
				}
				else if (key.equals(AUTH_TIME_KEY))
				{
					try
					{
						startTime = Integer.parseInt(val);
					}
					catch (NumberFormatException e)
					{
						throw new AgentInstanceException(
								-1,
								messages
										.getString("M_INVALID_TOKEN_ATTRIBUTE"),
								e);
					}
					attrs.add(new ResponseAttribute(
						154, val.getBytes("UTF-8")));
				}
				else if (key.equals(LAST_ACCESS_TIME_KEY))
				{
					try
					{
						accessTime = Integer.parseInt(val);

						if (updateToken)
						{
							// Update last access time
							accessTimeStr = String.valueOf(System
									.currentTimeMillis() / 1000);
							int tokenStart = decryptedSSOToken.indexOf(key);
							newToken.append(decryptedSSOToken.substring(0,
									tokenStart));
							appendCookieValue(newToken, key, String
									.valueOf(accessTimeStr));

							int outputLength = decryptedSSOToken.length();
							int currPos = tokenStart
									+ key.length()
									+ EQUALS_SIGN.length()
									+ val.length();
							if (outputLength <= currPos)
							{
								newToken.append(decryptedSSOToken
										.substring(currPos));
							}
							else
							{
								newToken.append(decryptedSSOToken
										.substring(currPos
												+ TAB
														.length()));
							}
							currentTime = Integer
									.parseInt(accessTimeStr);
							attrs
									.add(new ResponseAttribute(
										155,
										accessTimeStr.getBytes("UTF-8")));

						}
						else
						{
							currentTime = accessTime;
							attrs
									.add(new ResponseAttribute(
										155,
										val.getBytes("UTF-8")));
						}
					}
					catch (NumberFormatException e)
					{
						throw new AgentInstanceException(
								-1,
								messages
										.getString("M_INVALID_TOKEN_ATTRIBUTE"),
								e);
					}
				}
				else if (key.equals(SRV_SESSION_SPEC_KEY))
				{
					if (val.equals(EMPTY))
					{
						thirdParty = true;
					}
					else
					{
						thirdParty = false;
						sessionSpec = val;
						attrs
								.add(new ResponseAttribute(
									209,
									val.getBytes("UTF-8")));
					}
				}
				else if (key.equals(SPC3_KEY))
				{
					if (val.equals(EMPTY))
					{
						thirdParty = false;
					}
					else
					{
						thirdParty = true;
						sessionSpec = val;
						attrs
							.add(new ResponseAttribute(
								209, val
										.getBytes("UTF-8")));
					}
				}
				else if (key.equals(SSO_ZONE_KEY))
				{
					attrs
							.add(new ResponseAttribute(
								228, val
									.getBytes("UTF-8")));
				}
			}

			UserIdentity userIdentity = new UserIdentity(idleTimeout,
					maxTimeout, currentTime, startTime, accessTime, spc3,
					sessionSpec);

			if (AgentLogger.isLoggingEnabled())
			{
				AgentLogger.log(
						5,
						componentName,
						methodName,
						"Setting version = " + version + ", thirdParty = "
							+ thirdParty);
			}
			return new SessionTokenInfo(
				version, thirdParty,
				(updateToken) ? encryptToken(newToken.toString()) : null, userIdentity, attrs);

		}
		catch (UnsupportedEncodingException e)
		{
			throw new AgentInstanceException(e);
		}
	}

	/**
	 * Helper method to append a name=value pair followed by a tab to a text buffer
	 * 
	 * @param buffer
	 *            The StringBuffer object where the cookie will be appended
	 * @param name
	 *            The name of the attribute to be name=value pair
	 * @param value
	 *            The value of the attribute to be name=value pair
	 */
	private static void appendCookieValue(StringBuffer buffer, String name,
			String value)
	{
		if ((buffer == null) || (name == null) || (value == null))
		{
			return;
		}
		buffer.append(name).append(EQUALS_SIGN).append(value).append(
				TAB);
	}

	/**
	 * Helper method to append an attribute to the token buffer, defaulting to
	 * an empty value
	 * 
	 * @param buffer
	 *            The StringBuffer object where the cookie will be appended
	 * @param id
	 *            The attribute id to be appended
	 * @param name
	 *            The name of the attribute in the token
	 * @param attrs
	 *            The list of attributes
	 * @throws AgentInstanceException
	 */
	private static void appendAttribute(StringBuffer buffer, int id,
			String name, List attrs) throws AgentInstanceException
	{
		appendAttributeWithDefault(buffer, id, name, attrs, EMPTY);
	}

	/**
	 * Helper method to append an attribute to the token buffer. If the
	 * attribute is not found, the default value is used.
	 * 
	 * @param buffer
	 *            The StringBuffer object where the cookie will be appended
	 * @param id
	 *            The attribute id of the object
	 * @param name
	 *            The name of the attribute in the token
	 * @param attrs
	 *            The list of attributes
	 * @param defaultValue
	 *            The value to default to in case the attribute was not found
	 * @throws AgentInstanceException
	 */
	private static void appendAttributeWithDefault(StringBuffer buffer, int id,
			String name, List attrs, String defaultValue)
			throws AgentInstanceException
	{
		if ((buffer == null) || (name == null) || (attrs == null))
		{
			return;
		}

		String value = null;
		for (int i = 0; i < attrs.size(); ++i)
		{
			ResponseAttribute attr = (ResponseAttribute) attrs.get(i);
			if (attr != null && id == attr.getAttributeId())
			{
				try
				{
					value = new String(attr.getValue(), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new AgentInstanceException(e);
				}
				break;
			}
		}

		// Handle the case when the IP address value starts with "*"
		if ((value != null) && (208 == id)
				&& (value.startsWith("*")))
		{
			value = value.substring(1);
		}

		if (value == null)
		{
			value = defaultValue;
		}

		appendCookieValue(buffer, name, value);
	}

	/**
	 * Determines if stored agent encryption keys are stale.  An age of more than 30 seconds is
	 * considered to be stale.
	 * 
	 * @return true if the keys are stale
	 */
	private boolean isKeyStale()
	{
		return (System.currentTimeMillis() / 1000L - keyUpdateTime) > staleKeyAgeSeconds;
	}
	
	/**
	 *  Encrypts the given text with the encryption engine chosen by whether FIPS mode
	 *  is set. Uses the current key, or the static key when there is no current key.
	 *  
	 * @param clear					The string to encrypt
	 * @return							The encrypted token
	 * @throws SmCryptoProviderException	Thrown if exceptions were encountered working with the crypto engine
	 */
	private String encryptToken(String clear) throws SmCryptoProviderException
	{
		if (clear == null)
		{
			return null;
		}

		String token = null;
		
		Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
		if (fipsModeObj.wantFips())
		{
			byte[] key = currentKeyDecrypted;
			if (key == null)
			{
				key = staticKeyDecrypted;
			}
			FipsCipher crypto = new FipsCipher(key);
			try
			{
				byte[] bclear = clear.getBytes("UTF-8");
				byte[] enc = crypto.encrypt(bclear, 0, bclear.length);
				token = new String(enc, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new SmCryptoProviderException(e);
			}
		}
		else
		{
			CryptoEngine crypto = CryptoEngine.getInstance(
					"RC2/HmacSHA1", null, true);
			byte[] key = currentKey;
			if (key == null)
			{
				key = staticKey;
			}
			synchronized (key)
			{
				crypto.init(key, key, null, getKeyStrength(), true);
			}

			try
			{
				byte[] enc = crypto.encrypt(clear.getBytes("UTF-8"));
				token = new String(enc, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new SmCryptoProviderException(e);
			}
		}

		return token;
	}

	/**
	 * Decrypts the given token with the decryption engine chosen by whether FIPS mode
	 * is set. Tries the current key (or the static key when there is no current key),
	 * then the last key (only when the current key was used) and then the next key.
	 * 
	 * @param encToken					The string to decrypt
	 * @return							The clear token, or null if no key could decrypt it
	 * @throws SmCryptoProviderException	Thrown if exceptions were encountered working with the crypto engine
	 */
	private String decryptToken(String encToken) throws SmCryptoProviderException
	{
		String decodedToken = null;
		boolean usedStaticKey = false;
		
		if (encToken == null)
			return null;

		if (AgentLogger.isLoggingEnabled())
		{
			AgentLogger.log(
					5,
					componentName,
					"decrypt",
					"Input length = " +
					encToken.length());
		}

		Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
		if (fipsModeObj.wantFips())
		{
			byte[] aesKeyDecrypted = currentKeyDecrypted;
			byte[] encodedToken;
			
			try
			{
				encodedToken = encToken.getBytes("UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				throw new SmCryptoProviderException(e);
			}
			
			if (aesKeyDecrypted == null)
			{
				aesKeyDecrypted = staticKeyDecrypted;
				usedStaticKey = true;
			}
			
			FipsCipher crypto = new FipsCipher(aesKeyDecrypted);
			byte[] decrypted;
			try
			{
				decrypted = crypto.decrypt(encodedToken, 0, encodedToken.length);
				decodedToken = new String(decrypted, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				decodedToken = null;
			}
			catch (SmCryptoProviderException e)
			{
				decodedToken = null;
			}
			
			if (decodedToken != null)
				return decodedToken;

			if (!usedStaticKey)
			{
				if (lastKeyDecrypted != null)
				{
					FipsCipher crypto2 = new FipsCipher(lastKeyDecrypted);
					try
					{
						decrypted = crypto2.decrypt(encodedToken, 0, encodedToken.length);
						decodedToken = new String(decrypted, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						decodedToken = null;
					}
					catch (SmCryptoProviderException e)
					{
						decodedToken = null;
					}
				}
				
				if (decodedToken != null)
					return decodedToken;
			}

			if (nextKeyDecrypted != null)
			{
				FipsCipher crypto2 = new FipsCipher(nextKeyDecrypted);
				try
				{
					 decrypted = crypto2.decrypt(encodedToken, 0, encodedToken.length);
					 decodedToken = new String(decrypted, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					decodedToken = null;
				}
				catch (SmCryptoProviderException e)
				{
					decodedToken = null;
				}
			}
		}
		else
		{
			
			CryptoEngine engine = CryptoEngine.getInstance(
					"RC2/HmacSHA1", null, true);
	
			byte[] key = currentKey;
			if (key == null)
			{
				key = staticKey;
				usedStaticKey = true;
			}
			
			// try key in init first
			try
			{
				synchronized (key)
				{
					engine.init(key, key, null, getKeyStrength(), true);
				}

				try
				{
					byte[] dec = engine.decrypt(encToken.getBytes("UTF-8"));
					decodedToken = new String(dec, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new SmCryptoProviderException(e);
				}
			}
			catch (SmCryptoProviderException e)
			{
				decodedToken = null;
			}
			
			// try last key now
			try
			{
				if (decodedToken == null && !usedStaticKey && lastKey != null)
				{
					synchronized (lastKey)
					{
						engine.init(lastKey, lastKey, null, getKeyStrength(), true);
					}
	
					try
					{
						byte[] dec = engine.decrypt(encToken.getBytes("UTF-8"));
						decodedToken = new String(dec, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						throw new SmCryptoProviderException(e);
					}
				}
			}
			catch (SmCryptoProviderException e)
			{
				decodedToken = null;
			}
			
			//try next key in init
			if (decodedToken == null && !usedStaticKey && nextKey != null)
			{
				synchronized (nextKey)
				{
					engine.init(nextKey, nextKey, null, getKeyStrength(), true);
				}
	
				try
				{
					byte[] dec = engine.decrypt(encToken.getBytes("UTF-8"));
					decodedToken = new String(dec, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					throw new SmCryptoProviderException(e);
				}
				catch (SmCryptoProviderException e)
				{
					decodedToken = null;
				}
			}
		}

		return decodedToken;
	}

	/**
	 * Obtains the SSO bit flag that specifies what key strength is being used to create and 
	 * decrypt SSO tokens.
	 * @return 									An int which represents the bit flag
	 */
	private int getKeyStrength()
	{
		return 128;
	}

	/**
	 * Validate the integrity of the response from a TliPacket.
	 * 
	 *  @param status		the results from the packet send operation
	 *  @param response		the response from the packet send operation
	 */
	private void validateResponse(int[] status, TliPacket response)
			throws AgentInstanceException
	{
		String methodName = "validateResponse";

		// if things did not go well, throw an exception
		if (status[0] != 0)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Did not receive SUCCESS from request");
			throw new AgentInstanceException(
					status[0],
					messages.getString("M_FAILED_REQUEST"));
		}

		// if the response packet is null, throw an exception
		if (response == null)
		{
			AgentLogger.log(
					2,
					componentName,
					methodName,
					"Null response from request");
			throw new AgentInstanceException(
					-1,
					messages.getString("M_INVALID_RESPONSE"));
		}

		int result = response.getMessageType();

		// accept (2) and reject (3) are the only recognized result codes
		if ((result != 2)
				&& result != 3)
		{
			if (AgentLogger.isLoggingEnabled())
			{
				AgentLogger.log(
						2,
						componentName,
						methodName,
						"Unrecognized response code from request: " + result);
			}
			throw new AgentInstanceException(
					-1,
					messages.getString("M_UNRECOGNIZED_RESPONSE"));
		}
	}

	/**
	 * Helper method to add multivalued parameters to a list. 
	 * 
	 * @param attribute		Current attribute
	 * @param allValues		All values
	 * @param startIndex	Starting index
	 * @param prependName	Attribute name to prepend to attribute
	 * @param resultList	Result list
	 * @throws UnsupportedEncodingException
	 */
	private void addMultiValues(ResponseAttribute attribute,
			String[] allValues, int startIndex, String prependName,
			List resultList) throws UnsupportedEncodingException
	{
		String methodName = "addMultiValuesHelper";
		for (int index = startIndex; index < allValues.length; ++index)
		{
			String newValue = prependName + allValues[index];
			if (AgentLogger.isLoggingEnabled())
			{
				AgentLogger.log(
						5,
						componentName,
						methodName,
						"Adding attribute:" + newValue);
			}
			resultList.add(new ResponseAttribute(
				144, attribute.getFlags(), attribute
						.getSubtype(), attribute.getName(), newValue
						.getBytes("UTF-8")));
		}
	}

}
