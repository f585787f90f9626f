package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlResponse;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceTarget;
import com.ca.siteminder.sdk.agentapi.accesscontrol.UserIdentity;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthorizationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthorizationResponse;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthorizationOutcome;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlServiceImpl;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlApi;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthApi;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthApiImpl;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthException;
import com.ca.siteminder.sdk.agentapi.advancedauth.AdvAuthResult;
import com.ca.siteminder.sdk.agentapi.advancedauth.SaTokenRequest;
import com.ca.siteminder.sdk.agentapi.advancedauth.SaTokenResponse;
import com.ca.siteminder.sdk.agentapi.config.ConfigException;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.management.ManagementApi;
import com.ca.siteminder.sdk.agentapi.management.ManagementRequest;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceResult;
import com.ca.siteminder.sdk.agentapi.management.SessionTokenInfo;
import com.ca.siteminder.sdk.agentapi.management.AgentManagementImpl;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceException;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceData;
import com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages;
import com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages;
import com.ca.siteminder.sdk.agentapi.services.AgentApiService;
import com.ca.siteminder.sdk.agentapi.services.ServiceRequest;
import com.ca.siteminder.sdk.agentapi.services.ServicesResponse;
import com.ca.siteminder.sdk.agentapi.services.AgentApiServiceImpl;
import com.ca.siteminder.sdk.agentapi.services.ServicesException;
import com.ca.siteminder.sdk.agentapi.session.SessionResponse;
import com.ca.siteminder.sdk.agentapi.session.SessionManagementServiceImpl;
import com.ca.siteminder.sdk.agentapi.session.SessionException;
import com.ca.siteminder.sdk.agentapi.session.SessionManagementApi;
import com.talbevel.util.Fips140Mode;

import java.util.List;
import java.util.ResourceBundle;

/**
 * AgentApiImpl implements the AgentApi interface.
 */
public class AgentApiImpl
    implements AgentApi, SmAgentApiConstants
{
  /**
   * Passed with every AgentLogger call in this class.
   */
  private static final String LOG_TAG = "SmAgentApiImpl";

  // Names of the resource bundles
  // These should correspond to properties files

  private static final String ACCESS_CONTROL_MESSAGES_NAME = SmAccessControlMessages.getName();
  private static final String SESSION_MESSAGES_NAME = SmSessionManagementMessages.getName();
  private static final String MANAGEMENT_MESSAGES_NAME = SmManagementMessages.getName();
  private static final String SERVICES_MESSAGES_NAME = SmServicesMessages.getName();

  // Load the resource bundles
  private static ResourceBundle accessControlBundle =
      ResourceBundle.getBundle(ACCESS_CONTROL_MESSAGES_NAME);
  /**
   * These bundles are loaded once, when the class is initialized. If any bundle name cannot be
   * resolved, ResourceBundle.getBundle throws MissingResourceException. The class then fails to
   * initialize, and no instance can be created, not even one that only uses another service group.
   */
  private static ResourceBundle sessionBundle =
      ResourceBundle.getBundle(SESSION_MESSAGES_NAME);
  /**
   * Besides the management methods, this bundle also supplies the uninitialized message for
   * encodeAttributes and getSsoTokenInfo.
   */
  private static ResourceBundle managementBundle =
      ResourceBundle.getBundle(MANAGEMENT_MESSAGES_NAME);
  /**
   * Read only by getServicesStatus, getServicesHealth and invokeServices.
   */
  private static ResourceBundle servicesBundle =
      ResourceBundle.getBundle(SERVICES_MESSAGES_NAME);

  /**
   * Low level connection to the policy server.
   */
  private AgentConnection connection = null;

  /**
   * Interface to the access control service.
   */
  private AccessControlApi accessControlApi = null;

  /**
   * Interface to the session validation service.
   */
  private SessionManagementApi sessionApi = null;

  /**
   * Interface to the management service.
   */
  private ManagementApi  managementApi = null;

  /**
   * Interface to the Services service.
   */
  private AgentApiService servicesApi = null;

  /**
   * Interface to the Advanced Auth service.
   */
  private AdvAuthApi advancedAuthApi = null;

 /**
  * Attempts to initialize the API from the specified configuration file.
  * @param configFile A file containing the necessary configuration values.
  * @throws ConnectionException Failed to connect properly to the Policy Server(s).
  * @throws SmCryptoProviderException Failed to initialize the crypto library.
  * @throws ConfigException Invalid configuration values or lack thereof.
  */
  public void initialize(String configFile)
      throws ConnectionException, SmCryptoProviderException, ConfigException
  {
    // Create the connection from the configuration file.
    connection = AgentConnection.createFromFile(configFile);

    // The guard keeps the hostname lookup and string building from running when logging is off.
    if (AgentLogger.isLoggingEnabled())
    {
      // Reached only after createFromFile has returned, so a failed connection never produces this
      // line.
      AgentLogger.log(4, LOG_TAG, "init",
                    "Initialized with connection hostname = " +
                    connection.getHostname());
    }

    // Set up the interfaces
    accessControlApi = new AccessControlServiceImpl(connection);
    // All five service objects share the one connection just created. If createFromFile throws,
    // none of these assignments run, so a failed second initialize leaves the earlier connection
    // and services in place. A successful second initialize replaces the connection field without
    // calling close() on the earlier one. Call close() first if that connection must be released.
    sessionApi       = new SessionManagementServiceImpl(connection);
    managementApi    = new AgentManagementImpl(connection);
    servicesApi      = new AgentApiServiceImpl(connection);
    advancedAuthApi  = new AdvAuthApiImpl(connection);
  }

  /**
   * Initialize the communication and configuration information using a
   * ConnectionSettings object.
   * @param connectionSettings Contains all of the connection parameters necessary to
   *                           establish a connection to one or more SiteMinder policy server.
   * @throws ConnectionException Failed to connect properly to the Policy Server(s).
   * @throws SmCryptoProviderException Failed to initialize the crypto library.
   * @throws ConfigException Invalid configuration values or lack thereof.
   */
  public void initialize(ConnectionSettings connectionSettings)
      throws ConnectionException, SmCryptoProviderException, ConfigException
  {
    // The FIPS mode is held in one process-wide object, so it is set only while still unset. The
    // first initialize(ConnectionSettings) to run decides it, and any later call leaves it as it
    // is, even with different settings. initialize(String) never touches it. It is settled here,
    // before createFromSettings, so the connection is built with the mode already chosen.
    Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
    /* If FIPS mode is not set yet, take it from the settings or, if they have none, the default. */
    if (fipsModeObj.isUnset())
    {
      // A FIPS mode of 0 in the settings means none was given, so the default from AgentApiUtil is
      // used. Any non-zero value goes to setMode unchanged.
      if (MODE_NONE == connectionSettings.getFipsMode())
      {
          fipsModeObj.setMode(AgentApiUtil.getDefaultFipsMode());
      } else
      {
          fipsModeObj.setMode(connectionSettings.getFipsMode());
      }
    }

    // Establish the connection to the policy servers
    connection = AgentConnection.createFromSettings(connectionSettings);

    if (AgentLogger.isLoggingEnabled())
    {
      AgentLogger.log(4, LOG_TAG, "init",
                    "Initialized with connection hostname = " +
                    connection.getHostname());
    }

    // Set up the interfaces
    accessControlApi = new AccessControlServiceImpl(connection);
    // As in initialize(String), every service shares the connection from createFromSettings. A
    // failure there leaves all fields as they were before the call.
    sessionApi       = new SessionManagementServiceImpl(connection);
    managementApi    = new AgentManagementImpl(connection);
    servicesApi      = new AgentApiServiceImpl(connection);
    advancedAuthApi  = new AdvAuthApiImpl(connection);
  }

  /**
   * Closes the connection.
   */
  public void close()
  {
    // close() may be called any number of times. The null check makes a repeat call, or a call
    // before initialize, do nothing. Clearing the field is what makes isConnected() report false
    // afterwards. The service objects built in initialize keep their own reference to the
    // connection, so the forwarding methods below still pass their null checks after close().
    if (null != connection)
    {
      connection.close();
      connection = null;
    }
  }

  /**
   * Returns the name of the current server, or null if it cannot be determined.
   */
  public String getServerName()
  {
     try {
        // Every exception becomes null, so callers must read null as "unknown". That includes the
        // NullPointerException thrown when initialize has not run, when close() has cleared the
        // connection, or when getActiveServer() yields null.
        return connection.getActiveServer().getName();
     } catch (Exception ex) {
        return null;
     }
  }
  
  public boolean isConnected()
  {
    // A null connection means initialize has not completed or close() has run. Both count as not
    // connected.
    if (null == connection) 
        return false;

    return ! connection.isClosed();
  }
  
 /**
  * Calls close() to ensure shutdown.
  */
  @Override
  protected void finalize()
  {
    // The garbage collector runs finalize at most once per object. close() does nothing when the
    // connection is already null, so an explicit close() before the object is dropped makes this
    // call harmless. Without an explicit close(), the connection stays open until this object is
    // collected, which may be never.
    close();
  }

  /**
   * Used to perform access control operations by calling the CheckAccess method.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @return an AccessControlResponse object representing the values returned from the policy server.
   * @throws AccessControlException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AccessControlResponse checkAccess(String transactionId,
                                           AccessControlRequest accessControlRequest,
                                           RequestContext requestContext)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      // Every forwarding method uses code -1 when its service object is null, meaning initialize
      // has not completed. The text comes from M_UNINITIALIZED_ACCESSCONTROL.
      // ResourceBundle.getString throws MissingResourceException if that key is absent, and that
      // exception would replace this one.
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // The arguments go to the service object unchecked. This method does no argument validation of
    // its own, so any AgentException for bad arguments comes from the service object.
    return accessControlApi.checkAccess(transactionId, accessControlRequest, requestContext);
  }

  /**
   * Used to perform a simple access control operation by calling the CheckAccess method.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @return an AccessControlResponse object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AccessControlResponse checkAccessSimple(String transactionId,
                                                 AccessControlRequest accessControlRequest,
                                                 RequestContext requestContext)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // checkAccess and checkAccessSimple share arguments and return type. Calling the other variant
    // here would compile unnoticed.
    return accessControlApi.checkAccessSimple(transactionId, accessControlRequest, requestContext);
  }

  /**
   * Used to perform an authorization post-authentication check on a resource.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param authContext The parameters describing the authentication event that successfully
   *                    occurred prior to this call.
   * @param authReason The reason for the authorization.
   * @return an AuthorizationResult object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationResult authorizeWithReason(String transactionId,
                                                 AccessControlRequest accessControlRequest,
                                                 RequestContext requestContext,
                                                 ResourceTarget target,
                                                 AuthContext authContext,
                                                 int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // Positional order is target, then authContext, then authReason. It must match the service
    // method, which takes the same parameters in the same order.
    return accessControlApi.authorizeWithReason(transactionId, accessControlRequest, requestContext,
                                               target, authContext, authReason);
  }

  /**
   * Used to perform an identity-enabled post-authentication check on a resource.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlReq The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param authContext The parameters describing the authentication event that successfully
   *                    occurred prior to this call.
   * @param identity The identity information, and optionally, session information.
   * @param authReason The reason for the authorization.
   * @return an AuthorizationResult object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationResult authorizeWithIdentity(String transactionId,
                                                   AccessControlRequest accessControlReq,
                                                   RequestContext requestContext,
                                                   ResourceTarget target,
                                                   AuthContext authContext,
                                                   UserIdentity identity,
                                                   int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // Here identity sits between authContext and authReason. This order differs from
    // authorizeWithResult, where no authContext is passed.
    return accessControlApi.authorizeWithIdentity(transactionId, accessControlReq, requestContext,
                                               target, authContext, identity, authReason);
  }

  /**
   * Used to perform an access control evaluation for an identity.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param identity The user identity.
   * @return an AuthorizationResult object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationResult authorizeForIdentity(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // Same argument types as authorizeDeferred. Only the delegate name selects the immediate
    // evaluation.
    return accessControlApi.authorizeForIdentity(transactionId, accessControlRequest,
                                               requestContext, target, identity);
  }

  /**
   * Used to perform a deferred access control evaluation for an identity.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param identity The user identity.
   * @return an AuthorizationResult object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationResult authorizeDeferred(String transactionId,
                                               AccessControlRequest accessControlRequest,
                                               RequestContext requestContext,
                                               ResourceTarget target,
                                               UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // authorizeForIdentity and authorizeDeferred take the same argument types and return the same
    // type. Forwarding to the wrong one would still compile, so the delegate name is the only
    // thing that keeps them apart.
    return accessControlApi.authorizeDeferred(transactionId, accessControlRequest,
                                                requestContext, target, identity);
  }

  /**
   * Used to perform an identity-enabled post-authentication check and return an AuthorizationResponse.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param identity The identity information, and optionally, session information.
   * @param authReason The reason for the authorization.
   * @return an AuthorizationResponse object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationResponse authorizeWithResult(String transactionId,
                                                   AccessControlRequest accessControlRequest,
                                                   RequestContext requestContext,
                                                   ResourceTarget target,
                                                   UserIdentity identity,
                                                   int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // No AuthContext is passed here, unlike authorizeWithIdentity. The result is an
    // AuthorizationResponse, not an AuthorizationResult.
    return accessControlApi.authorizeWithResult(transactionId, accessControlRequest,
                                               requestContext, target, identity, authReason);
  }

  /**
   * Used to perform an identity-enabled post-authentication check and return an AuthorizationResponse.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param identity The identity information, and optionally, session information.
   * @param authReason The reason for the authorization.
   * @param unresolvedVariables unresolved variables
   * @param resolvedVariables resolved variables
   * @return an AuthorizationResponse object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationResponse authorizeWithVariables(String transactionId,
                                                      AccessControlRequest accessControlRequest,
                                                      RequestContext requestContext,
                                                      ResourceTarget target,
                                                      UserIdentity identity,
                                                      int authReason,
                                                      String unresolvedVariables,
                                                      String resolvedVariables)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // unresolvedVariables and resolvedVariables are both Strings in adjacent positions. Swapping
    // them still compiles, so their order must match the service method exactly.
    return accessControlApi.authorizeWithVariables(transactionId, accessControlRequest,
                                               requestContext, target, identity, authReason,
                                               unresolvedVariables, resolvedVariables);
  }

  /**
   * Used to evaluate an access check and return an AuthorizationResponse.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param identity The identity information, and optionally, session information.
   * @param authReason The reason for the authorization.
   * @return an AuthorizationResponse object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationResponse evaluateWithReason(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity,
                                                  int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // Same arguments as authorizeWithResult but a different delegate. Keep the two method names
    // matched to their callers.
    return accessControlApi.evaluateWithReason(transactionId, accessControlRequest,
                                                requestContext, target, identity, authReason);
  }

  /**
   * Used to evaluate an access check and return an AuthorizationResponse.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param identity The identity information, and optionally, session information.
   * @param authReason The reason for the authorization.
   * @param unresolvedVariables unresolved variables
   * @param resolvedVariables resolved variables
   * @return an AuthorizationResponse object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationResponse evaluateWithVariables(String transactionId,
                                                     AccessControlRequest accessControlRequest,
                                                     RequestContext requestContext,
                                                     ResourceTarget target,
                                                     UserIdentity identity,
                                                     int authReason,
                                                     String unresolvedVariables,
                                                     String resolvedVariables)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // Same argument list and order as authorizeWithVariables, unresolved before resolved. Only the
    // delegate method differs.
    return accessControlApi.evaluateWithVariables(transactionId, accessControlRequest,
                                                requestContext, target, identity, authReason, unresolvedVariables, resolvedVariables);
  }

  /**
   * Used to get a Service response based on an Access Control Request and an 
   * identity.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param identity The identity information, and optionally, session information.
   * @param authReason The reason for the authorization.
   * @return a ServiceResponse object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws AgentException Problem with arguments.
   */
  public ServiceResponse authorizeByIdentity(String transactionId,
                                             AccessControlRequest accessControlRequest,
                                             UserIdentity identity,
                                             int authReason)
      throws AccessControlException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      // authorizeByIdentity is the only access-control method here without a ConnectionException
      // in its throws clause. It takes no RequestContext or ResourceTarget.
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    return accessControlApi.authorizeByIdentity(transactionId, accessControlRequest,
                                               identity, authReason);
  }

  /**
   * Used to perform an access control evaluation for an identity but return only the AuthorizationOutcome result.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param identity The user identity.
   * @return an AuthorizationOutcome object representing the result returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AuthorizationOutcome evaluateForIdentity(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // Same inputs as authorizeForIdentity, but the delegate returns only the AuthorizationOutcome.
    return accessControlApi.evaluateForIdentity(transactionId, accessControlRequest,
                                                requestContext, target, identity);
  }

  /**
   * Creates a session.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param sessionId The session identifier.
   * @param requestContext The parameters describing the responder.
   * @param variables The list of variables to include in the session.
   * @return A session response object representing the values returned from the policy server.
   * @throws SessionException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public SessionResponse createSession(String transactionId,
                              String sessionId,
                              RequestContext requestContext,
                              List variables)
                              throws SessionException,
                                     ConnectionException,
                                     AgentException
  {
    // The call will not succeed if the Session API is null

    if (sessionApi == null)
    {
      // Session methods report an uninitialized state with SessionException, code -1 and the
      // M_UNINITIALIZED_SESSION entry from the session bundle.
      throw new SessionException(-1,
                                 sessionBundle.getString("M_UNINITIALIZED_SESSION"));
    }

    // sessionId and variables are forwarded as given. Any check on an empty or duplicate id is
    // left to the session service.
    return sessionApi.createSession(transactionId, sessionId, requestContext, variables);
  }

  /**
   * Used to validate a given session.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param sessionId The session to validate.
   * @param requestContext The parameters describing the responder.
   * @param variables Certain variables to look for, null otherwise.
   * @return A session response object representing the values returned from the policy server.
   * @throws SessionException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public SessionResponse validateSession(String transactionId,
                                         String sessionId,
                                         RequestContext requestContext,
                                         List variables)
                                         throws SessionException,
                                                ConnectionException,
                                                AgentException
  {
    // The call will not succeed if the Session API is null

    if (sessionApi == null)
    {
      throw new SessionException(-1,
                                 sessionBundle.getString("M_UNINITIALIZED_SESSION"));
    }

    // variables may be null when no particular variables are wanted. It is passed on as given.
    return sessionApi.validateSession(transactionId, sessionId, requestContext, variables);
  }

  /**
   * Used to refresh a given session.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param sessionId The session to refresh.
   * @param requestContext The parameters describing the responder.
   * @param variables Certain variables to look for, null otherwise.
   * @return A session response object representing the values returned from the policy server.
   * @throws SessionException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public SessionResponse refreshSession(String transactionId,
                                               String sessionId,
                                               RequestContext requestContext,
                                               List variables)
                                               throws SessionException,
                                                ConnectionException,
                                                AgentException
  {
    // The call will not succeed if the Session API is null

    if (sessionApi == null)
    {
      throw new SessionException(-1,
                                 sessionBundle.getString("M_UNINITIALIZED_SESSION"));
    }

    return sessionApi.refreshSession(transactionId, sessionId, requestContext, variables);
  }

  /**
   * Used to perform an agent instance operation with the Policy Server.
   * @param managementRequest The parameters used to request an agent instance operation.
   * @return an AgentInstanceResult object representing the values returned from the policy server.
   * @throws AgentInstanceException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AgentInstanceResult performManagement(ManagementRequest managementRequest)
      throws AgentInstanceException, ConnectionException, AgentException
  {

    if (managementApi == null)
    {
      // Management methods report an uninitialized state with AgentInstanceException, code -1 and
      // M_UNINITIALIZED_MANAGEMENT.
      throw new AgentInstanceException(-1,
                                 managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
    }

    return managementApi.doManagement(managementRequest);
  }

  /**
   * Used to perform an agent instance operation with the Policy Server from agent instance data.
   * @param agentInstanceData The agent instance data.
   * @return an AgentInstanceResult object representing the values returned from the policy server.
   * @throws AgentInstanceException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AgentInstanceResult manageAgentInstance(AgentInstanceData agentInstanceData)
      throws AgentInstanceException, ConnectionException, AgentException
  {

    if (managementApi == null)
    {
      throw new AgentInstanceException(-1,
                                 managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
    }

    return managementApi.setAgentInstanceInfo(agentInstanceData);
  }

  /**
   * Used to perform an agent instance operation with
   * the Policy Server, return attributes as well.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlReq The parameters used to request an access control check on a resource.
   * @param requestContext The request context.
   * @param target The parameters identifying the resource.
   * @param identity The identity information for the requesting user.
   * @param refreshAttributes The attributes to retrieve.
   * @return an AgentInstanceResult object representing the values returned from the policy server.
   * @throws AgentInstanceException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AgentInstanceResult manageWithAttributes(String transactionId,
                                                  AccessControlRequest accessControlReq,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity,
                                                  List refreshAttributes)
      throws AgentInstanceException, ConnectionException, AgentException
  {
    if (managementApi == null)
    {
      throw new AgentInstanceException(-1,
                                       managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
    }

    // refreshAttributes is forwarded as the list of attributes to retrieve. The argument order is
    // the same as in the signature.
    return managementApi.updateAttributes(transactionId, accessControlReq,
                           requestContext, target, identity, refreshAttributes);
  }

  /**
   * Used to get the agent config data for a particular agent configuration.
   * @param agentConfigName The name of the agent configuration.
   * @return an AgentInstanceResult object representing the values returned from the policy server.
   * @throws AgentInstanceException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AgentInstanceResult getAgentConfig(String agentConfigName)
      throws AgentInstanceException, ConnectionException, AgentException
  {

    if (managementApi == null)
    {
      throw new AgentInstanceException(-1,
                                       managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
    }

    // getAgentConfig and getHostConfig both take one String name. Each must forward to its own
    // delegate.
    return managementApi.getAgentConfig(agentConfigName);
  }

  /**
   * Used to get the host config data for a particular host configuration.
   * @param hostConfigName The name of the host configuration.
   * @return an AgentInstanceResult object representing the values returned from the policy server.
   * @throws AgentInstanceException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AgentInstanceResult getHostConfig(String hostConfigName)
      throws AgentInstanceException, ConnectionException, AgentException
  {

    if (managementApi == null)
    {
      throw new AgentInstanceException(-1,
                                       managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
    }

    return managementApi.getHostConfig(hostConfigName);
  }

  /**
   * Used to get an encoded SiteMinder attribute string from a list of named attributes.
   * @param identity The identity to export.
   * @param attributes A List of attributes to be encoded.
   * @return An encoded SiteMinder attribute string.
   * @throws AgentInstanceException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   * @throws SmCryptoProviderException Problem with the crypto lib.
   */
  public String encodeAttributes(UserIdentity identity, List attributes)
      throws AgentInstanceException, ConnectionException, AgentException, SmCryptoProviderException
  {

    if (servicesApi == null)
    {
      throw new AgentInstanceException(-1,
                                       managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
    }

    return managementApi.createSSOToken(identity, attributes);
  }

  /**
   * Used to get information about an SSO Token.
   * @param SSOToken The token to get information.
   * @param bUpdate Whether or not to update the token.
   * @return SSO Token information.
   * @throws AgentInstanceException Contains the error information returned from the server.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   * @throws SmCryptoProviderException Problem with the crypto lib.
   */
  public SessionTokenInfo getSsoTokenInfo(String SSOToken, boolean bUpdate)
      throws AgentInstanceException, ConnectionException, AgentException, SmCryptoProviderException
  {

    if (servicesApi == null)
    {
      throw new AgentInstanceException(-1,
                                       managementBundle.getString("M_UNINITIALIZED_MANAGEMENT"));
    }

    return managementApi.decodeSSOToken(SSOToken, bUpdate);
  }

  /**
   * Used to get the services status.
   * @return The services status.
   * @throws ServicesException The server returned an error status.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public int getServicesStatus()
      throws ServicesException, ConnectionException, AgentException
  {
    if (servicesApi == null)
    {
      // Services methods report an uninitialized state with ServicesException, code -1 and
      // M_UNINITIALIZED_SERVICES.
      throw new ServicesException(-1,
                                  servicesBundle.getString("M_UNINITIALIZED_SERVICES"));
    }

    return servicesApi.getProtocolVersion();
  }

  /**
   * Used to get the services health.
   * @return The services health.
   * @throws ServicesException The server returned an error status.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public int getServicesHealth()
      throws ServicesException, ConnectionException, AgentException
  {
    if (servicesApi == null)
    {
      throw new ServicesException(-1,
                                  servicesBundle.getString("M_UNINITIALIZED_SERVICES"));
    }

    return servicesApi.getMaxTunnelSize();
  }

  /**
   * Used to get data or perform an action using registered custom services.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The request context.
   * @param servicesRequest The service request.
   * @return the output data from the service.
   * @throws ServicesException The server returned an error status.
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public ServicesResponse invokeServices(String transactionId,
                                         AccessControlRequest accessControlRequest,
                                         RequestContext requestContext,
                                         ServiceRequest servicesRequest)
      throws ServicesException, ConnectionException, AgentException
  {

    if (servicesApi == null)
    {
      throw new ServicesException(-1,
                                  servicesBundle.getString("M_UNINITIALIZED_SERVICES"));
    }

    // servicesRequest is the last argument and carries the custom-service input. The other three
    // identify the transaction, the resource request and its context.
    return servicesApi.sendTunnelRequest(transactionId, accessControlRequest, requestContext, servicesRequest);
  }

  // Advanced Authentication interface

  /**
   * @param transactionId Id of this transaction.
   * @param advAuthTokenId Id of the advanced auth token.
   * @return The resulting string.
   * @throws AdvAuthException An error has occurred from processing the call.
   * @throws ConnectionException A connection problem has occurred.
   * @throws AgentException An invalid parameter was passed to the API.
   */
  public String getAuthToken(String transactionId, String advAuthTokenId)
      throws AdvAuthException, ConnectionException, AgentException
  {
    if (advancedAuthApi == null)
    {
      // Unlike the other service groups, this message is a fixed literal rather than a bundle
      // entry. It is not looked up in any properties file, so it is the same for every locale.
      throw new AdvAuthException(-1, "The advanced auth interface is not initialized.");
    }

    // getAuthToken and getAuthTokenValue take the same two Strings and return a String. A crossed
    // delegate would compile.
    return advancedAuthApi.getAdvAuthToken(transactionId, advAuthTokenId);
  }

  /**
   * @param transactionId Id of this transaction.
   * @param advAuthTokenId Id of the advanced auth token.
   * @return The resulting string.
   * @throws AdvAuthException An error has occurred processing the call.
   * @throws ConnectionException A connection problem has occurred.
   * @throws AgentException An invalid parameter was passed to the API.
   */
  public String getAuthTokenValue(String transactionId, String advAuthTokenId)
      throws AdvAuthException, ConnectionException, AgentException
  {
    if (advancedAuthApi == null)
    {
      throw new AdvAuthException(-1, "The advanced auth interface is not initialized.");
    }

    return advancedAuthApi.consumeAdvAuthToken(transactionId, advAuthTokenId);
  }

  /**
   * @param transactionId Id of this transaction.
   * @param advAuthTokenId Id of the advanced auth token.
   * @param advAuthTokenData The token data.
   * @return The Result object.
   * @throws AdvAuthException An error occured while processing the call.
   * @throws ConnectionException A connection problem has occurred.
   * @throws AgentException An invalid parameter was passed to the API.
   */
  public AdvAuthResult setAuthTokenData(String transactionId,
                                        String advAuthTokenId,
                                        String advAuthTokenData)
      throws AdvAuthException, ConnectionException, AgentException
  {
    if (advancedAuthApi == null)
    {
      throw new AdvAuthException(-1, "The advanced auth interface is not initialized.");
    }

    // Three String arguments in a row. transactionId, advAuthTokenId and advAuthTokenData must
    // stay in this order.
    return advancedAuthApi.setAdvAuthToken(transactionId, advAuthTokenId, advAuthTokenData);
  }

  /**
   * @param transactionId Id of this transaction.
   * @param advAuthTokenId Id of the advanced auth token.
   * @return The Result object.
   * @throws AdvAuthException An error occurred in processing the call.
   * @throws ConnectionException A connection problem has occurred.
   * @throws AgentException An invalid parameter was passed to the API.
   */
  public AdvAuthResult getAuthTokenResponse(String transactionId, String advAuthTokenId)
      throws AdvAuthException, ConnectionException, AgentException
  {
    if (advancedAuthApi == null)
    {
      throw new AdvAuthException(-1, "The advanced auth interface is not initialized.");
    }

    return advancedAuthApi.deleteAdvAuthToken(transactionId, advAuthTokenId);
  }

  /**
   * Used to perform an authorization post-authentication check on a resource.
   * Same as authorizeWithReason() but returns an AccessControlResult.
   * @param transactionId A tag for the transaction that is returned in the response.
   * @param accessControlRequest The parameters used to request an access control check on a resource.
   * @param requestContext The parameters describing the responder.
   * @param target The parameters identifying the resource.
   * @param authContext The parameters describing the authentication event that successfully
   *                    occurred prior to this call.
   * @param authReason The reason for the authorization.
   * @return an AccessControlResult object representing the values returned from the policy server.
   * @throws AccessControlException if the server returned an error condition
   * @throws ConnectionException A problem occurred while trying to use the connection.
   * @throws AgentException Problem with arguments.
   */
  public AccessControlResult authorizeDetailed(String transactionId,
                                               AccessControlRequest accessControlRequest,
                                               RequestContext requestContext,
                                               ResourceTarget target,
                                               AuthContext authContext,
                                               int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // There will be a problem if the Access Control API is missing
    if (accessControlApi == null)
    {
      throw new AccessControlException(-1,
                                       accessControlBundle.getString("M_UNINITIALIZED_ACCESSCONTROL"));
    }

    // Same arguments in the same order as authorizeWithReason. Only the delegate and the result
    // type, AccessControlResult, differ.
    return accessControlApi.authorizeDetailed(transactionId, accessControlRequest,
                                                requestContext, target, authContext, authReason);
  }

  /**
   * This method requests a Strong Authentication Token.
   * @param transactionId Id of this transaction.
   * @param saTokenReqID Id of the token request.
   * @return The SaTokenRequest.
   * @throws AdvAuthException An error occured in processing the call.
   * @throws ConnectionException A connection problem has occurred.
   * @throws AgentException An invalid parameter was passed to the API.
   */
  public SaTokenRequest getSaTokenRequest(String transactionId,
                                          String saTokenReqID)
      throws AdvAuthException, ConnectionException, AgentException
  {
    if (advancedAuthApi == null)
    {
      throw new AdvAuthException(-1, "The advanced auth interface is not initialized.");
    }

    // The returned SaTokenRequest comes straight from the advanced auth service. The id is passed
    // as saTokenReqID.
    return advancedAuthApi.getSaRequestToken(transactionId, saTokenReqID);
  }

  /**
   * This method submits a SaTokenResponse.
   * @param transactionId Id of this transaction.
   * @param saTokenRespID Id of the token response.
   * @param userResponse The SaTokenResponse.
   * @return The Result object.
   * @throws AdvAuthException An error occured in processing the call.
   * @throws ConnectionException A connection problem has occurred.
   * @throws AgentException An invalid parameter was passed to the API.
   */
  public AdvAuthResult submitSaTokenResponse(String transactionId,
                                             String saTokenRespID,
                                             SaTokenResponse userResponse)
      throws AdvAuthException, ConnectionException, AgentException
  {
    if (advancedAuthApi == null)
    {
      throw new AdvAuthException(-1, "The advanced auth interface is not initialized.");
    }

    // userResponse is the caller's SaTokenResponse. It is forwarded with saTokenRespID, in that
    // order.
    return advancedAuthApi.setSaResponseToken(transactionId, saTokenRespID, userResponse);
  }
}
