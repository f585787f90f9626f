package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmException;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class ConnectionException extends SmException
{
    public ConnectionException(String message)
    {
        super(message);
    }

    public ConnectionException(Throwable cause)
    {
        super(cause);
    }

    public ConnectionException(int code, String message)
    {
        super(code, message);
    }

    public ConnectionException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
