package com.ca.siteminder.sdk.agentapi.resources;

/**
 * Names the message bundle SmManagementMessages.properties beside this class.
 */
public class SmManagementMessages
{
    private SmManagementMessages()
    {
    }

    /**
     * @return the base name of the bundle, for ResourceBundle.getBundle
     */
    public static String getName()
    {
        return "com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages";
    }
}
