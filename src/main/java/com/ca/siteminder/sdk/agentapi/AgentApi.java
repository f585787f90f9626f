/*
 * Declares the modern agent API as one interface that extends the access control and session
 * variable interfaces. It adds connection setup and teardown, agent-instance management,
 * configuration lookup, SSO token encoding and decoding, services calls and advanced
 * authentication exchanges. A client first calls one of the initialize forms, then may check
 * isConnected before the other calls, and ends with close. The legacy adapter in this document
 * follows that order: it initializes from ConnectionSettings, tests isConnected before each call
 * and closes on unInit.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlApi;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceTarget;
import com.ca.siteminder.sdk.agentapi.accesscontrol.UserIdentity;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthException;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthResult;
import com.ca.siteminder.sdk.agentapi.advancedauth.SaTokenRequest;
import com.ca.siteminder.sdk.agentapi.advancedauth.SaTokenResponse;
import com.ca.siteminder.sdk.agentapi.config.ConfigException;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.ManagementRequest;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceResult;
import com.ca.siteminder.sdk.agentapi.management.SessionTokenInfo;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceException;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceData;
import com.ca.siteminder.sdk.agentapi.services.ServiceRequest;
import com.ca.siteminder.sdk.agentapi.services.ServicesResponse;
import com.ca.siteminder.sdk.agentapi.services.ServicesException;
import com.ca.siteminder.sdk.agentapi.session.SessionManagementApi;

import java.util.List;

/**
 * The public methods of AgentApiImpl (see there for each); the access control and session
 * variable ones are those of AccessControlApi and SessionManagementApi.
 */
public interface AgentApi extends AccessControlApi, SessionManagementApi
{
  /**
   * Reads the connection settings from a configuration file. The three declared exceptions
   * separate a bad connection, a crypto provider failure and a bad configuration.
   */
  public void initialize(String configFile)
      throws ConnectionException, SmCryptoProviderException, ConfigException;

  /**
   * Connects from settings already built, as the legacy init does after turning an InitDef into
   * ConnectionSettings.
   */
  public void initialize(ConnectionSettings connectionSettings)
      throws ConnectionException, SmCryptoProviderException, ConfigException;

  /**
   * Releases the connection. The legacy unInit calls this and then drops its reference.
   */
  public void close();

  public String getServerName();

  /**
   * The legacy layer answers NOCONNECTION without making any other call whenever this is false.
   */
  public boolean isConnected();

  /**
   * The legacy doManagement wraps a command and its data in the request and copies the echoed
   * request and the attributes of the result back to the caller.
   */
  public AgentInstanceResult performManagement(ManagementRequest managementRequest)
      throws AgentInstanceException, ConnectionException, AgentException;

  /**
   * The legacy setAgentInstanceInfo passes its AgentInstanceData here and reads the guid back from
   * that same object after the call.
   */
  public AgentInstanceResult manageAgentInstance(AgentInstanceData agentInstanceData)
      throws AgentInstanceException, ConnectionException, AgentException;

  /**
   * Takes the attributes to refresh as a List. The legacy updateAttributes builds it from an
   * AttributeList, whose oid becomes each entry's name.
   */
  public AgentInstanceResult manageWithAttributes(String transactionId,
                                                  AccessControlRequest accessControlReq,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity,
                                                  List refreshAttributes)
      throws AgentInstanceException, ConnectionException, AgentException;

  public AgentInstanceResult getAgentConfig(String agentConfigName)
      throws AgentInstanceException, ConnectionException, AgentException;

  public AgentInstanceResult getHostConfig(String hostConfigName)
      throws AgentInstanceException, ConnectionException, AgentException;

  /**
   * Produces the token text that the legacy createSSOToken appends to its StringBuffer, from a
   * session identity and a list of attributes.
   */
  public String encodeAttributes(UserIdentity identity, List attributes)
      throws AgentInstanceException, ConnectionException, AgentException, SmCryptoProviderException;

  /**
   * With bUpdate set, the returned info may carry a renewed token, which the legacy decodeSSOToken
   * appends to its output buffer.
   */
  public SessionTokenInfo getSsoTokenInfo(String SSOToken, boolean bUpdate)
      throws AgentInstanceException, ConnectionException, AgentException, SmCryptoProviderException;

  public int getServicesStatus()
      throws ServicesException, ConnectionException, AgentException;

  /**
   * The legacy getMaxTunnelBufSize returns this value unchanged as its own answer.
   */
  public int getServicesHealth()
      throws ServicesException, ConnectionException, AgentException;

  /**
   * The legacy tunnel builds the ServiceRequest from a service name, function name, parameters and
   * data, and copies the response's attributes out.
   */
  public ServicesResponse invokeServices(String transactionId,
                                         AccessControlRequest accessControlRequest,
                                         RequestContext requestContext,
                                         ServiceRequest servicesRequest)
      throws ServicesException, ConnectionException, AgentException;

  /**
   * Each advanced authentication call below keys its exchange by a transaction id and a token or
   * request id, and reports its own failures as AdvAuthException.
   */
  public String getAuthToken(String transactionId, String advAuthTokenId)
      throws AdvAuthException, ConnectionException, AgentException;

  public String getAuthTokenValue(String transactionId, String advAuthTokenId)
      throws AdvAuthException, ConnectionException, AgentException;

  public AdvAuthResult setAuthTokenData(String transactionId,
                                        String advAuthTokenId,
                                        String advAuthTokenData)
      throws AdvAuthException, ConnectionException, AgentException;

  public AdvAuthResult getAuthTokenResponse(String transactionId, String advAuthTokenId)
      throws AdvAuthException, ConnectionException, AgentException;

  public SaTokenRequest getSaTokenRequest(String transactionId,
                                          String saTokenReqID)
      throws AdvAuthException, ConnectionException, AgentException;

  public AdvAuthResult submitSaTokenResponse(String transactionId,
                                             String saTokenRespID,
                                             SaTokenResponse userResponse)
      throws AdvAuthException, ConnectionException, AgentException;
}
