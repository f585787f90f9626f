package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.ServiceResponse;

import java.util.List;

/**
 * Result of a session variables request: success flag and the variables of the reply.
 */
public class SessionResponse extends ServiceResponse
{
  public SessionResponse(boolean success, List attributes)
  {
    super(success, attributes);
  }
}
