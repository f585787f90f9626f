package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmException;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class SessionException extends SmException
{
    public SessionException(String message)
    {
        super(message);
    }

    public SessionException(Throwable cause)
    {
        super(cause);
    }

    public SessionException(int code, String message)
    {
        super(code, message);
    }

    public SessionException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
