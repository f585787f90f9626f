/*
 * Runs management operations through AgentApiImpl against PolicyServer from the stub package,
 * restarted on a free port from stubs/policyserver.data before each test. The tests cover the
 * key-update command, agent-instance registration with its id file, fetching attributes for a
 * logged-in user, and reading host and agent configuration objects. values and lines flatten the
 * ResponseAttribute list of an AgentInstanceResult so that whole results compare with one
 * assertEquals.
 */
package com.ca.siteminder.sdk.agentapi.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.siteminder.sdk.agentapi.AgentApiImpl;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthorizationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceTarget;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.PolicyServer;

/**
 * Management through AgentApiImpl against the policy server stand-in.
 */
public class ManagementTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private PolicyServer server;
  /**
   * JUnit makes a new test instance per test, so each test gets its own API object, connected in
   * start.
   */
  private AgentApiImpl api = new AgentApiImpl();

  @Before
  public void start() throws Exception
  {
    server = PolicyServer.start("stubs/policyserver.data", 0);
    api.initialize(new ConnectionSettings(null, "127.0.0.1:" + server.getPort(), "agent1",
        "agent1secret", 1, 2, 1, 10, false, 0, null));
  }

  @After
  public void stop()
  {
    api.close();
    server.stop();
  }

  /** attribute id -> value text ("name=value" when named), in id order */
  private static Map values(AgentInstanceResult result) throws Exception
  {
    // A TreeMap keeps the keys sorted, which makes the id order assertable as a list.
    Map map = new TreeMap();
    for (Iterator it = result.getAttributes().iterator(); it.hasNext();)
    {
      ResponseAttribute a = (ResponseAttribute) it.next();
      // Ids of 190 and above are kept as Arrays.toString of the raw bytes, e.g. "[1, 2]"; all
      // other values are decoded as UTF-8 text.
      String value = (a.getAttributeId() >= 190) ? Arrays.toString(a.getValue()) : new String(a.getValue(), "UTF-8");
      // Named attributes are keyed by their name, unnamed ones by their Integer id.
      map.put(a.getName() == null ? new Integer(a.getAttributeId()) : (Object) a.getName(), value);
    }
    return map;
  }

  private static List lines(AgentInstanceResult result) throws Exception
  {
    List lines = new ArrayList();
    for (Iterator it = result.getAttributes().iterator(); it.hasNext();)
      lines.add(new String(((ResponseAttribute) it.next()).getValue(), "UTF-8"));
    return lines;
  }

  @Test
  public void keyUpdateReturnsTheSameFourKeysTwiceAndUnknownCommandsAreRejected() throws Exception
  {
    // Command 1 yields exactly attributes 190 to 193. A second call must give equal values, and an
    // unknown command 9 is reported as unsuccessful.
    AgentInstanceResult first = api.performManagement(new ManagementRequest(1, ""));
    assertTrue(first.isSuccess());
    Map keys = values(first);
    assertEquals(Arrays.asList(new Integer[] { new Integer(190), new Integer(191), new Integer(192), new Integer(193) }),
        new ArrayList(keys.keySet()));
    assertEquals(keys, values(api.performManagement(new ManagementRequest(1, ""))));
    assertFalse(api.performManagement(new ManagementRequest(9, "")).isSuccess());
  }

  @Test
  public void agentInstanceKeepsOneGuidInItsIdFileAndTakesTheRefreshInterval() throws Exception
  {
    File idFile = new File(folder.getRoot(), "agent.id");
    AgentInstanceData data = new AgentInstanceData();
    data.setAgentIdFile(idFile.getPath());
    // The call fills data in: it assigns the GUID, writes it as a single GUID="..." line in the id
    // file and stores the refresh interval.
    assertTrue(api.manageAgentInstance(data).isSuccess());
    List guidLines = guidLines(idFile);
    assertEquals(Collections.singletonList("GUID=\"" + data.getGuid() + "\""), guidLines);
    // the server's 172; the next run waits that long on the connection's timer
    assertEquals(3600, data.getRefreshIntervalSeconds());

    // A second registration on the same file reuses the stored GUID and leaves exactly the same
    // GUID lines.
    AgentInstanceData again = new AgentInstanceData();
    again.setAgentIdFile(idFile.getPath());
    assertTrue(api.manageAgentInstance(again).isSuccess());
    assertEquals(data.getGuid(), again.getGuid());
    assertEquals(guidLines, guidLines(idFile));
  }

  /**
   * Keeps only the lines that start with "GUID", so other lines in the id file do not affect the
   * comparison.
   */
  private static List guidLines(File file) throws Exception
  {
    List guids = new ArrayList();
    for (Iterator it = Files.readAllLines(file.toPath()).iterator(); it.hasNext();)
    {
      String line = (String) it.next();
      if (line.startsWith("GUID"))
        guids.add(line);
    }
    return guids;
  }

  @Test
  public void attributesOfALoggedInUserComeFresh() throws Exception
  {
    AccessControlRequest client = new AccessControlRequest("127.0.0.1");
    RequestContext context = new RequestContext("agent1", "127.0.0.1", "/protected/a", "GET");
    ResourceTarget realm = new ResourceTarget("protected", null, 1);
    // A real login comes first because manageWithAttributes needs the identity it returns.
    AuthorizationResult login = api.authorizeWithReason(null, client, context, realm,
        new AuthContext("user1", "pass1"), 0);
    assertTrue(login.isSuccess());
    // Attributes are requested by name under id 157. "nosuch" is missing from the result, so
    // unknown names simply drop out.
    List wanted = Arrays.asList(new ResponseAttribute[] { new ResponseAttribute(157, 0, 0, "dept", null),
        new ResponseAttribute(157, 0, 0, "mail", null), new ResponseAttribute(157, 0, 0, "nosuch", null) });
    AgentInstanceResult result = api.manageWithAttributes(null, client, context, realm,
        login.getUserIdentity(), wanted);
    assertTrue(result.isSuccess());
    Map expected = new TreeMap();
    expected.put("dept", "sales");
    expected.put("mail", "user1@example.com");
    assertEquals(expected, values(result));
  }

  @Test
  public void configurationObjectsListTheirLines() throws Exception
  {
    String port = String.valueOf(server.getPort());
    // The host object's policyserver line carries the running server's own port three times, which
    // is why the expected text is built from getPort.
    assertEquals(Arrays.asList(new String[] { "policyserver=127.0.0.1," + port + "," + port + "," + port,
        "enablefailover=no", "requesttimeout=60", "minsocketsperport=1", "maxsocketsperport=3",
        "newsocketstep=1" }), lines(api.getHostConfig("hco1")));
    assertEquals(Arrays.asList(new String[] { "defaultagentname=agent1", "agentname=agent1,127.0.0.1",
        "agentname=agent1,localhost", "cookiedomain=.example.com" }), lines(api.getAgentConfig("agent1conf")));
    // A name that does not exist fails, and so does asking for a host object ("hco1") as an agent
    // configuration.
    assertFalse(api.getHostConfig("nosuch").isSuccess());
    assertFalse(api.getAgentConfig("hco1").isSuccess());
  }
}
