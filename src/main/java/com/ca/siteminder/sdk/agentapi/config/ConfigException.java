package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.SmException;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class ConfigException extends SmException
{
    public ConfigException(String message)
    {
        super(message);
    }

    public ConfigException(Throwable cause)
    {
        super(cause);
    }

    public ConfigException(int code, String message)
    {
        super(code, message);
    }

    public ConfigException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
