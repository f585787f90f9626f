/*
 * Tests that AgentApiImpl connects to a stub policy server using a host file written by SmRegHost,
 * refuses a wrong secret or an unknown host with a ConnectionException naming the server port, and
 * moves on from a server that is not listening to the next server in the same cluster. Each test
 * starts its own stub, whose port is read back with getPort.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.talbevel.util.Fips140Mode;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.PolicyServer;

public class AgentApiConnectTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private PolicyServer server;
    private AgentApiImpl api = new AgentApiImpl();

    @Before
    public void setUp() throws Exception
    {
        server = PolicyServer.start("stubs/policyserver.data", 0);
    }

    @After
    public void tearDown()
    {
        api.close();
        server.stop();
        // FIPS mode is process-wide state in Fips140Mode, so it is reset to 0 to keep one test
        // from leaking into the next.
        Fips140Mode.getFips140ModeObject().setMode(0);
    }

    private String hostFile(String host, String secret) throws Exception
    {
        String path = new File(dir.getRoot(), "SmHost.conf").getPath();
        new SmRegHost("127.0.0.1:" + server.getPort(), path, host, "hco1", secret).registerFile();
        return path;
    }

    /**
     * Passes only if initialize throws ConnectionException with the stub's port in its message and
     * the API is left unconnected.
     */
    private void refused(String host, String secret) throws Exception
    {
        try
        {
            api.initialize(hostFile(host, secret));
            fail("connected as " + host + " with " + secret);
        }
        catch (ConnectionException e)
        {
            assertTrue(e.getMessage(), e.getMessage().indexOf(String.valueOf(server.getPort())) >= 0);
        }
        assertFalse(api.isConnected());
    }

    @Test
    public void hostFileConnectsAndCloses() throws Exception
    {
        api.initialize(hostFile("host0", "host0secret"));
        assertTrue(api.isConnected());
        assertEquals("127.0.0.1", api.getServerName());
        api.close();
        assertFalse(api.isConnected());
    }

    @Test
    public void wrongSecretIsRefused() throws Exception
    {
        refused("host0", "wrong");
    }

    @Test
    public void unknownHostIsRefused() throws Exception
    {
        refused("nohost", "host0secret");
    }

    @Test
    public void secondServerServesWhenFirstIsNotListening() throws Exception
    {
        // Opening and closing a server socket on port 0 yields a port that nothing listens on, so
        // the first server entry cannot be reached.
        ServerSocket socket = new ServerSocket(0);
        int closed = socket.getLocalPort();
        socket.close();
        int port = server.getPort();
        List servers = new ArrayList();
        servers.add("127.0.0.1," + closed + "," + closed + "," + closed);
        servers.add("localhost," + port + "," + port + "," + port);
        List clusters = new ArrayList();
        clusters.add(servers);
        // One cluster holding two servers, each given as an address and three ports; the first is
        // unreachable, so getServerName returning localhost shows that the second one served.
        api.initialize(new ConnectionSettings(clusters, null, "agent1", "agent1secret", 1, 1, 1, 5,
                                              true, 0, null));
        assertTrue(api.isConnected());
        assertEquals("localhost", api.getServerName());
    }
}
