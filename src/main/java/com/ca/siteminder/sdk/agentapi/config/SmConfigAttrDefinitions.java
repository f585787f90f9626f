/*
 * Holds one shared ConfigAttribute per known attribute; ConfigAttribute.forName finds them through
 * ALL, and their lower-case names match the lower-cased keys ConfigFile.open reads.
 */
package com.ca.siteminder.sdk.agentapi.config;

/**
 * The attributes of host and agent configuration files.
 */
public class SmConfigAttrDefinitions
{
    public static final ConfigAttribute HOST_NAME = new ConfigAttribute("hostname", false);

    public static final ConfigAttribute HOST_CONFIG_OBJECT = new ConfigAttribute("hostconfigobject", false);

    /**
     * The only multi-valued attribute here, so a file may hold one policyserver line per server.
     */
    public static final ConfigAttribute POLICY_SERVER = new ConfigAttribute("policyserver", true);

    public static final ConfigAttribute REQUEST_TIMEOUT = new ConfigAttribute("requesttimeout", false);

    /**
     * Same object as REQUEST_TIMEOUT, so it is not listed again in ALL, and forName("timeout")
     * returns null.
     */
    public static final ConfigAttribute TIMEOUT = REQUEST_TIMEOUT;

    /**
     * Its value prefix is kept on this shared instance, so setting "{AES}" makes every later
     * ConfigFile.setSharedSecret write encrypted.
     */
    public static final ConfigAttribute SHARED_SECRET = new ConfigAttribute("sharedsecret", false);

    public static final ConfigAttribute FIPS_MODE = new ConfigAttribute("fipsmode", false);

    public static final ConfigAttribute HOST_CONFIG_FILE = new ConfigAttribute("hostconfigfile", false);

    public static final ConfigAttribute DEFAULT_AGENT_NAME = new ConfigAttribute("defaultagentname", false);

    public static final ConfigAttribute ENABLE_FAILOVER = new ConfigAttribute("enablefailover", false);

    public static final ConfigAttribute MAX_SOCKETS_PER_PORT = new ConfigAttribute("maxsocketsperport", false);

    public static final ConfigAttribute MIN_SOCKETS_PER_PORT = new ConfigAttribute("minsocketsperport", false);

    public static final ConfigAttribute NEW_SOCKET_STEP = new ConfigAttribute("newsocketstep", false);

    /**
     * forName searches only this array, in order.
     */
    static final ConfigAttribute[] ALL = {
        HOST_NAME, HOST_CONFIG_OBJECT, POLICY_SERVER, REQUEST_TIMEOUT, SHARED_SECRET, FIPS_MODE,
        HOST_CONFIG_FILE, DEFAULT_AGENT_NAME, ENABLE_FAILOVER, MAX_SOCKETS_PER_PORT,
        MIN_SOCKETS_PER_PORT, NEW_SOCKET_STEP
    };

    private SmConfigAttrDefinitions()
    {
    }
}
