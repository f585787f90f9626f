/*
 * Checks three helpers. CryptoEngine and FipsCipher must decrypt what they encrypt under the same
 * key, and must throw SmCryptoProviderException for a different key, a changed byte or unusable
 * input. Base64Codec must round-trip text, including non-ASCII characters and whitespace, and must
 * return null for null. Keys come from serverKey, so seeds 1 and 2 give two distinct keys.
 */
package com.talbevel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.ca.siteminder.sdk.agentapi.crypto.CryptoEngine;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;

public class CryptoTest
{
    /**
     * The non-ASCII character makes the UTF-8 conversion matter in both directions.
     */
    private static final String TEXT = "rms=1a2b&VER=401&NAME=user \u00e9";

    /**
     * Returns 16 bytes counting up from the seed: seed 1 gives 1 through 16, and seed 2 gives 2
     * through 17.
     */
    private static byte[] serverKey(int seed)
    {
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++)
        {
            key[i] = (byte) (seed + i);
        }
        return key;
    }

    private static CryptoEngine engine(byte[] key)
    {
        // Each call builds a fresh engine with the same key for both key arguments, so the
        // encrypting and decrypting engines share nothing but the key.
        CryptoEngine engine = CryptoEngine.getInstance("RC2/HmacSHA1", null, true);
        engine.init(key, key, null, 128, true);
        return engine;
    }

    private static byte[] change(byte[] token)
    {
        byte[] copy = (byte[]) token.clone();
        // Switches the middle byte of a copy between 'A' and 'B'; for a 10-byte token, index 5
        // changes. The original stays intact for later checks.
        int at = copy.length / 2;
        copy[at] = (byte) (copy[at] == 'A' ? 'B' : 'A');
        return copy;
    }

    /**
     * Passes only when run throws SmCryptoProviderException. Any other exception propagates and
     * fails the test.
     */
    private static void assertRefused(Runnable decrypt)
    {
        try
        {
            decrypt.run();
            fail("token accepted");
        }
        catch (SmCryptoProviderException e)
        {
        }
    }

    @Test
    public void cryptoEngineRoundTripAndRefusals() throws Exception
    {
        final byte[] token = engine(serverKey(1)).encrypt(TEXT.getBytes("UTF-8"));
        assertEquals(TEXT, new String(engine(serverKey(1)).decrypt(token), "UTF-8"));

        assertRefused(new Runnable() { public void run() { engine(serverKey(2)).decrypt(token); } });
        assertRefused(new Runnable() { public void run() { engine(serverKey(1)).decrypt(change(token)); } });
        // Four bytes of input are refused, as is an unsupported algorithm name, which is refused
        // already at getInstance.
        assertRefused(new Runnable() { public void run() { engine(serverKey(1)).decrypt("AAAA".getBytes()); } });
        assertRefused(new Runnable() { public void run() { CryptoEngine.getInstance("DES", null, true); } });
    }

    @Test
    public void fipsCipherRoundTripAndRefusals() throws Exception
    {
        byte[] raw = serverKey(1);
        // transform turns the 16 raw bytes into a 32-byte key, as the next line requires.
        final byte[] key = CryptoUtil.transform(CryptoUtil.Algorithm.MODE, 48, raw, raw.length, null, 0, null, 0, null, 0);
        assertEquals(32, key.length);
        byte[] clear = TEXT.getBytes("UTF-8");
        final byte[] token = new FipsCipher(key).encrypt(clear, 0, clear.length);
        assertEquals(TEXT, new String(new FipsCipher(key).decrypt(token, 0, token.length), "UTF-8"));

        raw = serverKey(2);
        final byte[] other = CryptoUtil.transform(CryptoUtil.Algorithm.MODE, 48, raw, raw.length, null, 0, null, 0, null, 0);
        assertRefused(new Runnable() { public void run() { new FipsCipher(other).decrypt(token, 0, token.length); } });
        assertRefused(new Runnable() { public void run() { new FipsCipher(key).decrypt(change(token), 0, token.length); } });
        // A FipsCipher built with a null key must throw on encrypt as well.
        assertRefused(new Runnable() { public void run() { new FipsCipher(null).encrypt(token, 0, token.length); } });
    }

    @Test
    public void base64CodecRoundTrip()
    {
        String text = "Line one\u00e9, and a longer second part that goes past one 76-character Base64 line";
        assertEquals(text, Base64Codec.decodeBase64(Base64Codec.encodeBase64(text)));
        assertEquals("hi", Base64Codec.decodeBase64("aGk="));
        // The leading space, the tab and the newline must all survive the round trip.
        assertEquals(" hi\t\n", Base64Codec.decodeBase64(Base64Codec.encodeBase64(" hi\t\n")));
        assertNull(Base64Codec.encodeBase64((String) null));
        assertNull(Base64Codec.decodeBase64((String) null));
    }
}
