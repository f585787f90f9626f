/*
 * Sends a tunnelled service call and a raw transact through both the modern AgentApiImpl and the
 * legacy AgentAPI. Each test runs against a fresh local PolicyServer, started before it and
 * stopped after it. The LOGIN command goes to the smtransactems2 service on both paths, and each
 * must return text starting with status 16 in attribute 164. The status, health and buffer-size
 * getters are checked against the values this server data yields, and an unknown service name must
 * fail without throwing.
 */
package com.ca.siteminder.sdk.agentapi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.siteminder.sdk.agentapi.AgentApiImpl;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.PolicyServer;
import talbevel.siteminder.javaagent.AccessControlTest;
import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.BinaryBuffer;
import talbevel.siteminder.javaagent.TunnelServiceRequest;

/**
 * Tunnelled services and raw transact against the policy server stand-in.
 */
public class ServicesTest
{
    /**
     * The command text is nested <name=value> entries, each ending in a newline, and the params
     * entry wraps the user and password.
     */
    private static final String LOGIN =
        "<command=login>\n<params=<user=admin1>\n<password=password>\n>\n";

    private PolicyServer server;

    @Before
    public void start() throws Exception
    {
        server = PolicyServer.start("stubs/policyserver.data", 0);
    }

    @After
    public void stop()
    {
        server.stop();
    }

    /**
     * Reads only the first attribute. It must carry id 164, and its bytes are returned as text.
     */
    private static String text(ServicesResponse response)
    {
        ResponseAttribute attribute = (ResponseAttribute) response.getAttributes().get(0);
        assertEquals(164, attribute.getAttributeId());
        return new String(attribute.getValue());
    }

    @Test
    public void invokeServicesAndStatus()
    {
        AgentApiImpl api = new AgentApiImpl();
        api.initialize(new ConnectionSettings(null, "127.0.0.1:" + server.getPort(), "agent1",
                "agent1secret", 1, 1, 1, 10, false, 0, null));
        try
        {
            ServicesResponse response = api.invokeServices(null, null, null,
                new ServiceRequest("smtransactems2", "SmExecuteCommand", null, LOGIN.getBytes()));
            assertTrue(response.isSuccess());
            // The reply text is also the assertion message, so a failure shows what came back.
            assertTrue(text(response), text(response).startsWith("<status=16>\n<message="));

            // Read after a successful call: status 3 and health 65536 are the values this server
            // reports.
            assertEquals(3, api.getServicesStatus());
            assertEquals(65536, api.getServicesHealth());

            // An unknown service name gives a response that isSuccess reports as failed; it does
            // not throw.
            response = api.invokeServices(null, null, null,
                new ServiceRequest("nosuchservice", "SmExecuteCommand", null, LOGIN.getBytes()));
            assertFalse(response.isSuccess());
        }
        finally
        {
            api.close();
        }
    }

    @Test
    public void legacyTunnelAndTransact() throws Exception
    {
        AgentAPI legacy = AccessControlTest.connect(server.getPort());
        try
        {
            AttributeList al = new AttributeList();
            assertEquals(AgentAPI.SUCCESS, legacy.tunnel((short) 0, "127.0.0.1", null, null,
                new TunnelServiceRequest("smtransactems2", "SmExecuteCommand", null, LOGIN.getBytes()), al));
            assertEquals(164, al.getAttributeAt(0).id);
            assertTrue(new String(al.getAttributeAt(0).value).startsWith("<status=16>"));
            assertEquals(65536, legacy.getMaxTunnelBufSize());

            TliPacket request = new TliPacket();
            // Builds a type-12 packet with strings 143 and 144 and sends it raw. transact replaces
            // the buffer's contents with the reply.
            request.setMessageType(12);
            request.addString(143, "host");
            request.addString(144, "hco1");
            BinaryBuffer bb = new BinaryBuffer(request.toBytes());
            assertEquals(AgentAPI.SUCCESS, legacy.transact(AgentAPI.AUTH_SERVER, bb));
            TliPacket reply = TliPacket.fromBytes(bb.data);
            // bb.length must cover the whole reply array.
            assertEquals(bb.data.length, bb.length);
            assertEquals(2, reply.getMessageType());
            // The type-2 reply's attribute 144 names the server address and then repeats its port
            // three times, once per port field.
            assertEquals("policyserver=127.0.0.1," + server.getPort() + "," + server.getPort() + ","
                + server.getPort(), reply.getString(144));
            assertEquals(65536, legacy.getMaxTransactBufSize());
        }
        finally
        {
            legacy.unInit();
        }
    }
}
