package com.ca.siteminder.sdk.agentapi.resources;

/**
 * Names the message bundle SmAccessControlMessages.properties beside this class.
 */
public class SmAccessControlMessages
{
    private SmAccessControlMessages()
    {
    }

    /**
     * @return the base name of the bundle, for ResourceBundle.getBundle
     */
    public static String getName()
    {
        return "com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages";
    }
}
