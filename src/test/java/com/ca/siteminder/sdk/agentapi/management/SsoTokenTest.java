/*
 * Tests the token encode and decode path of AgentApiImpl against a local PolicyServer loaded from
 * stubs/policyserver.data. create builds a token from three response attributes and a
 * UserIdentity, getSsoTokenInfo reads it back, and assertDecodes checks every field that create
 * put in. start sets FIPS mode 1 before each test and stop restores the saved mode, so later tests
 * see the mode they began with. Refusals are checked three ways: with a damaged token, with an API
 * connected to a second PolicyServer, and with a legacy AgentAPI decode of a damaged token.
 */
package com.ca.siteminder.sdk.agentapi.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.siteminder.sdk.agentapi.AgentApiImpl;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.accesscontrol.UserIdentity;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.talbevel.util.CryptoUtil;
import com.talbevel.util.Fips140Mode;
import com.talbevel.util.FipsCipher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.PolicyServer;
import talbevel.siteminder.javaagent.AccessControlTest;
import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;

/**
 * Single sign-on tokens made and read with the agent keys of the policy server stand-in.
 */
public class SsoTokenTest
{
    private static final String DN = "uid=user1,ou=people,dc=example,dc=com";

    /**
     * start reads this and every test writes it; savedMode holds the value seen before the test so
     * that stop can put it back.
     */
    private final Fips140Mode fips = Fips140Mode.getFips140ModeObject();
    private int savedMode;
    private PolicyServer server;
    private AgentApiImpl api;

    @Before
    public void start() throws Exception
    {
        savedMode = fips.getMode();
        // Mode 1 holds for every test here. fipsOnlyTokenRoundTrip raises it to 3 only after
        // start, so the connection is always made under mode 1.
        fips.setMode(1);
        // Port 0 lets the PolicyServer pick a free port; connect reads the chosen port back
        // through getPort.
        server = PolicyServer.start("stubs/policyserver.data", 0);
        api = connect(server);
    }

    @After
    public void stop()
    {
        // The mode is restored first so that it is back in place even if api.close or server.stop
        // throws.
        fips.setMode(savedMode);
        api.close();
        server.stop();
    }

    private static AgentApiImpl connect(PolicyServer server)
    {
        AgentApiImpl agentApi = new AgentApiImpl();
        // The main API and the one built for a second server in createDecodeRefuse both go through
        // here, so the only difference between them is the port.
        agentApi.initialize(new ConnectionSettings(null, "127.0.0.1:" + server.getPort(), "agent1",
                "agent1secret", 1, 1, 1, 10, false, 0, null));
        return agentApi;
    }

    private String create()
    {
        List attributes = new ArrayList();
        attributes.add(new ResponseAttribute(210, "user1".getBytes()));
        attributes.add(new ResponseAttribute(218, DN.getBytes()));
        attributes.add(new ResponseAttribute(208, "10.1.2.3".getBytes()));
        // assertDecodes later expects these values back: 600 and 3600 as the idle and max
        // timeouts, 1000 as the auth time, and "sid1" and "spec1" from getSpc3 and getSessionSpec.
        return api.encodeAttributes(new UserIdentity(600, 3600, 0, 1000, 1000, "sid1", "spec1"), attributes);
    }

    /**
     * Returns the value of the first attribute with the given id as a String. If no attribute
     * matches it returns null, so an assertEquals against a missing attribute fails on null
     * instead of throwing.
     */
    private static String value(SessionTokenInfo info, int id)
    {
        for (Iterator it = info.getAttributes().iterator(); it.hasNext();)
        {
            ResponseAttribute attribute = (ResponseAttribute) it.next();
            if (attribute.getAttributeId() == id)
                return new String(attribute.getValue());
        }
        return null;
    }

    private static void assertDecodes(SessionTokenInfo info)
    {
        // assertDecodes requires 401 for every token checked here, whether it is fresh, updated or
        // resealed.
        assertEquals(401, info.getVersion());
        assertEquals("user1", value(info, 210));
        assertEquals(DN, value(info, 218));
        assertEquals("10.1.2.3", value(info, 208));
        assertEquals("sid1", info.getUserIdentity().getSpc3());
        assertEquals("spec1", info.getUserIdentity().getSessionSpec());
        assertEquals(600, info.getUserIdentity().getIdleTimeout());
        assertEquals(3600, info.getUserIdentity().getMaxTimeout());
        assertEquals(1000, info.getUserIdentity().getAuthTime());
    }

    /**
     * A refusal: no agent key decrypts the token.
     */
    private static void assertRefused(AgentApiImpl agentApi, String token)
    {
        try
        {
            agentApi.getSsoTokenInfo(token, false);
            fail("token accepted");
        }
        catch (AgentInstanceException e)
        {
            // The decrypt failure must surface as code -1 with the message text from the bundle,
            // so a change to either the code or the bundle entry fails this check.
            assertEquals(-1, e.getCode());
            assertEquals(ResourceBundle.getBundle("com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages")
                    .getString("M_FAILED_DECRYPT_TOKEN"), e.getMessage());
        }
    }

    /**
     * The token sealed again, in ONLY mode, under the policy server's agent key with the given id.
     */
    private String reseal(String token, int keyId) throws Exception
    {
        byte[] current = null;
        byte[] target = null;
        // Management request type 1 returns attributes whose values CryptoUtil.transform turns
        // into cipher keys. The key from attribute 192 decrypts the token, and keyId chooses the
        // key it is sealed under again.
        for (Iterator it = api.performManagement(new ManagementRequest(1, "")).getAttributes().iterator(); it.hasNext();)
        {
            ResponseAttribute attribute = (ResponseAttribute) it.next();
            byte[] key = CryptoUtil.transform(CryptoUtil.Algorithm.MODE, 48, attribute.getValue(),
                    attribute.getValue().length, null, 0, null, 0, null, 0);
            if (attribute.getAttributeId() == 192)
                current = key;
            if (attribute.getAttributeId() == keyId)
                target = key;
        }
        // Decrypting with the key from attribute 192 must give back the clear bytes of a token
        // that create sealed.
        byte[] clear = new FipsCipher(current).decrypt(token.getBytes("UTF-8"), 0, token.length());
        return new String(new FipsCipher(target).encrypt(clear, 0, clear.length), "UTF-8");
    }

    private static String damage(String token)
    {
        // Replaces the eleventh character with 'A', or with 'B' when it already is 'A', so the
        // result differs from the input in exactly one place. For "abcdefghijKlm", the 'K' at
        // index 10 becomes 'A'. A token shorter than 11 characters would throw.
        char c = token.charAt(10);
        return token.substring(0, 10) + (c == 'A' ? 'B' : 'A') + token.substring(11);
    }

    private void createDecodeRefuse() throws Exception
    {
        String token = create();
        SessionTokenInfo info = api.getSsoTokenInfo(token, false);
        assertDecodes(info);
        // A one-character change must make decryption fail; it must not yield a different but
        // valid token.
        assertRefused(api, damage(token));

        // The test requires that a second server started from the same data file refuses the
        // token, so a token made by one started server does not decode on another.
        PolicyServer other = PolicyServer.start("stubs/policyserver.data", 0);
        AgentApiImpl otherApi = connect(other);
        try
        {
            assertRefused(otherApi, token);
        }
        finally
        {
            otherApi.close();
            other.stop();
        }
    }

    @Test
    public void compatTokenRoundTripAndUpdate() throws Exception
    {
        createDecodeRefuse();
        String token = create();
        // Value 155 is read from the token as first created, so the last assertion can require the
        // updated token's value to be larger.
        int created = Integer.parseInt(value(api.getSsoTokenInfo(token, false), 155));
        Thread.sleep(1100);
        // The sleep of 1100 ms runs before this update so that value 155 can grow. Passing true
        // asks for an updated token, which must decode with the same fields as the original.
        SessionTokenInfo info = api.getSsoTokenInfo(token, true);
        assertNotNull(info.getUpdatedToken());
        SessionTokenInfo updated = api.getSsoTokenInfo(info.getUpdatedToken(), false);
        assertDecodes(updated);
        assertTrue(Integer.parseInt(value(updated, 155)) > created);
    }

    @Test
    public void fipsOnlyTokenRoundTrip() throws Exception
    {
        // Mode 3 is set after start, so the API was connected under mode 1 and only the token
        // handling runs under 3.
        fips.setMode(3);
        createDecodeRefuse();
        String token = create();
        // Each reseal moves the token from the key of attribute 192 onto the key of 191 or 190,
        // and getSsoTokenInfo must decode the token under both.
        assertDecodes(api.getSsoTokenInfo(reseal(token, 191), false));
        assertDecodes(api.getSsoTokenInfo(reseal(token, 190), false));
    }

    @Test
    public void legacyCreateAndDecode()
    {
        // The legacy AgentAPI connects to the same server as api, through
        // AccessControlTest.connect.
        AgentAPI legacy = AccessControlTest.connect(server.getPort());
        try
        {
            SessionDef sd = new SessionDef();
            sd.id = "sid2";
            sd.spec = "spec2";
            sd.idleTimeout = 600;
            sd.maxTimeout = 3600;
            AttributeList al = new AttributeList();
            al.addAttribute(AgentAPI.ATTR_USERNAME, 0, 0, null, "user1".getBytes());
            StringBuffer token = new StringBuffer();
            // createSSOToken writes the token into the StringBuffer, which is read back as a
            // String for decoding.
            assertEquals(AgentAPI.SUCCESS, legacy.createSSOToken(sd, al, token));

            TokenDescriptor td = new TokenDescriptor();
            AttributeList decoded = new AttributeList();
            // decodeSSOToken fills td and the decoded list. Only the three attributes checked
            // below are required, and the list may hold others.
            assertEquals(AgentAPI.SUCCESS, legacy.decodeSSOToken(token.toString(), td, decoded, false, null));
            assertEquals(401, td.ver);
            List found = new ArrayList();
            // Each attribute becomes "id=value" so that contains checks the id and the value
            // together, and found is printed if an assertion fails.
            for (int i = 0; i < decoded.getAttributeCount(); i++)
                found.add(decoded.getAttributeAt(i).id + "=" + new String(decoded.getAttributeAt(i).value));
            assertTrue(found.toString(), found.contains(AgentAPI.ATTR_USERNAME + "=user1"));
            assertTrue(found.toString(), found.contains(AgentAPI.ATTR_SESSIONID + "=sid2"));
            assertTrue(found.toString(), found.contains(AgentAPI.ATTR_SESSIONSPEC + "=spec2"));
            assertEquals(AgentAPI.FAILURE, legacy.decodeSSOToken(damage(token.toString()), td, decoded, false, null));
        }
        finally
        {
            legacy.unInit();
        }
    }
}
