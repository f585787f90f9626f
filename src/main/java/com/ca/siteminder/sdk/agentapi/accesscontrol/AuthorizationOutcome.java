package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.ServiceResponse;

import java.util.List;

/**
 * Outcome only (accepted or not) of a request, with the reply attributes.
 */
public class AuthorizationOutcome extends ServiceResponse
{
  public AuthorizationOutcome(boolean success, List attributes)
  {
    super(success, attributes);
  }
}
