package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmException;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class ServicesException extends SmException
{
    public ServicesException(String message)
    {
        super(message);
    }

    public ServicesException(Throwable cause)
    {
        super(cause);
    }

    public ServicesException(int code, String message)
    {
        super(code, message);
    }

    public ServicesException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
