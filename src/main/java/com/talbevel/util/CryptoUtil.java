package com.talbevel.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;

/**
 * Turns the raw agent keys handed out by the policy server into the key bytes FipsCipher uses.
 */
public class CryptoUtil
{
    /**
     * The key derivation to use; MODE is a SHA-256 digest.
     */
    public static class Algorithm
    {
        public static final Algorithm MODE = new Algorithm("SHA-256");

        private final String digestName;

        private Algorithm(String digestName)
        {
            this.digestName = digestName;
        }
    }

    private CryptoUtil()
    {
    }

    /**
     * Digests the first inLength bytes of in, then each of the optional inputs b, c and d that is
     * not null, and returns the digest cut to maxLength bytes (at most the digest's 32 bytes).
     * @return the derived key bytes, or null when in is null
     */
    public static byte[] transform(Algorithm algorithm, int maxLength, byte[] in, int inLength,
            byte[] b, int bLength, byte[] c, int cLength, byte[] d, int dLength)
    {
        if (in == null)
        {
            return null;
        }
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance(algorithm.digestName);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new SmCryptoProviderException(e);
        }
        digest.update(in, 0, inLength);
        if (b != null)
        {
            digest.update(b, 0, bLength);
        }
        if (c != null)
        {
            digest.update(c, 0, cLength);
        }
        if (d != null)
        {
            digest.update(d, 0, dLength);
        }
        byte[] full = digest.digest();
        int length = Math.min(maxLength, full.length);
        byte[] key = new byte[length];
        System.arraycopy(full, 0, key, 0, length);
        return key;
    }
}
