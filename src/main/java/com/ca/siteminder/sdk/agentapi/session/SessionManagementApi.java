package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;

import java.util.List;

/**
 * Session variables of a session on the policy server (see AgentApiImpl for each method).
 */
public interface SessionManagementApi
{
  /** Sets variables: a List of ResponseAttribute (name, value). */
  public SessionResponse createSession(String transactionId, String sessionId,
                                       RequestContext requestContext, List variables)
      throws SessionException, ConnectionException, AgentException;

  /** Gets variables: a List of names (String or named ResponseAttribute); null or empty = all. */
  public SessionResponse validateSession(String transactionId, String sessionId,
                                         RequestContext requestContext, List variables)
      throws SessionException, ConnectionException, AgentException;

  /** Deletes variables: a List of names (String or named ResponseAttribute). */
  public SessionResponse refreshSession(String transactionId, String sessionId,
                                        RequestContext requestContext, List variables)
      throws SessionException, ConnectionException, AgentException;
}
