package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmException;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class AccessControlException extends SmException
{
    public AccessControlException(String message)
    {
        super(message);
    }

    public AccessControlException(Throwable cause)
    {
        super(cause);
    }

    public AccessControlException(int code, String message)
    {
        super(code, message);
    }

    public AccessControlException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
