package com.ca.siteminder.sdk.agentapi;

/**
 * The root of the agent API's exceptions. It is unchecked, so the API's own exceptions pass through
 * callers that declare only SmException.
 */
public class SmException extends RuntimeException
{
    /**
     * The error code of the failed call, -1 when none was given.
     */
    private int code = -1;

    public SmException(String message)
    {
        super(message);
    }

    public SmException(Throwable cause)
    {
        super(cause);
    }

    public SmException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public SmException(int code, String message, Throwable cause)
    {
        super(message, cause);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
