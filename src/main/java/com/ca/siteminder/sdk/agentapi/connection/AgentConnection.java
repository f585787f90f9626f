package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.AgentApiUtil;
import com.ca.siteminder.sdk.agentapi.AgentLogger;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.tli.NioTransport;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A connection of an agent to its policy servers. Requests go to the authentication port of the
 * active server; when it fails the next server, in cluster order, takes over. Each new socket
 * starts with the hello handshake, which proves the agent holds the shared secret.
 */
public class AgentConnection
{
    private static final String LOG_TAG = "AgentConnection";

    private ConnectionSettings settings;

    /**
     * Every server of every cluster, in order.
     */
    private List servers = new ArrayList();

    /**
     * Index in servers of the active server.
     */
    private int active = 0;

    /**
     * The socket to the active server's authentication port; null while none is open.
     */
    private NioTransport transport;

    private int protocolVersion;
    private int maxTunnelSize;

    /**
     * Milliseconds.
     */
    private long connectionTimestamp;

    private Timer timer;
    private volatile boolean closed = false;

    private AgentConnection(ConnectionSettings settings)
    {
        this.settings = settings;
        List clusters = settings.getClusters();
        for (int i = 0; i < clusters.size(); i++)
            servers.addAll((List) clusters.get(i));
    }

    /**
     * Connects to the first server that is reachable and accepts the hello.
     * @throws ConnectionException No server was reachable or every server refused the agent.
     */
    public static AgentConnection createFromSettings(ConnectionSettings settings)
        throws ConnectionException
    {
        AgentConnection connection = new AgentConnection(settings);
        StringBuffer tried = new StringBuffer();
        if (!connection.open(0, tried))
            throw new ConnectionException(-3, "Cannot connect to a policy server: "
                                          + (tried.length() == 0 ? "none configured" : tried));
        return connection;
    }

    /**
     * Reads a host or agent configuration file and connects with its settings.
     */
    public static AgentConnection createFromFile(String hostOrAgentFile)
        throws ConnectionException
    {
        Map config = AgentApiUtil.loadConfigFile(hostOrAgentFile, null);
        return createFromSettings(AgentApiUtil.createConnectionSettings(config, null));
    }

    /**
     * Tries the servers from index first on, wrapping round, until one accepts the hello.
     * @param tried Collects "host:port (reason)" of each server that failed.
     */
    private boolean open(int first, StringBuffer tried)
    {
        for (int i = 0; i < servers.size(); i++)
        {
            int index = (first + i) % servers.size();
            ServerEntry server = (ServerEntry) servers.get(index);
            String failure = null;
            NioTransport t = null;
            try
            {
                t = hello(server.getName(), server.getAuthenticationPort());
            }
            catch (Exception e)
            {
                failure = (e.getMessage() != null) ? e.getMessage() : e.toString();
            }
            if (t != null)
            {
                transport = t;
                active = index;
                return true;
            }
            if (tried.length() > 0)
                tried.append(", ");
            tried.append(server.getName() + ":" + server.getAuthenticationPort()
                         + " (" + failure + ")");
        }
        return false;
    }

    /**
     * Opens a socket to host:port and sends the hello.
     * @return the connected transport.
     * @throws IOException Not reachable, no reply, or the hello was refused.
     */
    private NioTransport hello(String host, int port)
        throws IOException
    {
        InetSocketAddress address = new InetSocketAddress(host, port);
        NioTransport t = NioTransport.forAddress(address);
        boolean ok = false;
        try
        {
            if (!t.connect(address))
                throw new IOException("not reachable");
            t.enableTcpNoDelay();

            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            String nonce = hex(random);

            TliPacket request = new TliPacket();
            request.setMessageType(20);
            request.addString(200, settings.getAgentName());
            request.addString(177, settings.getHostName());
            request.addString(230, nonce);
            request.addString(231, proof(nonce));
            request.write(t);

            TliPacket reply = TliPacket.read(t, getTimeoutMillis());
            if (reply == null)
                throw new IOException("no reply to hello");
            if (reply.getMessageType() != 2)
                throw new IOException("hello refused: " + reply.getString(158));

            if (AgentLogger.isLoggingEnabled())
                AgentLogger.log(4, LOG_TAG, "hello", "Connected to " + reply.getString(217)
                                + " at " + host + ":" + port);
            protocolVersion = (int) number(reply.getString(232));
            maxTunnelSize = (int) number(reply.getString(233));
            connectionTimestamp = number(reply.getString(199)) * 1000L;
            ok = true;
            return t;
        }
        finally
        {
            if (!ok)
            {
                try { t.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Hex HMAC-SHA256 of the nonce, keyed by the shared secret; null when there is no secret.
     */
    private String proof(String nonce)
        throws IOException
    {
        String secret = settings.getSharedSecret();
        if (secret == null || secret.length() == 0)
            return null;
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            return hex(mac.doFinal(nonce.getBytes("UTF-8")));
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new IOException(e.toString());
        }
    }

    private static String hex(byte[] bytes)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
            text.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        return text.toString();
    }

    private static long number(String text)
    {
        try
        {
            return Long.parseLong(text.trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private long getTimeoutMillis()
    {
        return settings.getRequestTimeout() * 1000L;
    }

    private void dropTransport()
    {
        if (transport != null)
        {
            try { transport.close(); } catch (IOException e) { }
            transport = null;
        }
    }

    /**
     * Sends a request to the active server and waits for its reply, failing over to the next
     * servers when the active one cannot be used.
     * @param status Out: 0 answered, -1 no server answered, -2 timeout, -3 connection closed.
     * @return the reply TliPacket, or null when status is not 0.
     */
    public synchronized Object sendRequest(TliPacket request, int[] status)
    {
        if (closed)
        {
            status[0] = -3;
            return null;
        }
        long timeout = getTimeoutMillis();
        int next = active;
        for (int attempt = 0; attempt <= servers.size(); attempt++)
        {
            if (transport == null && !open(next, new StringBuffer()))
                break;
            long start = System.currentTimeMillis();
            try
            {
                request.write(transport);
                TliPacket reply = TliPacket.read(transport, timeout);
                if (reply != null)
                {
                    status[0] = 0;
                    return reply;
                }
                if (timeout > 0 && System.currentTimeMillis() - start >= timeout)
                {
                    // a late reply must not answer the next request: the next one reconnects
                    dropTransport();
                    status[0] = -2;
                    return null;
                }
            }
            catch (IOException e)
            {
                if (AgentLogger.isLoggingEnabled())
                    AgentLogger.log(2, LOG_TAG, "sendRequest", e.toString());
            }
            if (AgentLogger.isLoggingEnabled())
                AgentLogger.log(2, LOG_TAG, "sendRequest", "Server "
                                + ((ServerEntry) servers.get(active)).getName() + " failed");
            dropTransport();
            next = active + 1;
        }
        status[0] = -1;
        return null;
    }

    /**
     * Sends a raw body as one frame to a port of the active server and returns the reply body.
     * @param serverNumber 0 authorization, 1 authentication, 2 accounting port.
     * @param status Out: 0 answered, -1 failure, -2 timeout, -3 connection closed.
     */
    public synchronized byte[] transact(int serverNumber, byte[] requestBody, int[] status)
    {
        if (closed)
        {
            status[0] = -3;
            return null;
        }
        if (transport == null && !open(active, new StringBuffer()))
        {
            status[0] = -1;
            return null;
        }
        ServerEntry server = (ServerEntry) servers.get(active);
        int port;
        if (serverNumber == 0)
            port = server.getAuthorizationPort();
        else if (serverNumber == 1)
            port = server.getAuthenticationPort();
        else if (serverNumber == 2)
            port = server.getAccountingPort();
        else
        {
            status[0] = -1;
            return null;
        }

        boolean own = (port != server.getAuthenticationPort());
        NioTransport t = own ? null : transport;
        long timeout = getTimeoutMillis();
        long start = System.currentTimeMillis();
        try
        {
            if (own)
                t = hello(server.getName(), port);
            TliPacket.writeFrame(t, requestBody);
            byte[] reply = TliPacket.readFrame(t, timeout);
            if (reply != null)
            {
                status[0] = 0;
                return reply;
            }
            status[0] = (timeout > 0 && System.currentTimeMillis() - start >= timeout) ? -2 : -1;
        }
        catch (IOException e)
        {
            if (AgentLogger.isLoggingEnabled())
                AgentLogger.log(2, LOG_TAG, "transact", e.toString());
            status[0] = -1;
        }
        finally
        {
            if (own && t != null)
            {
                try { t.close(); } catch (IOException e) { }
            }
        }
        // the main socket is out of step after a failure or a timeout
        if (!own)
            dropTransport();
        return null;
    }

    /**
     * @return the context's agent name when it has one, else the connection's.
     */
    public String getAgentName(RequestContext context)
    {
        if (context != null && context.getAgentName() != null)
            return context.getAgentName();
        return settings.getAgentName();
    }

    public String getDeviceName()
    {
        return settings.getAgentName();
    }

    /**
     * @return the host name of the settings, else the local host's name.
     */
    public String getHostname()
    {
        if (settings.getHostName() != null)
            return settings.getHostName();
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public ServerEntry getActiveServer()
    {
        return (ServerEntry) servers.get(active);
    }

    public int getProtocolVersion()
    {
        return protocolVersion;
    }

    public int getMaxTunnelSize()
    {
        return maxTunnelSize;
    }

    /**
     * @return milliseconds.
     */
    public long getConnectionTimestamp()
    {
        return connectionTimestamp;
    }

    public void setConnectionTimestamp(long connectionTimestamp)
    {
        this.connectionTimestamp = connectionTimestamp;
    }

    /**
     * The daemon timer of the management tasks; cancelled by close().
     */
    public synchronized Timer getTimer()
    {
        if (timer == null)
            timer = new Timer("AgentConnection timer", true);
        return timer;
    }

    public boolean isClosed()
    {
        return closed;
    }

    public synchronized void close()
    {
        closed = true;
        if (timer != null)
            timer.cancel();
        dropTransport();
    }
}
