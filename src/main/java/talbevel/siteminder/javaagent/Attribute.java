package talbevel.siteminder.javaagent;

/**
 * One entry of an AttributeList. A named attribute carries its name in oid.
 */
public class Attribute
{
    public int id;
    public int ttl;
    public int flags;
    public String oid;
    public byte[] value;

    public Attribute(int id, int ttl, int flags, String oid, byte[] value)
    {
        this.id = id;
        this.ttl = ttl;
        this.flags = flags;
        this.oid = oid;
        this.value = value;
    }
}
