package com.ca.siteminder.sdk.agentapi.resources;

/**
 * Names the message bundle SmRegHostMessages.properties beside this class.
 */
public class SmRegHostMessages
{
    private SmRegHostMessages()
    {
    }

    /**
     * @return the base name of the bundle, for ResourceBundle.getBundle
     */
    public static String getName()
    {
        return "com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages";
    }
}
