package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * A user session: its timeouts, times (seconds) and ids.
 */
public class UserIdentity
{
  private int idleTimeout;
  private int maxTimeout;
  private int currentTime;
  private int startTime;
  private int accessTime;
  private String spc3;
  private String sessionSpec;

  /**
   * @param idleTimeout Idle timeout (attribute 225).
   * @param maxTimeout Maximum timeout (attribute 226).
   * @param currentTime Current time.
   * @param startTime Session start time (attribute 154).
   * @param accessTime Last access time (attribute 155).
   * @param spc3 Session id (attribute 205).
   * @param sessionSpec Session spec (attribute 209).
   */
  public UserIdentity(int idleTimeout, int maxTimeout, int currentTime, int startTime,
                      int accessTime, String spc3, String sessionSpec)
  {
    this.idleTimeout = idleTimeout;
    this.maxTimeout = maxTimeout;
    this.currentTime = currentTime;
    this.startTime = startTime;
    this.accessTime = accessTime;
    this.spc3 = spc3;
    this.sessionSpec = sessionSpec;
  }

  public int getIdleTimeout()
  {
    return idleTimeout;
  }

  public int getMaxTimeout()
  {
    return maxTimeout;
  }

  public int getCurrentTime()
  {
    return currentTime;
  }

  /**
   * @return The session start time.
   */
  public int getAuthTime()
  {
    return startTime;
  }

  public int getAccessTime()
  {
    return accessTime;
  }

  /**
   * @return The session id.
   */
  public String getSpc3()
  {
    return spc3;
  }

  public String getSessionSpec()
  {
    return sessionSpec;
  }
}
