/*
 * Exercises session variable calls through AgentAPI against one PolicyServer and one connected
 * AgentAPI, both shared by every test. Each test logs in to get a fresh session id, then sets,
 * reads and deletes variables by name. The server keeps variables per session in insertion order,
 * so a second connection sees them and results come back in the order they were set. names builds
 * request lists, and text flattens replies into name=value pairs joined by semicolons for a single
 * comparison.
 */
package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.PolicyServer;

/**
 * Session variables through the legacy API (on the modern createSession, validateSession and
 * refreshSession) against the policy server stand-in.
 */
public class SessionVariablesTest
{
    private static PolicyServer server;
    private static AgentAPI api;

    /**
     * The server finds a realm for this resource by agent and longest path prefix, and login needs
     * that realm.
     */
    private final ResourceContextDef page = new ResourceContextDef(null, "www", "/protected/page.html", "GET");

    @BeforeClass
    public static void start() throws Exception
    {
        server = PolicyServer.start("stubs/policyserver.data", 0);
        api = AccessControlTest.connect(server.getPort());
    }

    @AfterClass
    public static void stop()
    {
        api.unInit();
        server.stop();
    }

    private String newSession()
    {
        SessionDef sd = new SessionDef();
        // YES means the login was accepted, and sd.id then holds the new session's id.
        assertEquals(AgentAPI.YES, AccessControlTest.login(api, page, "pass1", sd, new AttributeList()));
        return sd.id;
    }

    private static AttributeList names(String[] names, String[] values)
    {
        AttributeList al = new AttributeList();
        for (int i = 0; i < names.length; i++)
            al.addAttribute(0, 0, 0, names[i], values == null ? null : values[i].getBytes());
        return al;
    }

    private static String text(AttributeList al)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < al.getAttributeCount(); i++)
            text.append(i > 0 ? ";" : "").append(al.getAttributeAt(i).oid).append('=')
                .append(new String(al.getAttributeAt(i).value));
        return text.toString();
    }

    @Test
    public void variablesComeBackOnANewConnectionUntilDeleted()
    {
        String id = newSession();
        assertEquals(AgentAPI.SUCCESS, api.setSessionVariables(id, page,
                names(new String[] { "color", "size" }, new String[] { "blue", "XL" }), new AttributeList()));

        // A second connection checks that the variables are kept by the server for the session,
        // not inside the first AgentAPI object.
        AgentAPI later = AccessControlTest.connect(server.getPort());
        try
        {
            AttributeList all = new AttributeList();
            // An empty name list makes the server return every variable of the session.
            assertEquals(AgentAPI.SUCCESS, later.getSessionVariables(id, page, new AttributeList(), all));
            assertEquals("color=blue;size=XL", text(all));
            AttributeList one = new AttributeList();
            assertEquals(AgentAPI.SUCCESS, later.getSessionVariables(id, page,
                    names(new String[] { "size" }, null), one));
            assertEquals("size=XL", text(one));

            assertEquals(AgentAPI.SUCCESS, later.delSessionVariables(id, page,
                    names(new String[] { "color" }, null), new AttributeList()));
            AttributeList left = new AttributeList();
            // A null name list also returns every variable, here on the first connection after the
            // delete made on the second.
            assertEquals(AgentAPI.SUCCESS, api.getSessionVariables(id, page, null, left));
            assertEquals("size=XL", text(left));
        }
        finally
        {
            later.unInit();
        }
    }

    @Test
    public void exFormsBehaveTheSame()
    {
        String id = newSession();
        // The Ex forms take a trailing string and, here, a null resource, yet give the same
        // results as the plain calls.
        assertEquals(AgentAPI.SUCCESS, api.setSessionVariablesEx(id, null,
                names(new String[] { "a", "b" }, new String[] { "1", "2" }), new AttributeList(), "t1"));
        assertEquals(AgentAPI.SUCCESS, api.delSessionVariablesEx(id, null,
                names(new String[] { "b" }, null), new AttributeList(), "t2"));
        AttributeList left = new AttributeList();
        assertEquals(AgentAPI.SUCCESS, api.getSessionVariablesEx(id, null, null, left, "t3"));
        assertEquals("a=1", text(left));
    }

    @Test
    public void anUnknownSessionFails()
    {
        AttributeList vars = names(new String[] { "a" }, new String[] { "1" });
        // The server finds no session with this id and rejects each call, which AgentAPI reports
        // as FAILURE.
        assertEquals(AgentAPI.FAILURE, api.setSessionVariables("nosuchsession", page, vars, new AttributeList()));
        assertEquals(AgentAPI.FAILURE, api.getSessionVariablesEx("nosuchsession", page, null,
                new AttributeList(), "t4"));
        assertEquals(AgentAPI.FAILURE, api.delSessionVariables("nosuchsession", page, vars, new AttributeList()));
        // A null session id gives INVALID_SESSIONID, a different code from the FAILURE an unknown
        // id gets.
        assertEquals(AgentAPI.INVALID_SESSIONID, api.getSessionVariables(null, page, null, new AttributeList()));
    }
}
