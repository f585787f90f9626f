package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.ServiceResponse;

import java.util.List;

/**
 * Result of a login, validate or authorize request.
 */
public class AuthorizationResult extends ServiceResponse
{
  private UserIdentity userIdentity;
  private int reason;

  public AuthorizationResult(boolean success, List attributes, UserIdentity userIdentity, int reason)
  {
    super(success, attributes);
    this.userIdentity = userIdentity;
    this.reason = reason;
  }

  /**
   * @return The session of the reply, or null when the reply carries none.
   */
  public UserIdentity getUserIdentity()
  {
    return userIdentity;
  }

  /**
   * @return The reason code of the reply (attribute 212), 0 when none.
   */
  public int getReason()
  {
    return reason;
  }
}
