package com.ca.siteminder.sdk.agentapi.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 encryption with an HMAC-SHA1 over IV and ciphertext. A token is the Base64 text (as ASCII
 * bytes) of the 8-byte IV, the ciphertext and the 20-byte MAC.
 */
public class CryptoEngine
{
    private static final int IV_LENGTH = 8;

    private static final int MAC_LENGTH = 20;

    private SecretKeySpec encKey = null;

    private SecretKeySpec macKey = null;

    private byte[] iv = null;

    private int keyBits = 0;

    private CryptoEngine()
    {
    }

    /**
     * @param algorithm only "RC2/HmacSHA1" is supported
     * @param provider  not used
     * @param shared    not used
     */
    public static CryptoEngine getInstance(String algorithm, Object provider, boolean shared)
    {
        if (!"RC2/HmacSHA1".equals(algorithm))
        {
            throw new SmCryptoProviderException("Unsupported algorithm: " + algorithm);
        }
        return new CryptoEngine();
    }

    /**
     * @param encKey   the RC2 key; only its first keyBits / 8 bytes are used
     * @param macKey   the HMAC key
     * @param iv       a fixed 8-byte IV, or null for a random IV per message
     * @param keyBits  the RC2 key strength
     * @param shared   not used
     */
    public void init(byte[] encKey, byte[] macKey, byte[] iv, int keyBits, boolean shared)
    {
        if (encKey == null || encKey.length == 0 || macKey == null || macKey.length == 0
                || keyBits <= 0 || (iv != null && iv.length != IV_LENGTH))
        {
            throw new SmCryptoProviderException("Invalid key or IV");
        }
        int keyLength = Math.min(encKey.length, (keyBits + 7) / 8);
        this.encKey = new SecretKeySpec(encKey, 0, keyLength, "RC2");
        this.macKey = new SecretKeySpec(macKey, "HmacSHA1");
        this.iv = iv;
        this.keyBits = keyBits;
    }

    public byte[] encrypt(byte[] clear)
    {
        checkInit();
        byte[] useIv = iv;
        if (useIv == null)
        {
            useIv = new byte[IV_LENGTH];
            RandomSource.nextBytes(useIv);
        }
        try
        {
            Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding", "SunJCE");
            cipher.init(Cipher.ENCRYPT_MODE, encKey, new RC2ParameterSpec(keyBits, useIv));
            byte[] enc = cipher.doFinal(clear);
            byte[] token = new byte[IV_LENGTH + enc.length + MAC_LENGTH];
            System.arraycopy(useIv, 0, token, 0, IV_LENGTH);
            System.arraycopy(enc, 0, token, IV_LENGTH, enc.length);
            byte[] mac = mac(token, IV_LENGTH + enc.length);
            System.arraycopy(mac, 0, token, IV_LENGTH + enc.length, MAC_LENGTH);
            return Base64.getEncoder().encode(token);
        }
        catch (GeneralSecurityException e)
        {
            throw new SmCryptoProviderException(e);
        }
    }

    /**
     * @throws SmCryptoProviderException when the MAC does not match or the input is not a token
     */
    public byte[] decrypt(byte[] encrypted)
    {
        checkInit();
        byte[] token;
        try
        {
            token = Base64.getDecoder().decode(encrypted);
        }
        catch (Exception e)
        {
            throw new SmCryptoProviderException(e);
        }
        int encLength = token.length - IV_LENGTH - MAC_LENGTH;
        if (encLength <= 0)
        {
            throw new SmCryptoProviderException("Token too short");
        }
        byte[] mac = mac(token, IV_LENGTH + encLength);
        byte[] given = new byte[MAC_LENGTH];
        System.arraycopy(token, IV_LENGTH + encLength, given, 0, MAC_LENGTH);
        if (!MessageDigest.isEqual(mac, given))
        {
            throw new SmCryptoProviderException("MAC mismatch");
        }
        try
        {
            byte[] tokenIv = new byte[IV_LENGTH];
            System.arraycopy(token, 0, tokenIv, 0, IV_LENGTH);
            Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding", "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE, encKey, new RC2ParameterSpec(keyBits, tokenIv));
            return cipher.doFinal(token, IV_LENGTH, encLength);
        }
        catch (GeneralSecurityException e)
        {
            throw new SmCryptoProviderException(e);
        }
    }

    private byte[] mac(byte[] buf, int len)
    {
        try
        {
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(macKey);
            hmac.update(buf, 0, len);
            return hmac.doFinal();
        }
        catch (GeneralSecurityException e)
        {
            throw new SmCryptoProviderException(e);
        }
    }

    private void checkInit()
    {
        if (encKey == null)
        {
            throw new SmCryptoProviderException("Not initialized");
        }
    }
}
