/*
 * Translates each access-control call into one tagged-attribute request on the shared agent
 * connection and maps the reply back to a result object. Public methods pick a message type and
 * pass it to isProtected, login or sessionRequest. These helpers validate arguments in a fixed
 * order (connection, then context, then credentials, realm or session) before newRequest assembles
 * the common attributes and send does the exchange. Because send throws on a transport status, a
 * missing reply or an unknown code, the result builders downstream only ever see an accept or a
 * reject. toResult, toResponse and toIdentity then read the session, reason and variable
 * attributes from the reply.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.AgentLogger;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.ServiceResponse;
import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * An implementation of the AccessControlApi interface over an agent connection. Each method
 * sends one request (21 is-protected, 22 login, 23 validate, 24 authorize, 25 logout, 26 audit)
 * and turns the accept (2) or reject (3) reply into its result; every reply attribute is kept in
 * the result's attribute list.
 */
public class AccessControlServiceImpl
    implements AccessControlApi, SmAgentApiConstants
{
  // Component name used in log messages
  private static final String componentName = "SmAgentApiAccessControlImpl";

  /**
   * The single connection every method sends over and asks for the agent name; it is assigned only
   * by the constructor, which is why checkConnection tests both null and isClosed before each
   * request instead of once at construction.
   */
  private AgentConnection connection = null;

  /**
   * The connection may be null here; every operation checks it first and throws AgentException
   * -3 instead of sending.
   */
  public AccessControlServiceImpl(AgentConnection connection)
  {
    this.connection = connection;
  }

  /**
   * checkAccess and checkAccessSimple send the identical request through isProtected; the string
   * passed in is used only as the method name in log messages.
   */
  public AccessControlResponse checkAccess(String transactionId,
                                           AccessControlRequest accessControlRequest,
                                           RequestContext requestContext)
      throws AccessControlException, ConnectionException, AgentException
  {
    return isProtected("checkAccess", transactionId, accessControlRequest, requestContext);
  }

  /**
   * Same request and result as checkAccess; only the logged method name differs.
   */
  public AccessControlResponse checkAccessSimple(String transactionId,
                                                 AccessControlRequest accessControlRequest,
                                                 RequestContext requestContext)
      throws AccessControlException, ConnectionException, AgentException
  {
    return isProtected("checkAccessSimple", transactionId, accessControlRequest, requestContext);
  }

  public AuthorizationResult authorizeWithReason(String transactionId,
                                                 AccessControlRequest accessControlRequest,
                                                 RequestContext requestContext,
                                                 ResourceTarget target,
                                                 AuthContext authContext,
                                                 int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // Passes verifyOnly false, so no attribute 127 is added; a reject comes back as a result with
    // success false rather than as an exception, since send only throws for statuses other than
    // accept or reject.
    return toResult(login("authorizeWithReason", transactionId, accessControlRequest,
                          requestContext, target, authContext, false));
  }

  public AccessControlResult authorizeDetailed(String transactionId,
                                               AccessControlRequest accessControlRequest,
                                               RequestContext requestContext,
                                               ResourceTarget target,
                                               AuthContext authContext,
                                               int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    TliPacket response = login("authorizeDetailed", transactionId, accessControlRequest,
                               requestContext, target, authContext, true);
    // Built inline instead of through toResult because the return type must be the
    // AccessControlResult subtype; success, session and reason are derived exactly as toResult
    // derives them.
    return new AccessControlResult(response.getMessageType() == 2, response.getAttributes(),
                                   toIdentity(response), getReason(response));
  }

  public AuthorizationResult authorizeWithIdentity(String transactionId,
                                                   AccessControlRequest accessControlReq,
                                                   RequestContext requestContext,
                                                   ResourceTarget target,
                                                   AuthContext authContext,
                                                   UserIdentity identity,
                                                   int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // Both validate overloads send type 23 with no variables, so attributes 234 and 235 are given
    // null; the session sent comes from identity.
    return toResult(sessionRequest("authorizeWithIdentity", 23, transactionId, accessControlReq,
                                   requestContext, target, identity, null, null));
  }

  public AuthorizationResponse authorizeWithResult(String transactionId,
                                                   AccessControlRequest accessControlRequest,
                                                   RequestContext requestContext,
                                                   ResourceTarget target,
                                                   UserIdentity identity,
                                                   int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // Mapped with toResponse instead of toResult, so a reject can also report the variable names
    // carried in the reply's attribute 234.
    return toResponse(sessionRequest("authorizeWithResult", 23, transactionId, accessControlRequest,
                                     requestContext, target, identity, null, null));
  }

  public AuthorizationResult authorizeForIdentity(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException
  {
    // authorizeForIdentity and authorizeDeferred build the same type-24 request with no variables;
    // they differ only in the logged method name.
    return toResult(sessionRequest("authorizeForIdentity", 24, transactionId, accessControlRequest,
                                   requestContext, target, identity, null, null));
  }

  public AuthorizationResult authorizeDeferred(String transactionId,
                                               AccessControlRequest accessControlRequest,
                                               RequestContext requestContext,
                                               ResourceTarget target,
                                               UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException
  {
    return toResult(sessionRequest("authorizeDeferred", 24, transactionId, accessControlRequest,
                                   requestContext, target, identity, null, null));
  }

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
    // Forwards both variable strings as attributes 234 and 235; on a reject the reply's own 234
    // becomes getUnresolvedVariables of the result.
    return toResponse(sessionRequest("authorizeWithVariables", 24, transactionId,
                                     accessControlRequest, requestContext, target, identity,
                                     unresolvedVariables, resolvedVariables));
  }

  public AuthorizationResponse evaluateWithReason(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity,
                                                  int authReason)
      throws AccessControlException, ConnectionException, AgentException
  {
    // Same wire request as authorizeForIdentity, but mapped with toResponse so a reject can name
    // the variables the rule still needs.
    return toResponse(sessionRequest("evaluateWithReason", 24, transactionId, accessControlRequest,
                                     requestContext, target, identity, null, null));
  }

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
    // Sends the same request as authorizeWithVariables; only the logged method name differs.
    return toResponse(sessionRequest("evaluateWithVariables", 24, transactionId,
                                     accessControlRequest, requestContext, target, identity,
                                     unresolvedVariables, resolvedVariables));
  }

  public ServiceResponse authorizeByIdentity(String transactionId,
                                             AccessControlRequest accessControlRequest,
                                             UserIdentity identity,
                                             int authReason)
      throws AccessControlException, AgentException
  {
    // Logout names only the session: no context and no realm.
    checkConnection();
    // The session is checked after the connection, so a closed connection reports -3 even when the
    // identity is also missing.
    checkIdentity(identity);
    // With context and target null, newRequest writes none of 200, 217, 201, 202 or 204 and never
    // calls getAgentName, so a logout cannot fail on the agent name.
    TliPacket response = send("authorizeByIdentity",
                              newRequest(25, transactionId, accessControlRequest, null, null, identity));
    // Only accept versus reject and the raw attributes are returned; no session or reason is read
    // from the reply.
    return new ServiceResponse(response.getMessageType() == 2, response.getAttributes());
  }

  public AuthorizationOutcome evaluateForIdentity(String transactionId,
                                                  AccessControlRequest accessControlRequest,
                                                  RequestContext requestContext,
                                                  ResourceTarget target,
                                                  UserIdentity identity)
      throws AccessControlException, ConnectionException, AgentException
  {
    // Audit goes through the same validation as validate and authorize, so a realm with a resource
    // name and a full session are both required.
    TliPacket response = sessionRequest("evaluateForIdentity", 26, transactionId,
                                        accessControlRequest, requestContext, target, identity,
                                        null, null);
    // Unlike toResult, no session or reason is extracted; the caller gets only the outcome and the
    // attributes.
    return new AuthorizationOutcome(response.getMessageType() == 2, response.getAttributes());
  }

  /**
   * Is-protected (21). An accept carries the protecting realm (204, 219, 220); a reject means the
   * resource is not protected.
   */
  private AccessControlResponse isProtected(String methodName, String transactionId,
                                            AccessControlRequest accessControlRequest,
                                            RequestContext requestContext)
      throws AccessControlException, ConnectionException, AgentException
  {
    // All validation runs before a packet is built, so invalid arguments never reach the server
    // and throw AgentException instead.
    checkConnection();
    checkContext(requestContext);
    // Only client, transaction, agent and resource attributes are sent, since target and identity
    // are null.
    TliPacket response = send(methodName, newRequest(21, transactionId, accessControlRequest,
                                                     requestContext, null, null));
    ResourceTarget realm = null;
    if (response.getMessageType() == 2)
    {
      // Attribute 220 goes through toInt, so a missing 220 gives -1 and a non-numeric one throws
      // AccessControlException even though the reply was an accept.
      realm = new ResourceTarget(response.getString(204), response.getString(219),
                                 toInt(response.getString(220)));
    }
    // Success is derived from realm being set, which is exactly the accept test above.
    return new AccessControlResponse(realm != null, response.getAttributes(), realm);
  }

  /**
   * Login (22). The realm is optional; an empty 127 asks only to verify the credentials, so the
   * server creates no session.
   */
  private TliPacket login(String methodName, String transactionId,
                          AccessControlRequest accessControlRequest, RequestContext requestContext,
                          ResourceTarget target, AuthContext authContext, boolean verifyOnly)
      throws AccessControlException, ConnectionException, AgentException
  {
    checkConnection();
    checkContext(requestContext);
    // Only the user name is checked; a null password is not rejected here.
    if (authContext == null || authContext.getUserName() == null)
    {
      throw new AgentException(-4, "Invalid user credentials.");
    }
    // Identity is null because a login carries no session yet; the realm from target is optional,
    // so attribute order is 208, 221, 200, 217, 201, 202, 204, then 210 and 211.
    TliPacket request = newRequest(22, transactionId, accessControlRequest, requestContext,
                                   target, null);
    request.addString(210, authContext.getUserName());
    request.addString(211, authContext.getPassword());
    if (verifyOnly)
    {
      // This attribute is the only difference from a normal login; the reply goes through send and
      // is mapped like any other.
      request.addAttribute(127, new byte[0]);
    }
    return send(methodName, request);
  }

  /**
   * Validate (23), authorize (24) or audit (26) of a session on a resource of a realm. The
   * variables (234 unresolved, 235 resolved) are sent only when given.
   */
  private TliPacket sessionRequest(String methodName, int type, String transactionId,
                                   AccessControlRequest accessControlRequest,
                                   RequestContext requestContext, ResourceTarget target,
                                   UserIdentity identity, String unresolvedVariables,
                                   String resolvedVariables)
      throws AccessControlException, ConnectionException, AgentException
  {
    checkConnection();
    checkContext(requestContext);
    // Unlike login, a realm is mandatory here; a null target or null resource name throws -4
    // before the session is examined, so error order is connection, context, realm, session.
    if (target == null || target.getResourceName() == null)
    {
      throw new AgentException(-4, "Invalid realm.");
    }
    checkIdentity(identity);
    TliPacket request = newRequest(type, transactionId, accessControlRequest, requestContext,
                                   target, identity);
    // Added after the session attributes, so a full request ends with 205, 209, 234, 235.
    request.addString(234, unresolvedVariables);
    request.addString(235, resolvedVariables);
    return send(methodName, request);
  }

  private void checkConnection() throws AgentException
  {
    // The -3 code separates a missing or closed connection from the -4 codes used for bad
    // arguments.
    if (connection == null || connection.isClosed())
    {
      throw new AgentException(-3, "No connection is initialized.");
    }
  }

  private static void checkContext(RequestContext requestContext) throws AgentException
  {
    // Resource must be non-null and non-empty, while server and action need only be non-null.
    if (requestContext == null || requestContext.getServer() == null
        || requestContext.getResource() == null || requestContext.getResource().length() == 0
        || requestContext.getAction() == null)
    {
      throw new AgentException(-4, "Invalid resource context.");
    }
  }

  private static void checkIdentity(UserIdentity identity) throws AgentException
  {
    // Both session fields are required because newRequest writes them unconditionally as 205 and
    // 209 whenever an identity is given.
    if (identity == null || identity.getSpc3() == null || identity.getSessionSpec() == null)
    {
      throw new AgentException(-4, "Invalid session.");
    }
  }

  /**
   * Builds a request in the attribute order 208, 221, 200, 217, 201, 202, 204, 205, 209; a null
   * part is left out.
   */
  private TliPacket newRequest(int type, String transactionId,
                               AccessControlRequest accessControlRequest,
                               RequestContext requestContext, ResourceTarget target,
                               UserIdentity identity)
      throws AgentException
  {
    TliPacket request = new TliPacket();
    request.setMessageType(type);
    // A null accessControlRequest just leaves out 208; the transaction id is added in every case.
    if (accessControlRequest != null)
    {
      request.addString(208, accessControlRequest.getUserAgent());
    }
    request.addString(221, transactionId);
    if (requestContext != null)
    {
      // The agent name is resolved from the context through the connection on every request; a
      // null answer aborts with -4 before anything is sent.
      String agentName = connection.getAgentName(requestContext);
      if (agentName == null)
      {
        throw new AgentException(-4, "Invalid agent name.");
      }
      request.addString(200, agentName);
      request.addString(217, requestContext.getServer());
      request.addString(201, requestContext.getResource());
      request.addString(202, requestContext.getAction());
    }
    if (target != null)
    {
      // Only the target's resource name is written into the request, as 204.
      request.addString(204, target.getResourceName());
    }
    if (identity != null)
    {
      request.addString(205, identity.getSpc3());
      request.addString(209, identity.getSessionSpec());
    }
    return request;
  }

  /**
   * Sends the request. Checks run in this order: a nonzero status is thrown with its own value,
   * then a null response gives -1, then a code other than 2 or 3 gives -1.
   */
  private TliPacket send(String methodName, TliPacket request)
      throws AccessControlException, ConnectionException, AgentException
  {
    // One-element array used as an out-parameter that sendRequest fills with its status.
    int[] status = new int[1];
    TliPacket response = (TliPacket) connection.sendRequest(request, status);

    // Status is tested before the response, so a transport failure reports its own code even if a
    // packet came back.
    if (status[0] != 0)
    {
      AgentLogger.log(2, componentName, methodName, "Did not receive SUCCESS from request");
      throw new AccessControlException(status[0], "Failed request.");
    }
    if (response == null)
    {
      AgentLogger.log(2, componentName, methodName, "Null response from request");
      throw new AccessControlException(-1, "Invalid response.");
    }
    int code = response.getMessageType();
    if (code != 2 && code != 3)
    {
      // Guarded because this message is built by string concatenation; the other two log calls use
      // constant text.
      if (AgentLogger.isLoggingEnabled())
      {
        AgentLogger.log(2, componentName, methodName, "Unrecognized response code: " + code);
      }
      throw new AccessControlException(-1, "Unrecognized response code.");
    }
    // After this point only 2 or 3 remain, so every caller treats any non-2 code as a reject.
    return response;
  }

  private static AuthorizationResult toResult(TliPacket response) throws AccessControlException
  {
    // Session and reason are read from either kind of reply, so a reject can still carry a reason
    // code and a session.
    return new AuthorizationResult(response.getMessageType() == 2, response.getAttributes(),
                                   toIdentity(response), getReason(response));
  }

  /**
   * A reject carrying 234 names the variables the rule still needs.
   */
  private static AuthorizationResponse toResponse(TliPacket response) throws AccessControlException
  {
    boolean accepted = response.getMessageType() == 2;
    // Attribute 234 is read only on a reject; on an accept the field is null, so isUnresolved
    // reports false.
    return new AuthorizationResponse(accepted, response.getAttributes(), toIdentity(response),
                                     getReason(response),
                                     accepted ? null : response.getString(234));
  }

  /**
   * The session fields of a reply (205, 209, 225, 226, 154, 155), or null when it names no
   * session. The last access time (155) is also the current time.
   */
  private static UserIdentity toIdentity(TliPacket response) throws AccessControlException
  {
    // Attribute 205 alone decides whether there is a session; when it is absent the other session
    // attributes are ignored.
    String spc3 = response.getString(205);
    if (spc3 == null)
    {
      return null;
    }
    int accessTime = toInt(response.getString(155));
    // Arguments in order: 225, 226, 155, 154, 155 again, then the 205 and 209 strings; any missing
    // numeric attribute becomes -1, for example a reply with 205 but no 225 gives -1 as the first
    // value.
    return new UserIdentity(toInt(response.getString(225)), toInt(response.getString(226)),
                            accessTime, toInt(response.getString(154)), accessTime,
                            spc3, response.getString(209));
  }

  /**
   * The reason (212, a 4-byte big-endian int), or 0 when the reply has none.
   */
  private static int getReason(TliPacket response)
  {
    // Scans the raw attribute list because the reason is binary rather than text; the first 212
    // with at least four bytes wins and shorter ones are skipped.
    for (Iterator it = response.getAttributes().iterator(); it.hasNext();)
    {
      ResponseAttribute attribute = (ResponseAttribute) it.next();
      if (attribute.getAttributeId() == 212 && attribute.getValue() != null
          && attribute.getValue().length >= 4)
      {
        // ByteBuffer reads big-endian by default and takes only the first four bytes, so bytes 00
        // 00 00 07 give 7 and any extra bytes are ignored.
        return ByteBuffer.wrap(attribute.getValue()).getInt();
      }
    }
    return 0;
  }

  /**
   * A decimal text value, or -1 when absent.
   */
  private static int toInt(String value) throws AccessControlException
  {
    if (value == null)
    {
      return -1;
    }
    try
    {
      // Whitespace is trimmed first, so " 42 " gives 42, while "abc" throws with the
      // NumberFormatException kept as the cause.
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      throw new AccessControlException(-1, "Invalid attribute.", e);
    }
  }
}
