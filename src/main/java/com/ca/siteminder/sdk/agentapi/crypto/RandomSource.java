package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.SecureRandom;

/**
 * Random numbers for tokens and keys, from one SecureRandom.
 */
public class RandomSource
{
    private static final SecureRandom random = new SecureRandom();

    private RandomSource()
    {
    }

    /**
     * @return a random int
     */
    public static int nextSalt()
    {
        return random.nextInt();
    }

    /**
     * @return a random index from 0 to n - 1
     */
    public static int nextIndex(int n)
    {
        return random.nextInt(n);
    }

    /**
     * Fills buf with random bytes.
     */
    static void nextBytes(byte[] buf)
    {
        random.nextBytes(buf);
    }
}
