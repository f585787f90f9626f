package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.ServiceResponse;

import java.util.List;

/**
 * Result of an is-protected check: success means the resource is protected.
 */
public class AccessControlResponse extends ServiceResponse
{
  private ResourceTarget resourceTarget;

  public AccessControlResponse(boolean isProtected, List attributes, ResourceTarget realm)
  {
    super(isProtected, attributes);
    resourceTarget = realm;
  }

  /**
   * @return The protecting realm, or null when the resource is not protected.
   */
  public ResourceTarget getResourceTarget()
  {
    return resourceTarget;
  }
}
