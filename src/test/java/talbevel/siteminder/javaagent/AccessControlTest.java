/*
 * Checks the legacy AgentAPI access-control calls against one PolicyServer that all tests share;
 * start launches and connects it once, and stop shuts it. Most tests first log user1 in through
 * login, which calls isProtected to fill the realm before logging in. They then pass the session
 * left in SessionDef to validate, authorize, audit or logout. connect and initDef let other test
 * classes reach a server with the same agent1 settings. Attribute lists are read through named,
 * which keys values by oid and skips attributes that have none.
 */
package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stub.PolicyServer;

/**
 * The legacy access-control calls (and so the modern methods they pair with) against the policy
 * server stand-in.
 */
public class AccessControlTest
{
    /**
     * Static, so all tests share one server and one connection. Each test that needs a session
     * logs in again itself.
     */
    private static PolicyServer server;
    private static AgentAPI api;

    /**
     * An instance field, so JUnit gives each test its own copy of this GET on the protected page.
     */
    private final ResourceContextDef page = new ResourceContextDef(null, "www", "/protected/page.html", "GET");

    @BeforeClass
    public static void start() throws Exception
    {
        server = PolicyServer.start("stubs/policyserver.data", 0);
        api = connect(server.getPort());
    }

    @AfterClass
    public static void stop()
    {
        api.unInit();
        server.stop();
    }

    /**
     * A legacy API for agent1 (host0's secret) on the stand-in's port.
     */
    public static AgentAPI connect(int port)
    {
        AgentAPI agentApi = new AgentAPI();
        // init must succeed; otherwise the caller gets an assertion failure instead of an API that
        // was never initialised.
        assertEquals(AgentAPI.SUCCESS, agentApi.init(initDef(port)));
        return agentApi;
    }

    /**
     * The definition of agent1 (host0's secret) with one server on this port.
     */
    static InitDef initDef(int port)
    {
        InitDef initDef = new InitDef();
        initDef.setAgentName("agent1");
        // The agent name is agent1, but the secret is host0's.
        initDef.setSharedSecret("host0secret");
        ServerDef serverDef = new ServerDef();
        serverDef.serverIpAddress = "127.0.0.1";
        // All three ports point to the one server, and min, max and step of 1 keep the pool to a
        // single connection.
        serverDef.accountingPort = port;
        serverDef.authenticationPort = port;
        serverDef.authorizationPort = port;
        serverDef.clusterSeq = 1;
        serverDef.connectionMin = 1;
        serverDef.connectionMax = 1;
        serverDef.connectionStep = 1;
        serverDef.timeout = 10;
        initDef.addServerDef(serverDef);
        return initDef;
    }

    /**
     * Logs user1 in on the resource of rcd; the session is left in sd.
     */
    static int login(AgentAPI agentApi, ResourceContextDef rcd, String password, SessionDef sd, AttributeList al)
    {
        RealmDef rd = new RealmDef();
        // The result is ignored; this call fills rd, which login then takes.
        agentApi.isProtected("127.0.0.1", rcd, rd);
        return agentApi.login("127.0.0.1", rcd, rd, new UserCredentials("user1", password), sd, al);
    }

    /**
     * A realm with only its name set; the calls after login accept it in place of one filled by
     * isProtected.
     */
    private static RealmDef realm()
    {
        RealmDef rd = new RealmDef();
        rd.name = "protected";
        return rd;
    }

    private static Map named(AttributeList al)
    {
        Map values = new HashMap();
        for (int i = 0; i < al.getAttributeCount(); i++)
        {
            Attribute attribute = al.getAttributeAt(i);
            if (attribute.oid != null)
                values.put(attribute.oid, new String(attribute.value));
        }
        return values;
    }

    @Test
    public void isProtectedNamesTheRealm()
    {
        RealmDef rd = new RealmDef();
        assertEquals(AgentAPI.YES, api.isProtected("127.0.0.1", page, rd));
        assertEquals("protected", rd.name);
        // isProtected fills the name, oid and credentials, while isProtectedDLPEx is only checked
        // for the name.
        assertEquals("06-protected", rd.oid);
        assertEquals(1, rd.credentials);
        RealmDef simple = new RealmDef();
        assertEquals(AgentAPI.YES, api.isProtectedDLPEx("127.0.0.1", page, simple, "t1"));
        assertEquals("protected", simple.name);
        assertEquals(AgentAPI.NO, api.isProtected("127.0.0.1",
                new ResourceContextDef(null, "www", "/public/index.html", "GET"), new RealmDef()));
    }

    @Test
    public void loginStartsASessionWithTheUsersAttributes()
    {
        SessionDef sd = new SessionDef();
        AttributeList al = new AttributeList();
        // The login reply sets the 600 and 3600 timeouts and returns the mail and dept attributes,
        // found by oid through named.
        assertEquals(AgentAPI.YES, login(api, page, "pass1", sd, al));
        assertNotNull(sd.id);
        assertNotNull(sd.spec);
        assertEquals(600, sd.idleTimeout);
        assertEquals(3600, sd.maxTimeout);
        assertEquals("user1@example.com", named(al).get("mail"));
        assertEquals("sales", named(al).get("dept"));

        SessionDef wrong = new SessionDef();
        // A wrong password gives NO and leaves no session id. The reason is 2, the same value
        // verifyCredentials reports below for a wrong password.
        assertEquals(AgentAPI.NO, login(api, page, "nope", wrong, new AttributeList()));
        assertEquals(null, wrong.id);
        assertEquals(2, wrong.reason);
    }

    @Test
    public void verifyCredentialsStartsNoSession()
    {
        AuthReasonDef reason = new AuthReasonDef();
        AttributeList al = new AttributeList();
        // verifyCredentials returns user2's attributes and a reason, and takes no SessionDef at
        // all.
        assertEquals(AgentAPI.YES, api.verifyCredentials("127.0.0.1", page, realm(),
                new UserCredentials("user2", "pass2"), al, reason));
        assertEquals("user2@example.com", named(al).get("mail"));
        assertEquals(AgentAPI.NO, api.verifyCredentials("127.0.0.1", page, realm(),
                new UserCredentials("user2", "pass1"), new AttributeList(), reason));
        assertEquals(2, reason.reason);
    }

    @Test
    public void validateAndAuthorizeASession()
    {
        SessionDef sd = new SessionDef();
        assertEquals(AgentAPI.YES, login(api, page, "pass1", sd, new AttributeList()));
        UserCredentials none = new UserCredentials();
        assertEquals(AgentAPI.YES, api.validate("127.0.0.1", page, realm(), none, sd, new AttributeList()));
        assertEquals(AgentAPI.YES, api.validateServiceTokenEx("127.0.0.1", page, realm(), none, sd,
                new AttributeList(), "t2"));

        AttributeList rule = new AttributeList();
        // For GET, authorize returns the role "member", while DELETE on the same page is refused.
        assertEquals(AgentAPI.YES, api.authorize("127.0.0.1", "t3", page, realm(), sd, rule));
        assertEquals("member", named(rule).get("role"));
        assertEquals(AgentAPI.YES, api.authorizeDLP("127.0.0.1", "t4", page, realm(), sd, new AttributeList()));
        ResourceContextDef delete = new ResourceContextDef(null, "www", "/protected/page.html", "DELETE");
        assertEquals(AgentAPI.NO, api.authorize("127.0.0.1", "t5", delete, realm(), sd, new AttributeList()));

        SessionDef other = new SessionDef();
        RealmDef rd = realm();
        // user2 can log in, but authorize refuses their session on this page, so authorization
        // depends on the user and not just on holding a session.
        assertEquals(AgentAPI.YES, api.login("127.0.0.1", page, rd, new UserCredentials("user2", "pass2"),
                other, new AttributeList()));
        assertEquals(AgentAPI.NO, api.authorize("127.0.0.1", "t6", page, realm(), other, new AttributeList()));
        assertEquals(AgentAPI.SUCCESS, api.audit("127.0.0.1", "t7", page, realm(), sd));
    }

    @Test
    public void authorizeExAsksForTheRulesVariables()
    {
        SessionDef sd = new SessionDef();
        assertEquals(AgentAPI.YES, login(api, page, "pass1", sd, new AttributeList()));
        ResourceContextDef put = new ResourceContextDef(null, "www", "/protected/page.html", "PUT");
        StringBuffer unresolved = new StringBuffer();
        StringBuffer resolved = new StringBuffer();
        // PUT needs the variables dept and level. The first call lists them in unresolved, and the
        // second passes their values in resolved as name=value pairs separated by semicolons.
        assertEquals(AgentAPI.UNRESOLVED, api.authorizeEx("127.0.0.1", "t8", put, realm(), sd,
                new AttributeList(), unresolved, resolved, Boolean.FALSE));
        assertEquals("dept,level", unresolved.toString());

        resolved.append("dept=sales;level=3");
        AttributeList rule = new AttributeList();
        assertEquals(AgentAPI.YES, api.authorizeEx("127.0.0.1", "t9", put, realm(), sd, rule,
                unresolved, resolved, Boolean.FALSE));
        assertEquals("editor", named(rule).get("role"));
        assertEquals(AgentAPI.YES, api.authorizeDLPEx("127.0.0.1", "t10", put, realm(), sd,
                new AttributeList(), new StringBuffer(), resolved, Boolean.FALSE));
        // With Boolean.TRUE and empty buffers, the result is UNRESOLVED again.
        assertEquals(AgentAPI.UNRESOLVED, api.authorizeEx("127.0.0.1", "t11", put, realm(), sd,
                new AttributeList(), new StringBuffer(), new StringBuffer(), Boolean.TRUE));
    }

    @Test
    public void aLoggedOutSessionNoLongerAuthorizes()
    {
        SessionDef sd = new SessionDef();
        assertEquals(AgentAPI.YES, login(api, page, "pass1", sd, new AttributeList()));
        // After logout, authorize and validate give NO, and both audit and a second logout through
        // logoutEx fail.
        assertEquals(AgentAPI.SUCCESS, api.logout("127.0.0.1", sd));
        assertEquals(AgentAPI.NO, api.authorize("127.0.0.1", "t12", page, realm(), sd, new AttributeList()));
        assertEquals(AgentAPI.NO, api.validate("127.0.0.1", page, realm(), new UserCredentials(), sd,
                new AttributeList()));
        assertEquals(AgentAPI.FAILURE, api.audit("127.0.0.1", "t13", page, realm(), sd));
        assertEquals(AgentAPI.FAILURE, api.logoutEx("127.0.0.1", sd, "t14"));
    }

    @Test
    public void anExpiredSessionNoLongerValidates() throws Exception
    {
        ResourceContextDef brief = new ResourceContextDef(null, "www", "/brief/page.html", "GET");
        SessionDef sd = new SessionDef();
        assertEquals(AgentAPI.YES, login(api, brief, "pass1", sd, new AttributeList()));
        RealmDef rd = new RealmDef();
        rd.name = "brief";
        assertEquals(AgentAPI.YES, api.validate("127.0.0.1", brief, rd, new UserCredentials(), sd,
                new AttributeList()));
        // Sessions in the brief realm last less than 1200 ms, so the validate that just passed now
        // gives NO.
        Thread.sleep(1200);
        assertEquals(AgentAPI.NO, api.validate("127.0.0.1", brief, rd, new UserCredentials(), sd,
                new AttributeList()));
    }

    @Test
    public void missingArgumentsGiveTheirInvalidCode()
    {
        // An empty resource path is invalid, as are a null path and a null context below.
        ResourceContextDef empty = new ResourceContextDef(null, "www", "", "GET");
        assertEquals(AgentAPI.INVALID_RESCTXDEF, api.isProtected("127.0.0.1", empty, new RealmDef()));
        SessionDef sd = new SessionDef();
        assertEquals(AgentAPI.YES, login(api, page, "pass1", sd, new AttributeList()));
        assertEquals(AgentAPI.INVALID_RESCTXDEF, api.validate("127.0.0.1", empty, realm(), new UserCredentials(),
                sd, new AttributeList()));
        assertEquals(AgentAPI.INVALID_RESCTXDEF, api.authorize("127.0.0.1", "t", empty, realm(), sd,
                new AttributeList()));
        // Changes the same object, so the empty path becomes a null one.
        empty.resource = null;
        assertEquals(AgentAPI.INVALID_RESCTXDEF, api.isProtected("127.0.0.1", empty, new RealmDef()));
        assertEquals(AgentAPI.INVALID_RESCTXDEF, api.isProtected("127.0.0.1", null, new RealmDef()));
        assertEquals(AgentAPI.INVALID_REALMDEF, api.isProtected("127.0.0.1", page, null));
        assertEquals(AgentAPI.INVALID_USERCREDS, api.login("127.0.0.1", page, realm(), new UserCredentials(),
                new SessionDef(), new AttributeList()));
        // Both calls pass a blank SessionDef, but with a blank RealmDef the result is
        // INVALID_REALMDEF, so the realm is checked before the session.
        assertEquals(AgentAPI.INVALID_SESSIONDEF, api.authorize("127.0.0.1", "t", page, realm(),
                new SessionDef(), new AttributeList()));
        assertEquals(AgentAPI.INVALID_REALMDEF, api.authorize("127.0.0.1", "t", page, new RealmDef(),
                new SessionDef(), new AttributeList()));
        assertEquals(AgentAPI.INVALID_SESSIONDEF, api.logout("127.0.0.1", new SessionDef()));
        // Even valid credentials give INVALID_ATTRLIST when the attribute list is null.
        assertEquals(AgentAPI.INVALID_ATTRLIST, api.login("127.0.0.1", page, realm(),
                new UserCredentials("user1", "pass1"), new SessionDef(), null));
    }
}
