package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.ServiceResponse;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;

/**
 * Access control requests to the policy server (see AgentApiImpl for each method).
 */
public interface AccessControlApi
{
  /** Is-protected check. */
  public AccessControlResponse checkAccess(String transactionId,
                                           AccessControlRequest accessControlRequest,
                                           RequestContext requestContext)
      throws AccessControlException, ConnectionException, AgentException;

  /** Is-protected check. */
  public AccessControlResponse checkAccessSimple(String transactionId,
                                                 AccessControlRequest accessControlRequest,
                                                 RequestContext requestContext)
      throws AccessControlException, ConnectionException, AgentException;

  /** Login: creates a session. */
  public AuthorizationResult authorizeWithReason(String transactionId,
                                                 AccessControlRequest accessControlRequest,
                                                 RequestContext requestContext,
                                                 ResourceTarget target,
                                                 AuthContext authContext,
                                                 int authReason)
      throws AccessControlException, ConnectionException, AgentException;

  /** Login that only verifies the credentials: no session. */
  public AccessControlResult authorizeDetailed(String transactionId,
                                               AccessControlRequest accessControlRequest,
                                               RequestContext requestContext,
                                               ResourceTarget target,
                                               AuthContext authContext,
                                               int authReason)
      throws AccessControlException, ConnectionException, AgentException;

  /** Validates a session. */
  public AuthorizationResult authorizeWithIdentity(String transactionId,
                                                   AccessControlRequest accessControlReq,
                                                   RequestContext requestContext,
                                                   ResourceTarget target,
                                                   AuthContext authContext,
                                                   UserIdentity identity,
                                                   int authReason)
      throws AccessControlException, ConnectionException, AgentException;

  /** Validates a session. */
  public AuthorizationResponse authorizeWithResult(String transactionId,
                                                   AccessControlRequest accessControlRequest,
                                                   RequestContext requestContext,
                                                   ResourceTarget target,
                                                   UserIdentity identity,
                                                   int authReason)
      throws AccessControlException, ConnectionException, AgentException;

  /** Authorizes a session for a resource. */
  public AuthorizationResult authorizeForIdentity(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException;

  /** Authorizes a session for a resource. */
  public AuthorizationResult authorizeDeferred(String transactionId,
                                               AccessControlRequest accessControlRequest,
                                               RequestContext requestContext,
                                               ResourceTarget target,
                                               UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException;

  /** Authorizes a session for a resource, with variables. */
  public AuthorizationResponse authorizeWithVariables(String transactionId,
                                                      AccessControlRequest accessControlRequest,
                                                      RequestContext requestContext,
                                                      ResourceTarget target,
                                                      UserIdentity identity,
                                                      int authReason,
                                                      String unresolvedVariables,
                                                      String resolvedVariables)
      throws AccessControlException, ConnectionException, AgentException;

  /** Authorizes a session for a resource. */
  public AuthorizationResponse evaluateWithReason(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity,
                                                  int authReason)
      throws AccessControlException, ConnectionException, AgentException;

  /** Authorizes a session for a resource, with variables. */
  public AuthorizationResponse evaluateWithVariables(String transactionId,
                                                     AccessControlRequest accessControlRequest,
                                                     RequestContext requestContext,
                                                     ResourceTarget target,
                                                     UserIdentity identity,
                                                     int authReason,
                                                     String unresolvedVariables,
                                                     String resolvedVariables)
      throws AccessControlException, ConnectionException, AgentException;

  /** Ends (logs out) a session. */
  public ServiceResponse authorizeByIdentity(String transactionId,
                                             AccessControlRequest accessControlRequest,
                                             UserIdentity identity,
                                             int authReason)
      throws AccessControlException, AgentException;

  /** Audits a session's use of a resource. */
  public AuthorizationOutcome evaluateForIdentity(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException;
}
