package com.ca.siteminder.sdk.agentapi.resources;

/**
 * Names the message bundle SmSessionManagementMessages.properties beside this class.
 */
public class SmSessionManagementMessages
{
    private SmSessionManagementMessages()
    {
    }

    /**
     * @return the base name of the bundle, for ResourceBundle.getBundle
     */
    public static String getName()
    {
        return "com.ca.siteminder.sdk.agentapi.resources.SmSessionManagementMessages";
    }
}
