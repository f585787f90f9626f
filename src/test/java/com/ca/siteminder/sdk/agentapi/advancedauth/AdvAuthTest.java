/*
 * Drives AgentApiImpl's auth-token and strong-authentication calls against PolicyServer from the
 * stub package, loaded from stubs/policyserver.data on a free port. start builds a fresh server
 * and API connection before each test, and stop closes both. The tests check the read, consume and
 * delete behaviour of stored tokens, and the strong-authentication request fields the server holds
 * for one id.
 */
package com.ca.siteminder.sdk.agentapi.advancedauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.siteminder.sdk.agentapi.AgentApiImpl;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.PolicyServer;

/**
 * Advanced-auth and strong-authentication tokens kept by the policy server stand-in.
 */
public class AdvAuthTest
{
    private PolicyServer server;
    private AgentApiImpl api;

    @Before
    public void start() throws Exception
    {
        // Port 0 asks for any free port, which the connection settings then read back through
        // getPort.
        server = PolicyServer.start("stubs/policyserver.data", 0);
        api = new AgentApiImpl();
        api.initialize(new ConnectionSettings(null, "127.0.0.1:" + server.getPort(), "agent1",
                "agent1secret", 1, 1, 1, 10, false, 0, null));
    }

    @After
    public void stop()
    {
        api.close();
        server.stop();
    }

    @Test
    public void tokenIsReadThenConsumedThenGone()
    {
        // getAuthToken reads without consuming, since the next read still finds the value.
        // getAuthTokenValue returns the value once and then null, and after that the token is gone
        // for getAuthToken too. A transaction id of "tx1" or null makes no difference to the
        // lookup.
        assertTrue(api.setAuthTokenData("tx1", "tok1", "data one").isSuccess());
        assertEquals("data one", api.getAuthToken("tx1", "tok1"));
        assertEquals("data one", api.getAuthTokenValue(null, "tok1"));
        assertNull(api.getAuthTokenValue(null, "tok1"));
        assertNull(api.getAuthToken(null, "tok1"));
    }

    @Test
    public void tokenResponseDeletes()
    {
        assertTrue(api.setAuthTokenData(null, "tok2", "data two").isSuccess());
        // A token response succeeds once and consumes the token: the second attempt fails and a
        // plain read returns null.
        assertTrue(api.getAuthTokenResponse(null, "tok2").isSuccess());
        assertFalse(api.getAuthTokenResponse(null, "tok2").isSuccess());
        assertNull(api.getAuthToken(null, "tok2"));
    }

    @Test
    public void strongAuthRequestAndResponse()
    {
        // Every field asserted below comes from the data file's entry for "said1".
        SaTokenRequest request = api.getSaTokenRequest(null, "said1");
        assertEquals("tenant1", request.getTenantId());
        assertEquals("example.com", request.getDomainName());
        assertEquals("uid=user1,ou=people,dc=example,dc=com", request.getUserDn());
        assertEquals("people", request.getUserDirName());
        assertEquals("ref1", request.getUserRefId());
        assertEquals("http://127.0.0.1/flow", request.getFlowUrl());
        assertEquals("device1", request.getDeviceHash());
        assertEquals("state1", request.getStateVar());
        assertEquals("/protected/index.html", request.getTargetUrl());
        assertEquals("06-protected", request.getRealmOid());

        // The response repeats the request's target URL and realm OID when it is submitted back
        // under the same id.
        SaTokenResponse response = new SaTokenResponse("ALLOW", "dev1", "device1", "ref1", (short) 10,
                "/protected/index.html", "06-protected");
        assertTrue(api.submitSaTokenResponse(null, "said1", response).isSuccess());
    }
}
