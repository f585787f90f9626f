/*
 * Holds Attribute entries in the order they are added; addAttribute builds each entry from its
 * five parts and getAttributeAt reads them back by zero-based index.
 */
package talbevel.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of Attribute.
 */
public class AttributeList
{
    private List attributes = new ArrayList();

    public AttributeList()
    {
    }

    public void addAttribute(int id, int ttl, int flags, String oid, byte[] value)
    {
        attributes.add(new Attribute(id, ttl, flags, oid, value));
    }

    public int getAttributeCount()
    {
        return attributes.size();
    }

    public Attribute getAttributeAt(int index)
    {
        // An index outside 0 to getAttributeCount()-1 throws IndexOutOfBoundsException from the
        // list.
        return (Attribute) attributes.get(index);
    }

    public void removeAllAttributes()
    {
        attributes.clear();
    }
}
