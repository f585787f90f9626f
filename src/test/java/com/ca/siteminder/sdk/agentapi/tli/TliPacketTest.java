/*
 * Sends one TliPacket over a real loopback socket between two NioTransport ends and reads it back.
 * The test checks that the message type, a plain string, a named attribute and an attribute with
 * flags and subtype but no name or value all keep their order and content. The server end wraps
 * the accepted channel after it is made non-blocking, so the final read with a 200 ms limit
 * returns null instead of waiting.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.siteminder.sdk.agentapi.ResponseAttribute;

import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.junit.Test;

public class TliPacketTest
{
    @Test
    public void packetSurvivesWriteAndReadOverLoopbackNioTransport() throws Exception
    {
        ServerSocketChannel listener = ServerSocketChannel.open();
        // Port 0 binds a free port, and the real port is read back to build the address the client
        // connects to.
        listener.socket().bind(new InetSocketAddress("127.0.0.1", 0));
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", listener.socket().getLocalPort());
        NioTransport client = NioTransport.forAddress(address);
        assertTrue(client.connect(address));
        SocketChannel accepted = listener.accept();
        // A channel registered with a Selector must be non-blocking, so this has to happen before
        // the NioTransport is built around it.
        accepted.configureBlocking(false);
        NioTransport server = new NioTransport(Selector.open(), accepted);

        TliPacket sent = new TliPacket();
        sent.setMessageType(12);
        sent.addString(143, "host");
        sent.addNamed(141, "var", "value");
        // Flags 1 and subtype 2 with a null name and value check that the empty fields come back
        // as null.
        sent.addAttribute(new ResponseAttribute(164, 1, 2, null, null));
        sent.write(client);

        // The read waits at most 5000 ms, and the attributes must come back in the order they were
        // added.
        TliPacket received = TliPacket.read(server, 5000);
        assertEquals(12, received.getMessageType());
        List attrs = received.getAttributes();
        assertEquals(3, attrs.size());
        assertEquals("host", received.getString(143));
        ResponseAttribute named = (ResponseAttribute) attrs.get(1);
        assertEquals("var", named.getName());
        assertEquals("value", new String(named.getValue(), "UTF-8"));
        ResponseAttribute empty = (ResponseAttribute) attrs.get(2);
        assertEquals(1, empty.getFlags());
        assertEquals(2, empty.getSubtype());
        assertNull(empty.getName());
        assertNull(empty.getValue());

        // nothing more arrives: the read times out instead of blocking
        assertNull(TliPacket.read(server, 200));
        client.close();
        server.close();
        listener.close();
    }
}
