package com.ca.siteminder.sdk.agentapi.accesscontrol;

import java.util.List;

/**
 * An AuthorizationResult that may name the variables a rule still needs.
 */
public class AuthorizationResponse extends AuthorizationResult
{
  private String unresolvedVariables;

  public AuthorizationResponse(boolean success, List attributes, UserIdentity userIdentity,
                               int reason, String unresolvedVariables)
  {
    super(success, attributes, userIdentity, reason);
    this.unresolvedVariables = unresolvedVariables;
  }

  /**
   * @return Comma list of the variables still needed (attribute 234), or null when none.
   */
  public String getUnresolvedVariables()
  {
    return unresolvedVariables;
  }

  public boolean isUnresolved()
  {
    return unresolvedVariables != null;
  }
}
