package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmException;

/**
 * Thrown by the agent API; carries the error code of the failed call.
 */
public class SmCryptoProviderException extends SmException
{
    public SmCryptoProviderException(String message)
    {
        super(message);
    }

    public SmCryptoProviderException(Throwable cause)
    {
        super(cause);
    }

    public SmCryptoProviderException(int code, String message)
    {
        super(code, message);
    }

    public SmCryptoProviderException(int code, String message, Throwable cause)
    {
        super(code, message, cause);
    }
}
