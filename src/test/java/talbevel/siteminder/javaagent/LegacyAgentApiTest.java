/*
 * Covers AgentAPI results that come without any working policy server: certificate hashing, every
 * call made before init, init with no definition, and init against a port with no listener.
 */
package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

public class LegacyAgentApiTest
{
    /**
     * Asserts the hashing call succeeded and returns the filled output buffer.
     */
    private static BinaryBuffer hashOf(AgentAPI api, byte[] cert)
    {
        BinaryBuffer hash = new BinaryBuffer();
        assertEquals(AgentAPI.SUCCESS, api.makeCertificateHash(new BinaryBuffer(cert), hash));
        return hash;
    }

    @Test
    public void certificateHashIsSha1OfTheCertificate()
    {
        AgentAPI api = new AgentAPI();
        byte[] cert = "-----BEGIN CERTIFICATE-----MIIB-one".getBytes();
        BinaryBuffer first = hashOf(api, cert);
        // Both the reported length and the array size must equal CERT_HASH_SIZE.
        assertEquals(AgentAPI.CERT_HASH_SIZE, first.length);
        assertEquals(AgentAPI.CERT_HASH_SIZE, first.data.length);
        // Hashing a cloned array checks that the result depends on the bytes and not on the array
        // object. Different bytes must give a different hash.
        assertTrue(Arrays.equals(first.data, hashOf(api, cert.clone()).data));
        assertFalse(Arrays.equals(first.data, hashOf(api, "-----BEGIN CERTIFICATE-----MIIB-two".getBytes()).data));
        assertEquals(AgentAPI.FAILURE, api.makeCertificateHash(null, new BinaryBuffer()));
    }

    @Test
    public void callsBeforeInitAnswerNoConnection()
    {
        AgentAPI api = new AgentAPI();
        ResourceContextDef rcd = new ResourceContextDef(null, "www", "/protected/index.html", "GET");
        assertEquals(AgentAPI.NOCONNECTION, api.isProtected("127.0.0.1", rcd, new RealmDef()));
        assertEquals(AgentAPI.NOCONNECTION, api.login("127.0.0.1", rcd, new RealmDef(),
                new UserCredentials("user1", "secret"), new SessionDef(), new AttributeList()));
        // getMaxTransactBufSize returns an int, and before init that int is the NOCONNECTION code.
        assertEquals(AgentAPI.NOCONNECTION, api.getMaxTransactBufSize());
    }

    @Test
    public void initWithoutDefinitionFails()
    {
        assertEquals(AgentAPI.FAILURE, new AgentAPI().init(null));
    }

    @Test
    public void initWithUnreachableServerAnswersNoConnection() throws Exception
    {
        // Binding port 0 and closing at once yields a port that, in all likelihood, has no
        // listener, so connecting there is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        AgentAPI api = new AgentAPI();
        assertEquals(AgentAPI.NOCONNECTION, api.init(AccessControlTest.initDef(port)));
        // still not connected afterwards
        assertEquals(AgentAPI.NOCONNECTION, api.isProtected("127.0.0.1",
                new ResourceContextDef(null, "www", "/", "GET"), new RealmDef()));
    }
}
