package com.ca.siteminder.sdk.agentapi;

/**
 * Logging of the agent API. Off unless the system property agentapi.log is set; its value is the
 * highest level written (2 errors .. 5 details, default 5). Lines go to standard error.
 */
public class AgentLogger
{
    private static final String PROPERTY = "agentapi.log";

    public static boolean isLoggingEnabled()
    {
        return System.getProperty(PROPERTY) != null;
    }

    public static void log(int level, String component, String method, String message)
    {
        String setting = System.getProperty(PROPERTY);
        if (setting == null)
            return;
        int maxLevel = 5;
        try
        {
            maxLevel = Integer.parseInt(setting.trim());
        }
        catch (NumberFormatException e)
        {
        }
        if (level <= maxLevel)
            System.err.println("[" + level + "] " + component + "." + method + ": " + message);
    }
}
