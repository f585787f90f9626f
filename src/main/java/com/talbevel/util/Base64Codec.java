package com.talbevel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.MimeUtility;

/**
 * Static Base64 helpers that never throw: every failure, and null input, comes back as null.
 */
public class Base64Codec
{
    public static final String UTF8_NAME = "UTF-8";

    public Base64Codec()
    {
    }


   /**
    * Decodes a Base 64 string
    * @param b64String the string to decode
    * @return the decoded string (null if failure)
    */
    public static String decodeBase64(String b64String) 
    {
	// A null argument gives null, the same as a decoding failure, so callers cannot tell the two
	// apart.
	if (null == b64String) { return null; }

	String decodedString = null;
        try {  
              decodedString = decodeBase64(b64String.getBytes(UTF8_NAME));
        }
        catch(Exception e) {
              return null;
	     }
	     return decodedString;
    }

	
   /**
    * Decodes a Base 64 bytes
    * @param b64Array the byte array to decode
    * @return the decoded string (null if failure)
    */
    public static String decodeBase64(byte[] b64Array) 
    {
	if (null == b64Array) { return null; }

	String decodedString = null;
        try {  
	     InputStream b64IS = new ByteArrayInputStream(b64Array);
	     InputStream decodedIS = MimeUtility.decode(b64IS, "base64");

	     byte[] decodedBytes = new byte[decodedIS.available()];
	     // available() is an estimate that may exceed the decoded length, so only the bytes read count
	     int decodedLength = decodedIS.read(decodedBytes, 0,
		decodedIS.available());
	     // Decoded bytes are read as UTF-8, so encodeBase64(String) round-trips; for example
	     // "aGk=" gives "hi".
	     decodedString = new String(decodedBytes, 0, Math.max(decodedLength, 0), UTF8_NAME);
        }
        catch(Exception e) {
              return null;
	     }
	     return decodedString;
    }

   /**
    * Encodes a string using Base64
    * @param str the string to encode
    * @return the base 64 encoded string (null if failure)
    */
    public static String encodeBase64(String str) 
    {
	if (null == str) { return null; }

	String encodedString = null;
        try {  
        	// Text is turned into UTF-8 bytes first, matching the charset decodeBase64 uses to
        	// rebuild the string.
        	encodedString = encodeBase64(str.getBytes(UTF8_NAME));
        }
        catch(Exception e) {
              return null;
	     }
	     return encodedString;
    }

	
   /**
    * Encodes a byte array using Base64
    * @param ba the array of bytes to encode
    * @return the base 64 encoded string (null if failure)
    */
    public static String encodeBase64(byte[] ba) 
    {
	if (null == ba) { return null; }

	String encodedString = null;
        try {  
        	ByteArrayOutputStream strOS = new ByteArrayOutputStream();
	    	OutputStream encodedOS = MimeUtility.encode(strOS, "base64");
		encodedOS.write(ba, 0, ba.length);
	    	encodedOS.flush();
		encodedString = strOS.toString(UTF8_NAME);
	}
    	catch(Exception e) {
		return null;
	}
	return encodedString;
    }
}
