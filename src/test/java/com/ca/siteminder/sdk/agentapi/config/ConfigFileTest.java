/*
 * Tests the configuration round trip. SmRegHost writes a host file, AgentApiUtil.loadConfigFile
 * reads a file into a map keyed by lower-case attribute names, and createConnectionSettings turns
 * that map into ConnectionSettings. Other cases cover an AES-encrypted shared secret under FIPS
 * mode, an agent file that points at a host file and overrides its entries, numbered clusters and
 * bad values. The global Fips140Mode object and the SHARED_SECRET value prefix are changed only
 * inside try/finally and restored, since they outlive the test.
 */
package com.ca.siteminder.sdk.agentapi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ca.siteminder.sdk.agentapi.AgentApiUtil;
import com.ca.siteminder.sdk.agentapi.SmRegHost;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.talbevel.util.Fips140Mode;

public class ConfigFileTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Files live in the per-test TemporaryFolder, which JUnit deletes after each test.
     */
    private String path(String name)
    {
        return new File(dir.getRoot(), name).getPath();
    }

    private static String read(String path) throws Exception
    {
        return new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void hostFileWrittenBySmRegHostReadsBack() throws Exception
    {
        String host = path("SmHost.conf");
        new SmRegHost("127.0.0.1:44442", host, "host1", "hco1", "s3cret \"x\"").registerFile();

        assertTrue(read(host).startsWith("#"));
        Map config = AgentApiUtil.loadConfigFile(host, null);
        assertEquals("host1", config.get("hostname"));
        assertEquals("hco1", config.get("hostconfigobject"));
        assertEquals(Arrays.asList(new String[] { "127.0.0.1,44441,44442,44443" }), config.get("policyserver"));
        // requesttimeout 60 is written although SmRegHost was not given it.
        assertEquals("60", config.get("requesttimeout"));
        assertEquals("s3cret \"x\"", config.get("sharedsecret"));
        assertEquals("COMPAT", config.get("fipsmode"));

        ConnectionSettings settings = AgentApiUtil.createConnectionSettings(config, null);
        assertEquals(1, settings.getClusters().size());
        assertEquals("host1", settings.getHostName());
        assertEquals(60, settings.getRequestTimeout());
        // fipsmode COMPAT maps to 1 here; MIGRATE maps to 2 in the next test.
        assertEquals(1, settings.getFipsMode());
        assertFalse(settings.isFailover());
    }

    @Test
    public void aesSecretIsEncryptedAndReadsBack() throws Exception
    {
        String host = path("SmHost.conf");
        // Mode 2 and the {AES} prefix are in force only for registerFile. Loading later, after
        // both are restored, must still decrypt the secret.
        Fips140Mode.getFips140ModeObject().setMode(2);
        SmConfigAttrDefinitions.SHARED_SECRET.setValuePrefix("{AES}");
        try
        {
            new SmRegHost("ps1:5000", host, "host1", "hco1", "s3cret").registerFile();
        }
        finally
        {
            SmConfigAttrDefinitions.SHARED_SECRET.setValuePrefix(null);
            Fips140Mode.getFips140ModeObject().setMode(0);
        }
        String text = read(host);
        assertTrue(text.contains("sharedsecret=\"{AES}"));
        assertFalse(text.contains("s3cret"));
        Map config = AgentApiUtil.loadConfigFile(host, null);
        assertEquals("s3cret", config.get("sharedsecret"));
        assertEquals("MIGRATE", config.get("fipsmode"));
        assertEquals(2, AgentApiUtil.createConnectionSettings(config, null).getFipsMode());

        // a changed encrypted secret is refused
        int at = text.indexOf("{AES}") + 10;
        // The index is 10 characters past the start of "{AES}", i.e. the fifth character after the
        // 5-character prefix. Choosing 'B' when that character is 'A', and 'A' otherwise,
        // guarantees the value really changes.
        char c = text.charAt(at) == 'A' ? 'B' : 'A';
        ConfigFile changed = ConfigFile.open(host, false);
        // Rewrites the value from "{AES}" up to its closing quote, with only that one character
        // replaced.
        changed.setAttribute(SmConfigAttrDefinitions.SHARED_SECRET,
                text.substring(text.indexOf("{AES}"), at) + c + text.substring(at + 1, text.indexOf('"', at)));
        changed.write();
        // Loading must throw ConfigException; the empty catch is the passing path.
        try
        {
            AgentApiUtil.loadConfigFile(host, null);
            fail("changed secret accepted");
        }
        catch (ConfigException e)
        {
        }
    }

    @Test
    public void agentFileMergesHostFile() throws Exception
    {
        String host = path("SmHost.conf");
        ConfigFile hostFile = ConfigFile.open(host, true);
        hostFile.setAttribute(SmConfigAttrDefinitions.HOST_NAME, "host1");
        List servers = new ArrayList();
        servers.add("ps1,44441,44442,44443");
        // Both the comma form and the host:port form are kept verbatim in the list, as the
        // equality check on policyserver shows.
        servers.add("ps2:44442");
        hostFile.setAttributeList(SmConfigAttrDefinitions.POLICY_SERVER, servers);
        // The time 1234567890 reads back as the text "1234567890" under sharedsecrettime.
        hostFile.setSharedSecret("s3cret", 1234567890L);
        hostFile.write();

        String agent = path("agent.conf");
        ConfigFile agentFile = ConfigFile.open(agent, true);
        agentFile.setHeader("agent file");
        agentFile.setAttribute(SmConfigAttrDefinitions.HOST_CONFIG_FILE, host);
        agentFile.setAttribute(SmConfigAttrDefinitions.DEFAULT_AGENT_NAME, "agent1");
        agentFile.setAttribute(SmConfigAttrDefinitions.HOST_NAME, "agenthost");
        agentFile.setAttribute(SmConfigAttrDefinitions.ENABLE_FAILOVER, "YES");
        agentFile.write();
        agentFile.close();

        // The agent file's own hostname "agenthost" wins over the host file's "host1". The secret,
        // its time and the servers come from the host file it names.
        Map config = AgentApiUtil.loadConfigFile(agent, "other");
        assertEquals("agent1", config.get("defaultagentname"));
        assertEquals("agenthost", config.get("hostname"));
        assertEquals("s3cret", config.get("sharedsecret"));
        assertEquals("1234567890", config.get("sharedsecrettime"));
        assertEquals(servers, config.get("policyserver"));

        ConnectionSettings settings = AgentApiUtil.createConnectionSettings(config, null);
        // The two policyserver entries give two clusters. With failover enabled and no threshold
        // key, the threshold is 100.
        assertEquals(2, settings.getClusters().size());
        assertTrue(settings.isFailover());
        assertEquals(100, settings.getFailoverThreshold());
        assertEquals("agent1", settings.getAgentName());
        assertEquals("s3cret", settings.getSharedSecret());
    }

    @Test
    public void clustersOrderedByNumberWithThreshold()
    {
        // Numbered cluster_N keys take over from policyserver and are ordered by number, so
        // cluster_1 comes first. Its two '&'-separated servers make that first cluster size 2.
        Map config = new HashMap();
        config.put("cluster_2", "c,1,2,3");
        config.put("cluster_1", "a,1,2,3&b,1,2,3");
        config.put("threshold", "50");
        config.put("policyserver", Arrays.asList(new String[] { "ignored,1,2,3" }));
        ConnectionSettings settings = AgentApiUtil.createConnectionSettings(config, null);
        assertEquals(2, settings.getClusters().size());
        assertEquals(2, ((List) settings.getClusters().get(0)).size());
        assertEquals(50, settings.getFailoverThreshold());

        // A non-numeric socket count makes createConnectionSettings throw ConfigException.
        config.put("maxsocketsperport", "many");
        try
        {
            AgentApiUtil.createConnectionSettings(config, null);
            fail("bad number accepted");
        }
        catch (ConfigException e)
        {
        }
    }

    @Test(expected = ConfigException.class)
    public void unknownValuePrefixRefused()
    {
        // Only known prefixes are accepted; "{DES}" is refused with ConfigException.
        SmConfigAttrDefinitions.SHARED_SECRET.setValuePrefix("{DES}");
    }
}
