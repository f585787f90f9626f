package com.ca.siteminder.sdk.agentapi.resources;

/**
 * Names the message bundle SmAdvAuthMessages.properties beside this class.
 */
public class SmAdvAuthMessages
{
    private SmAdvAuthMessages()
    {
    }

    /**
     * @return the base name of the bundle, for ResourceBundle.getBundle
     */
    public static String getName()
    {
        return "com.ca.siteminder.sdk.agentapi.resources.SmAdvAuthMessages";
    }
}
