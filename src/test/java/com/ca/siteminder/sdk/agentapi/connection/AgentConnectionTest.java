/*
 * Exercises AgentConnection against Listener threads, each a one-connection-at-a-time policy
 * server on a loopback port. A hello of type 20 is accepted only when the HMAC-SHA256 of its 230
 * value under "secret" equals its 231 value; any other request is echoed as type 2 with its
 * attributes copied. Tests build ConnectionSettings either from one address or from one cluster of
 * "host,port,port,port" entries. They then check the values learned from the hello, request round
 * trips, skipping of unreachable servers, failover after the active server dies, the closed state,
 * refused hellos and the Windows IPv6 transport. tearDown closes the connection first and then
 * halts every listener made through listen.
 */
package com.ca.siteminder.sdk.agentapi.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.tli.Ipv6WinTransport;
import com.ca.siteminder.sdk.agentapi.tli.NioTransport;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class AgentConnectionTest
{
    /**
     * Every listener created through listen is kept here so that tearDown can halt it.
     */
    private List listeners = new ArrayList();
    private AgentConnection connection;

    /**
     * A one-thread policy server: answers a hello with 2 when its proof matches the secret
     * "secret" (else 3) and echoes every other request with type 2.
     */
    private static class Listener extends Thread
    {
        ServerSocket server;
        /**
         * Volatile because it is written by the listener thread and closed from the test thread in
         * halt.
         */
        volatile Socket client;
        /**
         * Counts non-hello requests only; the test thread reads it to see which server was used.
         */
        volatile int requests;

        Listener(InetAddress bind) throws IOException
        {
            server = new ServerSocket(0, 5, bind);
            setDaemon(true);
            start();
        }

        public void run()
        {
            try
            {
                while (true)
                {
                    // One client at a time. When its stream fails or ends, the socket is closed
                    // and the loop accepts the next client, which is how a reconnecting agent gets
                    // served again.
                    client = server.accept();
                    try
                    {
                        DataInputStream in = new DataInputStream(client.getInputStream());
                        DataOutputStream out = new DataOutputStream(client.getOutputStream());
                        while (true)
                        {
                            byte[] body = new byte[in.readInt()];
                            in.readFully(body);
                            byte[] reply = answer(TliPacket.fromBytes(body)).toBytes();
                            out.writeInt(reply.length);
                            out.write(reply);
                            out.flush();
                        }
                    }
                    catch (IOException e)
                    {
                        client.close();
                    }
                }
            }
            catch (IOException e)
            {
                // stopped
            }
        }

        TliPacket answer(TliPacket request) throws IOException
        {
            TliPacket reply = new TliPacket();
            reply.setMessageType(2);
            if (request.getMessageType() == 20)
            {
                // A mismatched proof gets type 3 with the text in 158, which later shows up in the
                // ConnectionException message.
                if (!hmac(request.getString(230)).equals(request.getString(231)))
                {
                    reply.setMessageType(3);
                    reply.addString(158, "agent refused");
                    return reply;
                }
                reply.addString(217, "listener");
                // The tests show 233 "4096" becoming getMaxTunnelSize 4096, and 199 "1234"
                // becoming the connection timestamp 1234000, i.e. multiplied by 1000.
                reply.addString(232, "3");
                reply.addString(233, "4096");
                reply.addString(199, "1234");
                return reply;
            }
            requests++;
            // Copying every attribute is what lets the tests read their own 201 path back from the
            // reply.
            for (Iterator it = request.getAttributes().iterator(); it.hasNext();)
                reply.addAttribute((ResponseAttribute) it.next());
            return reply;
        }

        /**
         * Closing the server socket ends the accept loop. Closing the current client makes the
         * connection's next request fail there.
         */
        void halt() throws IOException
        {
            server.close();
            if (client != null)
                client.close();
        }
    }

    private static String hmac(String nonce) throws IOException
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec("secret".getBytes("UTF-8"), "HmacSHA256"));
            byte[] sum = mac.doFinal(nonce.getBytes("UTF-8"));
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < sum.length; i++)
                text.append(Integer.toHexString((sum[i] & 0xff) | 0x100).substring(1));
            return text.toString();
        }
        catch (Exception e)
        {
            // Wrapped as an IOException so answer can declare it; inside run that closes the
            // client connection.
            throw new IOException(e.toString());
        }
    }

    private Listener listen(String bind) throws IOException
    {
        Listener listener = new Listener(InetAddress.getByName(bind));
        listeners.add(listener);
        return listener;
    }

    private static String at(int port)
    {
        return "127.0.0.1," + port + "," + port + "," + port;
    }

    /**
     * Binds an ephemeral port and releases it at once, so a connect to that port is expected to be
     * refused.
     */
    private static int closedPort() throws IOException
    {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static ConnectionSettings settings(List servers, String address, String secret)
    {
        // With no server list the clusters stay null and the single address is used instead;
        // otherwise the list becomes the only cluster.
        List clusters = null;
        if (servers != null)
        {
            clusters = new ArrayList();
            clusters.add(servers);
        }
        return new ConnectionSettings(clusters, address, "agent1", secret, 1, 1, 1, 5, true, 0,
                                      null);
    }

    private static TliPacket request(String text)
    {
        TliPacket packet = new TliPacket();
        // Type 99 has no special meaning to Listener and is simply echoed.
        packet.setMessageType(99);
        packet.addString(201, text);
        return packet;
    }

    @After
    public void tearDown() throws IOException
    {
        // Null when createFromSettings threw, as in the refused-hello test.
        if (connection != null)
            connection.close();
        for (Iterator it = listeners.iterator(); it.hasNext();)
            ((Listener) it.next()).halt();
    }

    @Test
    public void requestIsAnsweredAfterHello() throws IOException
    {
        Listener listener = listen("127.0.0.1");
        connection = AgentConnection.createFromSettings(
            settings(null, "127.0.0.1:" + listener.server.getLocalPort(), "secret"));
        // 1234 from the hello, multiplied by 1000.
        assertEquals(1234000L, connection.getConnectionTimestamp());
        assertEquals(4096, connection.getMaxTunnelSize());

        int[] status = new int[1];
        // The one-element array receives the status, 0 for success.
        TliPacket reply = (TliPacket) connection.sendRequest(request("/page"), status);
        assertEquals(0, status[0]);
        assertEquals(2, reply.getMessageType());
        assertEquals("/page", reply.getString(201));
    }

    @Test
    public void unreachableServersAreSkippedAndFailedServerFailsOver() throws IOException
    {
        Listener first = listen("127.0.0.1");
        Listener second = listen("127.0.0.1");
        int firstPort = first.server.getLocalPort();
        // The closed port comes first and is skipped, so the first live listener becomes the
        // active server.
        connection = AgentConnection.createFromSettings(settings(Arrays.asList(new String[] {
            at(closedPort()), at(firstPort), at(second.server.getLocalPort())}), null, "secret"));
        assertEquals(firstPort, connection.getActiveServer().getAuthenticationPort());

        // After halting the active server, the next request is answered by the second listener,
        // which counts exactly one request, since hellos are not counted.
        first.halt();
        int[] status = new int[1];
        TliPacket reply = (TliPacket) connection.sendRequest(request("/after"), status);
        assertEquals(0, status[0]);
        assertEquals("/after", reply.getString(201));
        assertEquals(1, second.requests);
    }

    @Test
    public void closedConnectionAnswersMinusThreeWithoutSending() throws IOException
    {
        Listener listener = listen("127.0.0.1");
        connection = AgentConnection.createFromSettings(
            settings(Arrays.asList(new String[] {at(listener.server.getLocalPort())}), null,
                     "secret"));
        connection.close();
        assertTrue(connection.isClosed());

        int[] status = new int[1];
        // A closed connection returns null with status -3, and the listener's zero count proves
        // nothing was sent.
        assertNull(connection.sendRequest(request("/x"), status));
        assertEquals(-3, status[0]);
        assertEquals(0, listener.requests);
    }

    @Test
    public void refusedHelloThrowsNamingTheServer() throws IOException
    {
        Listener listener = listen("127.0.0.1");
        String port = String.valueOf(listener.server.getLocalPort());
        try
        {
            AgentConnection.createFromSettings(
                settings(Arrays.asList(new String[] {at(listener.server.getLocalPort())}), null,
                         "wrong"));
            fail("hello with a wrong secret accepted");
        }
        catch (ConnectionException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf("127.0.0.1:" + port) >= 0);
            assertTrue(e.getMessage(), e.getMessage().indexOf("agent refused") >= 0);
        }
    }

    @Test
    public void windowsIpv6GoesThroughPlainSocketTransport() throws IOException
    {
        Listener listener;
        try
        {
            listener = listen("::1");
        }
        catch (IOException e)
        {
            // assumeNoException marks the test as skipped when ::1 cannot be bound. The return is
            // still needed so the compiler sees listener as definitely assigned below.
            Assume.assumeNoException(e);
            return;
        }
        int port = listener.server.getLocalPort();
        String osName = System.getProperty("os.name");
        // os.name is JVM-wide, so it is restored in finally. Setting it here makes forAddress pick
        // Ipv6WinTransport, and the connection below then uses the bracketed "[::1]:port" form.
        System.setProperty("os.name", "Windows 10");
        try
        {
            NioTransport transport = NioTransport.forAddress(new InetSocketAddress("::1", port));
            transport.close();
            assertTrue(transport instanceof Ipv6WinTransport);
            connection = AgentConnection.createFromSettings(
                settings(null, "[::1]:" + port, "secret"));
            int[] status = new int[1];
            TliPacket reply = (TliPacket) connection.sendRequest(request("/v6"), status);
            assertEquals(0, status[0]);
            assertEquals("/v6", reply.getString(201));
        }
        finally
        {
            System.setProperty("os.name", osName);
        }
    }
}
