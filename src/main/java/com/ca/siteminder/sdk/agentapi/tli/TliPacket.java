package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.ResponseAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A request or reply of the policy server protocol: a message type and an ordered list of
 * attributes. On the wire it is one frame, a 4-byte length followed by the body; the body holds
 * the type, the attribute count and, per attribute, its id, flags, subtype, name and value (a
 * length of -1 stands for null).
 */
public class TliPacket
{
    private int messageType;
    private List attributes = new ArrayList();

    public TliPacket()
    {
    }

    public void setMessageType(int messageType)
    {
        this.messageType = messageType;
    }

    public int getMessageType()
    {
        return messageType;
    }

    public void addAttribute(int id, byte[] value)
    {
        attributes.add(new ResponseAttribute(id, value));
    }

    public void addAttribute(ResponseAttribute attribute)
    {
        attributes.add(attribute);
    }

    /**
     * Adds a UTF-8 text attribute; a null value adds nothing.
     */
    public void addString(int id, String value)
    {
        if (value != null)
            attributes.add(new ResponseAttribute(id, utf8(value)));
    }

    /**
     * Adds a text attribute that carries its name in the attribute's own name field.
     */
    public void addNamed(int id, String name, String value)
    {
        attributes.add(new ResponseAttribute(id, 0, 0, name, value == null ? null : utf8(value)));
    }

    /**
     * Returns the attributes in the order they were added or read.
     */
    public List getAttributes()
    {
        return attributes;
    }

    /**
     * Returns the value of the first attribute with this id as UTF-8 text, or null.
     */
    public String getString(int id)
    {
        for (Iterator it = attributes.iterator(); it.hasNext();)
        {
            ResponseAttribute attribute = (ResponseAttribute) it.next();
            if (attribute.getAttributeId() == id)
                return attribute.getValue() == null ? null : text(attribute.getValue());
        }
        return null;
    }

    public byte[] toBytes()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(messageType);
            out.writeInt(attributes.size());
            for (Iterator it = attributes.iterator(); it.hasNext();)
            {
                ResponseAttribute attribute = (ResponseAttribute) it.next();
                out.writeInt(attribute.getAttributeId());
                out.writeInt(attribute.getFlags());
                out.writeInt(attribute.getSubtype());
                writeBytes(out, attribute.getName() == null ? null : utf8(attribute.getName()));
                writeBytes(out, attribute.getValue());
            }
            out.flush();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            // a byte array stream does not fail
            throw new IllegalStateException(e.toString());
        }
    }

    public static TliPacket fromBytes(byte[] body) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        TliPacket packet = new TliPacket();
        packet.messageType = in.readInt();
        int count = in.readInt();
        if (count < 0)
            throw new IOException("Invalid attribute count " + count);
        for (int i = 0; i < count; i++)
        {
            int id = in.readInt();
            int flags = in.readInt();
            int subtype = in.readInt();
            byte[] name = readBytes(in);
            byte[] value = readBytes(in);
            packet.attributes.add(new ResponseAttribute(id, flags, subtype,
                    name == null ? null : text(name), value));
        }
        return packet;
    }

    /**
     * Writes this packet as one frame.
     */
    public void write(Transport transport) throws IOException
    {
        writeFrame(transport, toBytes());
    }

    /**
     * Reads one frame and returns its packet, or null when nothing complete arrived in time.
     */
    public static TliPacket read(Transport transport, long timeout) throws IOException
    {
        byte[] body = readFrame(transport, timeout);
        return body == null ? null : fromBytes(body);
    }

    public static void writeFrame(Transport transport, byte[] body) throws IOException
    {
        ByteBuffer buf = ByteBuffer.allocate(4 + body.length);
        buf.putInt(body.length);
        buf.put(body);
        buf.flip();
        while (buf.hasRemaining())
        {
            if (transport.write(buf) < 0)
                throw new IOException("Write failed");
        }
    }

    /**
     * Reads one frame body, or returns null when the length or the body does not arrive in time.
     */
    public static byte[] readFrame(Transport transport, long timeout) throws IOException
    {
        ByteBuffer length = ByteBuffer.allocate(4);
        if (!readFully(transport, length, timeout))
            return null;
        int size = length.getInt(0);
        if (size < 0)
            throw new IOException("Invalid frame length " + size);
        ByteBuffer body = ByteBuffer.allocate(size);
        if (size > 0 && !readFully(transport, body, timeout))
            return null;
        return body.array();
    }

    private static boolean readFully(Transport transport, ByteBuffer target, long timeout)
        throws IOException
    {
        long deadline = (timeout > 0) ? System.currentTimeMillis() + timeout : 0;
        ByteBuffer chunk = ByteBuffer.allocate(target.capacity());
        while (target.hasRemaining())
        {
            long left = 0;
            if (deadline > 0)
            {
                left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return false;
            }
            int n = transport.read(chunk, target.remaining(), left);
            if (n <= 0)
                return false;
            target.put(chunk);
        }
        return true;
    }

    private static void writeBytes(DataOutputStream out, byte[] value) throws IOException
    {
        if (value == null)
        {
            out.writeInt(-1);
            return;
        }
        out.writeInt(value.length);
        out.write(value);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException
    {
        int size = in.readInt();
        if (size < 0)
            return null;
        byte[] value = new byte[size];
        in.readFully(value);
        return value;
    }

    private static byte[] utf8(String value)
    {
        try
        {
            return value.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private static String text(byte[] value)
    {
        try
        {
            return new String(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }
}
