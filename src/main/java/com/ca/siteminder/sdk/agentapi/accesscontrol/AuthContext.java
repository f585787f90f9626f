/*
 * Holds a login's user name and password, which login sends as attributes 210 and 211; only the
 * name must be non-null.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The credentials of a login.
 */
public class AuthContext
{
  private String userName;
  private String password;

  public AuthContext(String userName, String password)
  {
    this.userName = userName;
    this.password = password;
  }

  public String getUserName()
  {
    return userName;
  }

  public String getPassword()
  {
    return password;
  }
}
