package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.SmException;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class AdvAuthException extends SmException
{
    public AdvAuthException(String message)
    {
        super(message);
    }

    public AdvAuthException(Throwable cause)
    {
        super(cause);
    }

    public AdvAuthException(int code, String message)
    {
        super(code, message);
    }

    public AdvAuthException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
