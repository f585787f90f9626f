package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.AgentLogger;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.util.Iterator;
import java.util.List;

/**
 * An implementation of the SessionManagementApi interface over an agent connection: session
 * variables get (27), set (28) and delete (29). Names go as 140, values as 141.
 */
public class SessionManagementServiceImpl
    implements SessionManagementApi, SmAgentApiConstants
{
  // Component name used in log messages
  private static final String componentName = "SmAgentApiSessionImpl";

  private AgentConnection connection = null;

  /**
   * The connection may be null here; every operation checks it first and throws AgentException
   * -3 instead of sending.
   */
  public SessionManagementServiceImpl(AgentConnection connection)
  {
    this.connection = connection;
  }

  public SessionResponse createSession(String transactionId, String sessionId,
                                       RequestContext requestContext, List variables)
      throws SessionException, ConnectionException, AgentException
  {
    TliPacket request = newRequest(28, transactionId, sessionId, requestContext);
    if (variables != null)
    {
      for (Iterator it = variables.iterator(); it.hasNext();)
      {
        ResponseAttribute variable = (ResponseAttribute) it.next();
        // A variable without a name cannot be stored, so it is skipped.
        if (variable == null || variable.getName() == null)
          continue;
        request.addString(140, variable.getName());
        request.addAttribute(141, variable.getValue() != null ? variable.getValue() : new byte[0]);
      }
    }
    return send("createSession", request);
  }

  public SessionResponse validateSession(String transactionId, String sessionId,
                                         RequestContext requestContext, List variables)
      throws SessionException, ConnectionException, AgentException
  {
    // No names asks for every variable of the session.
    TliPacket request = newRequest(27, transactionId, sessionId, requestContext);
    addNames(request, variables);
    return send("validateSession", request);
  }

  public SessionResponse refreshSession(String transactionId, String sessionId,
                                        RequestContext requestContext, List variables)
      throws SessionException, ConnectionException, AgentException
  {
    TliPacket request = newRequest(29, transactionId, sessionId, requestContext);
    addNames(request, variables);
    return send("refreshSession", request);
  }

  /**
   * Checks the connection and the session id, then builds a request with 221, 200 and 205. The
   * agent name comes from the context, or from the connection when there is no context.
   */
  private TliPacket newRequest(int type, String transactionId, String sessionId,
                               RequestContext requestContext)
      throws AgentException
  {
    if (connection == null || connection.isClosed())
    {
      throw new AgentException(-3, "No connection is initialized.");
    }
    if (sessionId == null)
    {
      throw new AgentException(-4, "Invalid session.");
    }
    String agentName = (requestContext != null) ? connection.getAgentName(requestContext)
                                                : connection.getDeviceName();
    TliPacket request = new TliPacket();
    request.setMessageType(type);
    request.addString(221, transactionId);
    request.addString(200, agentName);
    request.addString(205, sessionId);
    return request;
  }

  /**
   * Adds each name as 140: a String, or the name of a ResponseAttribute.
   */
  private static void addNames(TliPacket request, List names)
  {
    if (names == null)
      return;
    for (Iterator it = names.iterator(); it.hasNext();)
    {
      Object name = it.next();
      if (name instanceof ResponseAttribute)
        name = ((ResponseAttribute) name).getName();
      if (name != null)
        request.addString(140, name.toString());
    }
  }

  /**
   * Checks run in this order: a nonzero status is thrown with its own value, then a null response
   * gives -1, then a code other than 2 or 3 gives -1. A reject (3, unknown session) is a false
   * response.
   */
  private SessionResponse send(String methodName, TliPacket request)
      throws SessionException, ConnectionException, AgentException
  {
    int[] status = new int[1];
    TliPacket response = (TliPacket) connection.sendRequest(request, status);

    if (status[0] != 0)
    {
      AgentLogger.log(2, componentName, methodName, "Did not receive SUCCESS from request");
      throw new SessionException(status[0], "Failed request.");
    }
    if (response == null)
    {
      AgentLogger.log(2, componentName, methodName, "Null response from request");
      throw new SessionException(-1, "Invalid response.");
    }
    int code = response.getMessageType();
    if (code != 2 && code != 3)
    {
      if (AgentLogger.isLoggingEnabled())
      {
        AgentLogger.log(2, componentName, methodName, "Unrecognized response code: " + code);
      }
      throw new SessionException(-1, "Unrecognized response code.");
    }
    return new SessionResponse(code == 2, response.getAttributes());
  }
}
