package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmException;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class AgentInstanceException extends SmException
{
    public AgentInstanceException(String message)
    {
        super(message);
    }

    public AgentInstanceException(Throwable cause)
    {
        super(cause);
    }

    public AgentInstanceException(int code, String message)
    {
        super(code, message);
    }

    public AgentInstanceException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
