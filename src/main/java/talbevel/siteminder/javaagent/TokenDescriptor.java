package talbevel.siteminder.javaagent;

/**
 * What decodeSSOToken found out about a token: its version and whether it is a third-party token.
 */
public class TokenDescriptor
{
    public int ver;
    public boolean bThirdParty;

    public TokenDescriptor()
    {
    }
}
