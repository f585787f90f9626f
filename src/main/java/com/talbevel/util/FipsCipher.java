package com.talbevel.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;

/**
 * AES-GCM encryption of tokens. A token is the Base64 text (as ASCII bytes) of a random 12-byte
 * IV followed by the ciphertext and its 16-byte tag.
 */
public class FipsCipher
{
    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom random = new SecureRandom();

    private final byte[] key;

    /**
     * @param key an AES key of 16, 24 or 32 bytes; may be null, then encrypt and decrypt throw
     */
    public FipsCipher(byte[] key)
    {
        this.key = key;
    }

    public byte[] encrypt(byte[] buf, int off, int len)
    {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] enc = run(Cipher.ENCRYPT_MODE, iv, buf, off, len);
        byte[] token = new byte[IV_LENGTH + enc.length];
        System.arraycopy(iv, 0, token, 0, IV_LENGTH);
        System.arraycopy(enc, 0, token, IV_LENGTH, enc.length);
        return Base64.getEncoder().encode(token);
    }

    /**
     * @throws SmCryptoProviderException when the token is not one this key made, or was changed
     */
    public byte[] decrypt(byte[] buf, int off, int len)
    {
        byte[] token;
        try
        {
            token = Base64.getDecoder().decode(new String(buf, off, len, "US-ASCII"));
        }
        catch (Exception e)
        {
            throw new SmCryptoProviderException(e);
        }
        if (token.length < IV_LENGTH + TAG_BITS / 8)
        {
            throw new SmCryptoProviderException("Token too short");
        }
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(token, 0, iv, 0, IV_LENGTH);
        return run(Cipher.DECRYPT_MODE, iv, token, IV_LENGTH, token.length - IV_LENGTH);
    }

    private byte[] run(int opMode, byte[] iv, byte[] buf, int off, int len)
    {
        if (key == null)
        {
            throw new SmCryptoProviderException("No key");
        }
        try
        {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(opMode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(buf, off, len);
        }
        catch (GeneralSecurityException e)
        {
            throw new SmCryptoProviderException(e);
        }
    }
}
