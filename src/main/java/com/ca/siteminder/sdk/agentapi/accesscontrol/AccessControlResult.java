package com.ca.siteminder.sdk.agentapi.accesscontrol;

import java.util.List;

/**
 * Result of a credentials check that creates no session.
 */
public class AccessControlResult extends AuthorizationResult
{
  public AccessControlResult(boolean success, List attributes, UserIdentity userIdentity, int reason)
  {
    super(success, attributes, userIdentity, reason);
  }
}
