package talbevel.siteminder.javaagent;

/**
 * The reason code of an authentication, in and out of verifyCredentials.
 */
public class AuthReasonDef
{
    public int reason;

    public AuthReasonDef()
    {
    }
}
