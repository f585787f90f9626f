package com.ca.siteminder.sdk.agentapi;

/**
 * One attribute of a request or reply packet: an id, flags, a subtype, an optional name and the
 * value bytes.
 */
public class ResponseAttribute
{
    private int id;
    private int flags;
    private int subtype;
    private String name;
    private byte[] value;

    public ResponseAttribute(int id, byte[] value)
    {
        this(id, 0, 0, null, value);
    }

    public ResponseAttribute(int id, int flags, int subtype, String name, byte[] value)
    {
        this.id = id;
        this.flags = flags;
        this.subtype = subtype;
        this.name = name;
        this.value = value;
    }

    public int getAttributeId()
    {
        return id;
    }

    public int getFlags()
    {
        return flags;
    }

    public int getSubtype()
    {
        return subtype;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getValue()
    {
        return value;
    }
}
