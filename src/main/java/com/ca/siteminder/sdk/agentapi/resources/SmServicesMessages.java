package com.ca.siteminder.sdk.agentapi.resources;

/**
 * Names the message bundle SmServicesMessages.properties beside this class.
 */
public class SmServicesMessages
{
    private SmServicesMessages()
    {
    }

    /**
     * @return the base name of the bundle, for ResourceBundle.getBundle
     */
    public static String getName()
    {
        return "com.ca.siteminder.sdk.agentapi.resources.SmServicesMessages";
    }
}
