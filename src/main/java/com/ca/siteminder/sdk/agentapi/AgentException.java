package com.ca.siteminder.sdk.agentapi;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class AgentException extends SmException
{
    public AgentException(String message)
    {
        super(message);
    }

    public AgentException(Throwable cause)
    {
        super(cause);
    }

    public AgentException(int code, String message)
    {
        super(code, message);
    }

    public AgentException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
