package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The client side of an access control request.
 */
public class AccessControlRequest
{
  private String userAgent;

  /**
   * @param userAgent The address of the client, sent as attribute 208.
   */
  public AccessControlRequest(String userAgent)
  {
    this.userAgent = userAgent;
  }

  public String getUserAgent()
  {
    return userAgent;
  }
}
