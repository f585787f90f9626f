/*
 * Tests AgentAPI.getConfig on two paths: an agent file that points to a host file, and, with no
 * path, registry values read in a child JVM. Before each test a PolicyServer starts on a free
 * port. agentFile then writes the host and agent files into the temporary folder, putting that
 * port into the policyserver line. describe turns an InitDef into one string, so a single
 * assertion checks the agent name, the secret, the failover settings and every server definition.
 * The registry tests run main in a child JVM and compare its one output line, which holds the
 * return code followed by that description.
 */
package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.PolicyServer;

/**
 * AgentAPI.getConfig from an agent file (bootstrapped from the host configuration object on the
 * stand-in) and from the registry (the stubs/reg stand-in), then init.
 */
public class GetConfigTest
{
    /**
     * The rule gives each test a new directory and removes it afterwards, so each test's
     * SmHost.conf, agent.conf, registry.data and agent.id start afresh.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PolicyServer server;
    private String p;

    @Before
    public void start() throws Exception
    {
        // Port 0 makes the server bind a free port, and p keeps that port as text because every
        // generated configuration line is built from it.
        server = PolicyServer.start("stubs/policyserver.data", 0);
        p = String.valueOf(server.getPort());
    }

    @After
    public void stop()
    {
        // Closes the listening socket and every open connection, so no connection thread from one
        // test keeps serving into the next.
        server.stop();
    }

    private File write(String name, String[] lines) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        // Writes one line per array element and replaces any earlier file of the same name. The
        // File is returned so callers can take its path.
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }

    /** An agent file naming a host file whose host configuration object is hco. */
    private String agentFile(String hco) throws Exception
    {
        File host = write("SmHost.conf", new String[] { "hostname=\"host0\"", "hostconfigobject=\"" + hco + "\"",
                "policyserver=\"127.0.0.1," + p + "," + p + "," + p + "\"", "sharedsecret=\"host0secret\"" });
        // The agent file points to the host file by its full path. defaultagentname supplies the
        // agent1 that starts every expected description.
        return write("agent.conf", new String[] { "hostconfigfile=\"" + host.getPath() + "\"",
                "defaultagentname=\"agent1\"" }).getPath();
    }

    static String describe(InitDef initDef)
    {
        StringBuffer text = new StringBuffer(initDef.getAgentName() + "/" + initDef.getSharedSecret() + " failover="
                + initDef.getFailover() + " threshold=" + initDef.getFailoverThreshold());
        for (int i = 0; i < initDef.getServerDefs().size(); i++)
        {
            // Each element of the server list is cast to ServerDef before its fields are read.
            ServerDef s = (ServerDef) initDef.getServerDefs().get(i);
            text.append(" | " + s.serverIpAddress + "," + s.accountingPort + "," + s.authenticationPort + ","
                    + s.authorizationPort + " cluster " + s.clusterSeq + " sockets " + s.connectionMin + "-"
                    + s.connectionMax + "+" + s.connectionStep + " timeout " + s.timeout);
        }
        return text.toString();
    }

    @Test
    public void clustersOfTheHostConfigObjectFillTheInitDefAndInitConnects() throws Exception
    {
        AgentAPI api = new AgentAPI();
        InitDef initDef = new InitDef();
        // With a null agent name, the defaultagentname from the agent file becomes the agent name.
        assertEquals(AgentAPI.SUCCESS, api.getConfig(initDef, null, agentFile("hco2")));
        String ports = "," + p + "," + p + "," + p;
        // The localhost entries carry the test's port because PolicyServer.config replaces {port}
        // in the lines of a configuration record with its own port. The hco2 record yields three
        // servers across clusters 1 and 2, a threshold of 60 and a timeout of 30.
        assertEquals("agent1/host0secret failover=false threshold=60"
                + " | 127.0.0.1" + ports + " cluster 1 sockets 2-2+2 timeout 30"
                + " | localhost" + ports + " cluster 1 sockets 2-2+2 timeout 30"
                + " | localhost" + ports + " cluster 2 sockets 2-2+2 timeout 30", describe(initDef));
        // The config file recorded is the host file, not the agent file passed to getConfig.
        assertEquals(new File(folder.getRoot(), "SmHost.conf").getPath(), initDef.getConfigFile());
        assertEquals(AgentAPI.SUCCESS, api.init(initDef));
        assertEquals(AgentAPI.SUCCESS, api.unInit());
    }

    @Test
    public void policyServersOfTheHostConfigObjectAndTheLegacyManagementCalls() throws Exception
    {
        AgentAPI api = new AgentAPI();
        InitDef initDef = new InitDef();
        // With hco1 the result is a single server in cluster 1, with sockets 1 to 3 in steps of 1,
        // a timeout of 60 and a threshold of 0.
        assertEquals(AgentAPI.SUCCESS, api.getConfig(initDef, null, agentFile("hco1")));
        assertEquals("agent1/host0secret failover=false threshold=0 | 127.0.0.1," + p + "," + p + "," + p
                + " cluster 1 sockets 1-3+1 timeout 60", describe(initDef));
        assertEquals(AgentAPI.SUCCESS, api.init(initDef));
        try
        {
            AttributeList keys = new AttributeList();
            // Management command 1 gets the server's reply carrying its four key attributes, which
            // is why four attributes come back.
            assertEquals(AgentAPI.SUCCESS, api.doManagement(new ManagementContextDef(1, ""), keys));
            assertEquals(4, keys.getAttributeCount());
            // The server rejects any command other than 1 or 4, and that rejection is returned as
            // FAILURE.
            assertEquals(AgentAPI.FAILURE, api.doManagement(new ManagementContextDef(9, ""), new AttributeList()));
            AttributeList lines = new AttributeList();
            // The lines of the agentconfig record come back as attributes in their file order, so
            // index 2 is the third line.
            assertEquals(AgentAPI.SUCCESS, api.getAgentConfig("agent1conf", lines));
            assertEquals("agentname=agent1,localhost", new String(lines.getAttributeAt(2).value, "UTF-8"));
            assertEquals(AgentAPI.FAILURE, api.getAgentConfig("nosuch", new AttributeList()));
            AgentInstanceDef instance = new AgentInstanceDef();
            // setAgentInstanceInfo writes this file inside the temporary folder and fills
            // instance.guid, which the next assertion reads back.
            instance.agentIdFile = new File(folder.getRoot(), "agent.id").getPath();
            assertEquals(AgentAPI.SUCCESS, api.setAgentInstanceInfo(instance));
            assertEquals(Arrays.asList(new String[] { "", "GUID=\"" + instance.guid + "\"" }),
                    Files.readAllLines(new File(instance.agentIdFile).toPath()));
        }
        finally
        {
            // unInit runs in finally so the connection is closed even when an assertion fails.
            api.unInit();
        }
    }

    @Test
    public void missingHostConfigObjectLeavesNoServerToConnect() throws Exception
    {
        AgentAPI api = new AgentAPI();
        InitDef initDef = new InitDef();
        // The return code is ignored here. The server rejects the unknown host configuration
        // object, and the test only requires that no server definitions are left.
        api.getConfig(initDef, null, agentFile("nosuch"));
        assertTrue(initDef.getServerDefs().isEmpty());
        assertEquals(AgentAPI.NOCONNECTION, api.init(initDef));
    }

    /**
     * The JVM finds `reg` on the PATH it started with, so the registry branch runs in a child JVM
     * with stubs/ first on its PATH (see main).
     */
    @Test
    public void registryBranchReadsTheRegistryValues() throws Exception
    {
        // Expected from the registry values below: enablefailover no gives failover=false, the
        // server list keeps its literal ports 1, 2 and 3, and min/max/step 1, 4 and 2 give sockets
        // 1-4+2.
        String rest = " agent2/regsecret failover=false threshold=0 | 127.0.0.1,1,2,3 cluster 1 sockets 1-4+2 timeout 45";
        assertEquals(AgentAPI.SUCCESS + rest, registryConfig("agent2", null));
        // a passed name must be the default name or one of its entries, and is the name taken
        assertEquals(AgentAPI.SUCCESS + rest, registryConfig("agent2", "agent2"));
        assertEquals(AgentAPI.SUCCESS + rest.replace("agent2", "agent3"), registryConfig("agent2,agent3", "agent3"));
        // A passed name that is not among the default names gives FAILURE, and the InitDef keeps a
        // null name and secret and no servers.
        assertEquals(AgentAPI.FAILURE + " null/null failover=false threshold=0", registryConfig("agent2", "agent3"));
    }

    private String registryConfig(String defaultName, String passedName) throws Exception
    {
        // The key ends in a bar, so each line becomes key|name|value.
        String key = "SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS|";
        String[] values = { "defaultagentname|" + defaultName, "enablefailover|no", "sharedsecret|regsecret",
                "policyserverlist|127.0.0.1,1,2,3", "requesttimeout|45", "minsocketsperport|1",
                "maxsocketsperport|4", "newsocketstep|2" };
        for (int i = 0; i < values.length; i++)
            values[i] = key + values[i];
        // The child runs this class's main with the same class path. A null name is sent as an
        // empty argument, because a process argument cannot be null.
        ProcessBuilder builder = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), GetConfigTest.class.getName(),
                passedName == null ? "" : passedName });
        // Putting stubs first on the child's PATH makes its reg command resolve there before any
        // system command.
        builder.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator
                + System.getenv("PATH"));
        builder.environment().put("REG_DATA", write("registry.data", values).getPath());
        // Merging stderr into stdout means a failure trace in the child appears in the compared
        // string rather than being lost.
        builder.redirectErrorStream(true);
        Process child = builder.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = child.getInputStream();
        // The whole output is read before waitFor, so the child cannot stall on a full pipe.
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        assertEquals(0, child.waitFor());
        // trim removes the line end that println adds.
        return out.toString("UTF-8").trim();
    }

    /** The child of the registry test: getConfig with no path, as on Windows, and the passed agent name. */
    public static void main(String[] args) throws Exception
    {
        // the JDK's process launcher reads os.name once, at its first use, and refuses Windows here
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 10");
        InitDef initDef = new InitDef();
        // The null path selects the registry branch, and args[0] is the passed agent name or
        // empty.
        int rc = new AgentAPI().getConfig(initDef, args[0], null);
        System.out.println(rc + " " + describe(initDef));
    }
}
