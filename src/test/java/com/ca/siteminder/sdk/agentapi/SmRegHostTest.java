/*
 * Tests host registration with SmRegHost against a stub policy server. A registered host's file
 * names the server and lets AgentApiImpl connect. A second registration needs overwrite, which
 * keeps the old file as .bk. A wrong admin password writes no file. FIPS ONLY mode writes an {AES}
 * secret. registerFile writes a given secret even after the stub is stopped.
 */
package com.ca.siteminder.sdk.agentapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.talbevel.util.Fips140Mode;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.PolicyServer;

public class SmRegHostTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private PolicyServer server;
    private String address;
    private String file;

    @Before
    public void setUp() throws Exception
    {
        server = PolicyServer.start("stubs/policyserver.data", 0);
        address = "127.0.0.1:" + server.getPort();
        file = new File(dir.getRoot(), "SmHost.conf").getPath();
    }

    @After
    public void tearDown()
    {
        server.stop();
        Fips140Mode.getFips140ModeObject().setMode(0);
        // The secret prefix is shared state set by the FIPS test; clearing it keeps it from
        // carrying into other tests.
        SmConfigAttrDefinitions.SHARED_SECRET.setValuePrefix(null);
    }

    private void register(String password, boolean overwrite)
    {
        // Registers host1 with host config hco1 as user admin1; overwrite is the last argument.
        new SmRegHost(address, file, "host1", "hco1", "admin1", password, false, overwrite)
            .register();
    }

    private static String read(String path) throws Exception
    {
        return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private static void connects(String path)
    {
        AgentApiImpl api = new AgentApiImpl();
        api.initialize(path);
        assertTrue(api.isConnected());
        api.close();
    }

    private void fails(String password, boolean overwrite, String message)
    {
        try
        {
            register(password, overwrite);
            fail("registered with " + password);
        }
        catch (SmException e)
        {
            // The exact message text is compared, so any change in wording makes these tests fail.
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void registeredHostConnectsWithTheFileWritten() throws Exception
    {
        register("password", false);
        int port = server.getPort();
        // The policyserver entry must list the stub's address with its port repeated for all three
        // ports.
        assertTrue(read(file), read(file).indexOf(
            "policyserver=\"127.0.0.1," + port + "," + port + "," + port + "\"") >= 0);
        connects(file);
    }

    @Test
    public void sameHostAgainNeedsOverwriteAndKeepsTheOldFile() throws Exception
    {
        register("password", false);
        String first = read(file);
        fails("password", false, "The host could not be registered.");
        // A refused registration leaves the first file unchanged byte for byte.
        assertEquals(first, read(file));

        register("password", true);
        // With overwrite, the previous file's content is kept in a file named with .bk appended.
        assertEquals(first, read(file + ".bk"));
        connects(file);
    }

    @Test
    public void wrongPasswordFails()
    {
        fails("wrong", false, "The administrator login failed.");
        assertTrue(!new File(file).exists());
    }

    @Test
    public void fipsOnlyWritesAnAesSecretThatConnects() throws Exception
    {
        Fips140Mode.getFips140ModeObject().setMode(3);
        SmConfigAttrDefinitions.SHARED_SECRET.setValuePrefix("{AES}");
        register("password", false);
        String text = read(file);
        assertTrue(text, text.indexOf("fipsmode=\"ONLY\"") >= 0);
        assertTrue(text, text.indexOf("sharedsecret=\"{AES}") >= 0);
        connects(file);
    }

    @Test
    public void givenSecretIsWrittenWithoutAServer() throws Exception
    {
        server.stop();
        new SmRegHost(address, file, "host0", "hco1", "host0secret").registerFile();
        Map config = AgentApiUtil.loadConfigFile(file, null);
        assertEquals("host0", config.get("hostname"));
        assertEquals("host0secret", config.get("sharedsecret"));
    }
}
