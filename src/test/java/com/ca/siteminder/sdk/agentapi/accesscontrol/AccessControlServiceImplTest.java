/*
 * Tests the access-control, session, services-tunnel and management clients over a real connection
 * to an in-process TCP listener that speaks length-prefixed TliPacket frames. start binds an
 * ephemeral port and runs a daemon thread that hands the accepted socket to serve. serve answers
 * the hello inline, records every other request in requests and answers it with the head of
 * replies. Each test therefore queues its reply before making the call, then checks sent(i), the
 * i-th non-hello request, together with how the reply was mapped into a result.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.SmException;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.ca.siteminder.sdk.agentapi.management.AgentManagementImpl;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceResult;
import com.ca.siteminder.sdk.agentapi.management.ManagementRequest;
import com.ca.siteminder.sdk.agentapi.services.AgentApiServiceImpl;
import com.ca.siteminder.sdk.agentapi.services.ServiceRequest;
import com.ca.siteminder.sdk.agentapi.services.ServicesException;
import com.ca.siteminder.sdk.agentapi.services.ServicesResponse;
import com.ca.siteminder.sdk.agentapi.session.SessionException;
import com.ca.siteminder.sdk.agentapi.session.SessionManagementServiceImpl;
import com.ca.siteminder.sdk.agentapi.session.SessionResponse;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The modern services over a real AgentConnection to a loopback listener that answers the hello
 * and then each request with the next reply the test queued.
 */
public class AccessControlServiceImplTest
{
  private ServerSocket server;
  /**
   * Written by the listener thread and read by the test thread through sent and size, hence the
   * synchronized wrapper.
   */
  private final List requests = Collections.synchronizedList(new ArrayList());
  /**
   * Filled by the test thread in queue and drained by the listener in serve, so both sides lock on
   * the list itself.
   */
  private final LinkedList replies = new LinkedList();
  private AgentConnection connection;

  private final AccessControlRequest client = new AccessControlRequest("10.0.0.1");
  private final RequestContext context = new RequestContext(null, "web1", "/app/a", "GET");
  private final ResourceTarget realm = new ResourceTarget("realm1", null, 0);
  /**
   * Its "sid1" is what authorizeWithVariables later sends as attribute 205.
   */
  private final UserIdentity session = new UserIdentity(0, 0, 0, 0, 0, "sid1", "spec1");

  @Before
  public void start() throws Exception
  {
    // Port 0 lets the OS pick a free port, whose number is then put into the connection address.
    server = new ServerSocket(0);
    Thread listener = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          // serve only ever leaves by an exception, including end of stream when the connection
          // closes, and that exception also ends this loop. In practice one client connection is
          // served per test.
          while (true)
            serve(server.accept());
        }
        catch (Exception e)
        {
          // socket closed by the test
        }
      }
    });
    // Daemon, so a thread still blocked in accept cannot keep the JVM alive.
    listener.setDaemon(true);
    listener.start();
    // Created only after the listener is running, because creation performs the hello exchange
    // that serve answers; AgentConnectionTest shows a refused hello throwing from
    // createFromSettings.
    connection = AgentConnection.createFromSettings(new ConnectionSettings(null,
        "127.0.0.1:" + server.getLocalPort(), "agent1", "secret", 2, 2, 2, 60, false, 0, null));
  }

  @After
  public void stop() throws Exception
  {
    connection.close();
    server.close();
  }

  private void serve(Socket socket) throws Exception
  {
    DataInputStream in = new DataInputStream(socket.getInputStream());
    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    while (true)
    {
      // Each frame is a 4-byte big-endian length followed by that many body bytes; readFully
      // blocks until the whole body has arrived.
      byte[] body = new byte[in.readInt()];
      in.readFully(body);
      TliPacket request = TliPacket.fromBytes(body);
      TliPacket reply;
      // Hello packets are answered here and never recorded, so index 0 in requests is the first
      // service call.
      if (request.getMessageType() == 20)
      {
        reply = reply(2);
        reply.addString(217, "ps1");
        reply.addString(233, "16");
      }
      else
      {
        requests.add(request);
        synchronized (replies)
        {
          // removeFirst throws NoSuchElementException when no reply was queued, which ends serve
          // and the listener thread.
          reply = (TliPacket) replies.removeFirst();
        }
      }
      byte[] bytes = reply.toBytes();
      out.writeInt(bytes.length);
      out.write(bytes);
      out.flush();
    }
  }

  private static TliPacket reply(int type)
  {
    TliPacket packet = new TliPacket();
    packet.setMessageType(type);
    return packet;
  }

  /**
   * Returns the same packet object that will be served, so callers can add attributes after
   * queuing as long as they do it before the call that consumes it.
   */
  private TliPacket queue(int type)
  {
    TliPacket packet = reply(type);
    synchronized (replies)
    {
      replies.add(packet);
    }
    return packet;
  }

  private TliPacket sent(int index)
  {
    return (TliPacket) requests.get(index);
  }

  /**
   * Catching SmException around Runnable.run only compiles because it is unchecked. fail throws,
   * so the trailing return is never reached.
   */
  private static int codeOf(Runnable call)
  {
    try
    {
      call.run();
    }
    catch (SmException e)
    {
      return e.getCode();
    }
    fail("no exception");
    return 0;
  }

  @Test
  public void accessControlBuildsRequestsAndMapsReplies()
  {
    final AccessControlServiceImpl api = new AccessControlServiceImpl(connection);

    TliPacket isProtected = queue(2);
    isProtected.addString(204, "realm1");
    isProtected.addString(219, "oid1");
    isProtected.addString(220, "1");
    // The check goes out as type 21 with the client IP in 208, the agent name from the connection
    // settings in 200 and the resource in 201. The reply's 219 and 220 come back as the realm OID
    // and the credentials value 1.
    AccessControlResponse access = api.checkAccess("t1", client, context);
    assertEquals(21, sent(0).getMessageType());
    assertEquals("10.0.0.1", sent(0).getString(208));
    assertEquals("agent1", sent(0).getString(200));
    assertEquals("/app/a", sent(0).getString(201));
    assertTrue(access.isSuccess());
    assertEquals("oid1", access.getResourceTarget().getRealmOid());
    assertEquals(1, access.getResourceTarget().getCredentials());

    TliPacket login = queue(2);
    login.addString(205, "sid9");
    login.addString(209, "spec9");
    login.addString(225, "600");
    login.addString(154, "100");
    login.addString(155, "150");
    // The login reply carries five string attributes (205, 209, 225, 154, 155), and all five come
    // back in getAttributes. 205 becomes Spc3, 225 becomes the idle timeout 600 and 154 becomes
    // the auth time 100.
    AuthorizationResult result = api.authorizeWithReason("t2", client, context, realm,
                                                         new AuthContext("alice", "pw"), 0);
    assertEquals(22, sent(1).getMessageType());
    assertEquals("alice", sent(1).getString(210));
    // A plain login sends no attribute 127, unlike authorizeDetailed below, which sends it empty.
    assertNull(sent(1).getString(127));
    assertTrue(result.isSuccess());
    assertEquals("sid9", result.getUserIdentity().getSpc3());
    assertEquals(600, result.getUserIdentity().getIdleTimeout());
    assertEquals(100, result.getUserIdentity().getAuthTime());
    assertEquals(5, result.getAttributes().size());

    // verify only: 127 sent; a reject carries the reason as a 4-byte int
    queue(3).addAttribute(212, new byte[] { 0, 0, 0, 7 });
    AccessControlResult checked = api.authorizeDetailed("t3", client, context, realm,
                                                        new AuthContext("alice", "bad"), 0);
    assertEquals("", sent(2).getString(127));
    assertFalse(checked.isSuccess());
    // The bytes 0,0,0,7 read as a big-endian int give 7. A reject yields no user identity.
    assertEquals(7, checked.getReason());
    assertNull(checked.getUserIdentity());

    // a reject carrying 234 names the variables still needed
    queue(3).addString(234, "dept,role");
    // Authorizing with an existing identity sends type 24, with the identity's session id in 205
    // and the variable string in 235.
    AuthorizationResponse vars = api.authorizeWithVariables("t4", client, context, realm, session,
                                                            0, null, "a=1");
    assertEquals(24, sent(3).getMessageType());
    assertEquals("sid1", sent(3).getString(205));
    assertEquals("a=1", sent(3).getString(235));
    assertTrue(vars.isUnresolved());
    assertEquals("dept,role", vars.getUnresolvedVariables());
  }

  @Test
  public void accessControlFaults()
  {
    final AccessControlServiceImpl api = new AccessControlServiceImpl(connection);
    // A reply of type 9, neither the 2 nor the 3 seen elsewhere, surfaces as code -1.
    queue(9);
    assertEquals(-1, codeOf(new Runnable()
    {
      public void run()
      {
        api.authorizeForIdentity("t", client, context, realm, session);
      }
    }));
    // missing session: refused before anything is sent
    assertEquals(-4, codeOf(new Runnable()
    {
      public void run()
      {
        api.authorizeByIdentity("t", client, null, 0);
      }
    }));
    // Only the first call reached the listener, which proves that the null-identity call was
    // refused locally.
    assertEquals(1, requests.size());
    try
    {
      // A service built on a null connection fails with AgentException code -3 without touching
      // the network.
      new AccessControlServiceImpl(null).checkAccess("t", client, context);
      fail("no exception");
    }
    catch (AgentException e)
    {
      assertEquals(-3, e.getCode());
    }
  }

  @Test
  public void sessionVariables()
  {
    final SessionManagementServiceImpl api = new SessionManagementServiceImpl(connection);
    queue(2);
    List variables = new ArrayList();
    variables.add(new ResponseAttribute(0, 0, 0, "color", "blue".getBytes()));
    // Each session variable is sent as a name in 140 and a value in 141 on a type 28 request.
    assertTrue(api.createSession("t", "sid1", context, variables).isSuccess());
    assertEquals(28, sent(0).getMessageType());
    assertEquals("sid1", sent(0).getString(205));
    assertEquals("color", sent(0).getString(140));
    assertEquals("blue", sent(0).getString(141));

    queue(3);
    // A type 3 reply gives an unsuccessful response rather than an exception. With no variables
    // passed, no 140 is sent.
    SessionResponse unknown = api.validateSession("t", "gone", null, null);
    assertFalse(unknown.isSuccess());
    assertEquals(27, sent(1).getMessageType());
    assertNull(sent(1).getString(140));

    // An unexpected reply type 0 to a refresh throws SessionException with -1 instead of returning
    // a failed response.
    queue(0);
    try
    {
      api.refreshSession("t", "sid1", null, Collections.singletonList("color"));
      fail("no exception");
    }
    catch (SessionException e)
    {
      assertEquals(-1, e.getCode());
    }
  }

  @Test
  public void servicesTunnel()
  {
    AgentApiServiceImpl api = new AgentApiServiceImpl(connection);
    try
    {
      // Refused with -4 before anything is written, as the request count of zero confirms.
      api.sendTunnelRequest(null, null, null, new ServiceRequest("svc", "fn", null, new byte[17]));
      fail("no exception");
    }
    catch (ServicesException e)
    {
      assertEquals(-4, e.getCode());
    }
    assertEquals(0, requests.size());

    queue(2).addString(164, "done");
    // Tunnel requests go out as type 8 with the service name in 161 and the client IP in 208. The
    // reply's attributes are returned in order, so 164 comes first.
    ServicesResponse response = api.sendTunnelRequest(null, client, null,
        new ServiceRequest("svc", "fn", "p", "data".getBytes()));
    assertEquals(8, sent(0).getMessageType());
    assertEquals("svc", sent(0).getString(161));
    assertEquals("10.0.0.1", sent(0).getString(208));
    assertTrue(response.isSuccess());
    assertEquals(164, ((ResponseAttribute) response.getAttributes().get(0)).getAttributeId());
  }

  @Test
  public void managementReject()
  {
    // Queued before the management client is even built, because the listener may only answer
    // queued replies.
    queue(3).addString(158, "unknown command");
    AgentInstanceResult result = new AgentManagementImpl(connection)
        .doManagement(new ManagementRequest(5, "x"));
    // The numeric command 5 travels as the text "5" in 148 and its argument in 149. A reject still
    // exposes the one attribute it carried.
    assertEquals(7, sent(0).getMessageType());
    assertEquals("5", sent(0).getString(148));
    assertEquals("x", sent(0).getString(149));
    assertFalse(result.isSuccess());
    assertEquals(1, result.getAttributes().size());
  }
}
