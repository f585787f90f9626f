package talbevel.siteminder.javaagent;

/**
 * A user session, filled in by login and validate. Times are in seconds.
 */
public class SessionDef
{
    public int reason;
    public int idleTimeout;
    public int maxTimeout;
    public int currentServerTime;
    public int sessionStartTime;
    public int sessionLastTime;
    public String id;
    public String spec;

    public SessionDef()
    {
    }
}
