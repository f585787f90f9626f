package talbevel.siteminder.javaagent;

/**
 * The realm protecting a resource, filled in by isProtected.
 */
public class RealmDef
{
    public String name;
    public String oid;
    /**
     * The credentials the realm requires (AgentAPI.CRED_*).
     */
    public int credentials;
    public String formLocation;

    public RealmDef()
    {
    }
}
