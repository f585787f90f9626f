package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The realm that protects a resource.
 */
public class ResourceTarget
{
  private String resourceName;
  private String realmOid;
  private int credentials;

  /**
   * @param resourceName The realm name (attribute 204).
   * @param realmOid The realm oid (attribute 219).
   * @param credentials The credentials the realm requires (attribute 220).
   */
  public ResourceTarget(String resourceName, String realmOid, int credentials)
  {
    this.resourceName = resourceName;
    this.realmOid = realmOid;
    this.credentials = credentials;
  }

  public String getResourceName()
  {
    return resourceName;
  }

  public String getRealmOid()
  {
    return realmOid;
  }

  public int getCredentials()
  {
    return credentials;
  }
}
