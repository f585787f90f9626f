// A small working stand-in for the access-management policy server, for tests and the README, speaking the project's own TliPacket protocol.
package stub;

import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers TliPacket requests from the records of its data file (see stubs/policyserver.data) and
 * keeps sessions, session variables, tokens, registered hosts, agent instances and its agent keys
 * in memory. One thread per connection; every request but hello needs a hello on the connection.
 */
public class PolicyServer
{
    private static final String SEPARATOR = String.valueOf((char) 3);

    private static final SecureRandom random = new SecureRandom();

    // data file records, read once
    private String serverName = "ps";
    private Map hosts = new HashMap();
    private Map agents = new HashMap();
    private Map admins = new HashMap();
    private Map hostConfigs = new HashMap();
    private Map agentConfigs = new HashMap();
    private List realms = new ArrayList();
    private Map users = new HashMap();
    private List rules = new ArrayList();

    // run-time state
    private Map saRequests = Collections.synchronizedMap(new HashMap());
    private Map saResponses = Collections.synchronizedMap(new HashMap());
    private Map registeredHosts = Collections.synchronizedMap(new HashMap());
    private Map sessions = Collections.synchronizedMap(new HashMap());
    private Map tokens = Collections.synchronizedMap(new HashMap());
    private Map instances = Collections.synchronizedMap(new HashMap());
    private Set adminSpecs = Collections.synchronizedSet(new HashSet());
    private List audits = Collections.synchronizedList(new ArrayList());
    private byte[][] keys = new byte[4][16];

    private List listeners = new ArrayList();
    private List clients = Collections.synchronizedList(new ArrayList());
    private int port;

    static class Realm
    {
        String name, agent, prefix, credentials;
        int idle, max;
    }

    static class User
    {
        String password, dn;
        Map attributes = new LinkedHashMap();
    }

    static class Rule
    {
        String realm;
        List actions, users;
        List needs = new ArrayList();
        Map attributes = new LinkedHashMap();
    }

    static class Session
    {
        String id, spec, user;
        Realm realm;
        long start;
        volatile long last;
        volatile boolean ended;
        Map variables = Collections.synchronizedMap(new LinkedHashMap());
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port.
     */
    public static PolicyServer start(String dataFile, int port) throws IOException
    {
        return start(dataFile, port, "127.0.0.1");
    }

    /**
     * Starts a server on the given loopback address, e.g. "::1".
     */
    public static PolicyServer start(String dataFile, int port, String bindAddress) throws IOException
    {
        return new PolicyServer(dataFile, bindAddress, new int[] { port });
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: PolicyServer <datafile> [<address>:]<port> [<port>...]");
            System.exit(1);
        }
        // an address before the first port, e.g. [::1]:44442, is the one all ports bind to
        String bindAddress = "127.0.0.1";
        int colon = args[1].lastIndexOf(':');
        if (colon > 0)
        {
            bindAddress = args[1].substring(0, colon);
            args[1] = args[1].substring(colon + 1);
        }
        int[] ports = new int[args.length - 1];
        for (int i = 1; i < args.length; i++)
            ports[i - 1] = Integer.parseInt(args[i]);
        PolicyServer server = new PolicyServer(args[0], bindAddress, ports);
        for (int i = 0; i < server.listeners.size(); i++)
            System.out.println("policy server stand-in listening on " + bindAddress + ":"
                    + ((ServerSocket) server.listeners.get(i)).getLocalPort());
        // the connection threads are daemons, so the main thread waits for good
        Thread.currentThread().join();
    }

    private PolicyServer(String dataFile, String bindAddress, int[] ports) throws IOException
    {
        load(dataFile);
        for (int i = 0; i < keys.length; i++)
            random.nextBytes(keys[i]);
        if (bindAddress.startsWith("["))
            bindAddress = bindAddress.substring(1, bindAddress.length() - 1);
        InetAddress address = InetAddress.getByName(bindAddress);
        for (int i = 0; i < ports.length; i++)
        {
            ServerSocket listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(address, ports[i]));
            listeners.add(listener);
        }
        port = ((ServerSocket) listeners.get(0)).getLocalPort();
        for (int i = 0; i < listeners.size(); i++)
            accept((ServerSocket) listeners.get(i));
    }

    /**
     * The (first) port the server listens on.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Closes the listening sockets and every open connection.
     */
    public void stop()
    {
        for (int i = 0; i < listeners.size(); i++)
            close((ServerSocket) listeners.get(i));
        Object[] open = clients.toArray();
        for (int i = 0; i < open.length; i++)
            close((Socket) open[i]);
    }

    private void load(String dataFile) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        try
        {
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null)
            {
                number++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                try
                {
                    loadRecord(line);
                }
                catch (RuntimeException e)
                {
                    throw new IOException(dataFile + ":" + number + ": " + e);
                }
            }
        }
        finally
        {
            reader.close();
        }
    }

    private void loadRecord(String line)
    {
        String[] f = line.split("\\s+");
        if (f[0].equals("server"))
            serverName = f[1];
        else if (f[0].equals("host"))
            hosts.put(f[1], f[2]);
        else if (f[0].equals("agent"))
            agents.put(f[1], f[2]);
        else if (f[0].equals("admin"))
            admins.put(f[1], f[2]);
        else if (f[0].equals("hostconfig") || f[0].equals("agentconfig"))
        {
            Map configs = f[0].equals("hostconfig") ? hostConfigs : agentConfigs;
            List lines = (List) configs.get(f[1]);
            if (lines == null)
            {
                lines = new ArrayList();
                configs.put(f[1], lines);
            }
            // the rest of the line; the text \u0003 stands for the value separator
            lines.add(line.split("\\s+", 3)[2].replace("\\u0003", SEPARATOR));
        }
        else if (f[0].equals("realm"))
        {
            Realm realm = new Realm();
            realm.name = f[1];
            realm.agent = f[2];
            realm.prefix = f[3];
            realm.credentials = f[4];
            realm.idle = Integer.parseInt(f[5]);
            realm.max = Integer.parseInt(f[6]);
            realms.add(realm);
        }
        else if (f[0].equals("user"))
        {
            User user = new User();
            user.password = f[2];
            user.dn = f[3];
            putPairs(f, 4, user.attributes);
            users.put(f[1], user);
        }
        else if (f[0].equals("rule"))
        {
            Rule rule = new Rule();
            rule.realm = f[1];
            rule.actions = list(f[2]);
            rule.users = list(f[3]);
            if (f.length > 4 && f[4].startsWith("needs="))
            {
                rule.needs = list(f[4].substring(6));
                putPairs(f, 5, rule.attributes);
            }
            else
                putPairs(f, 4, rule.attributes);
            rules.add(rule);
        }
        else if (f[0].equals("sarequest"))
        {
            Map fields = new LinkedHashMap();
            putPairs(f, 2, fields);
            saRequests.put(f[1], fields);
        }
        else
            throw new IllegalArgumentException("unknown record " + f[0]);
    }

    private static void putPairs(String[] f, int from, Map target)
    {
        for (int i = from; i < f.length; i++)
        {
            int eq = f[i].indexOf('=');
            target.put(f[i].substring(0, eq), f[i].substring(eq + 1));
        }
    }

    private static List list(String commaList)
    {
        List items = new ArrayList();
        String[] parts = commaList.split(",");
        for (int i = 0; i < parts.length; i++)
            if (parts[i].length() > 0)
                items.add(parts[i]);
        return items;
    }

    private void accept(final ServerSocket listener)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                while (!listener.isClosed())
                {
                    try
                    {
                        final Socket socket = listener.accept();
                        clients.add(socket);
                        Thread connection = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                serve(socket);
                            }
                        }, "policy-server-connection");
                        connection.setDaemon(true);
                        connection.start();
                    }
                    catch (IOException e)
                    {
                        return;
                    }
                }
            }
        }, "policy-server-accept");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket)
    {
        long accepted = System.currentTimeMillis() / 1000;
        boolean helloDone = false;
        try
        {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true)
            {
                int length;
                try
                {
                    length = in.readInt();
                }
                catch (EOFException e)
                {
                    break;
                }
                if (length < 0)
                    break;
                byte[] body = new byte[length];
                in.readFully(body);
                TliPacket reply;
                try
                {
                    TliPacket request = TliPacket.fromBytes(body);
                    if (request.getMessageType() == 20)
                    {
                        reply = hello(request, accepted);
                        helloDone = reply.getMessageType() == 2;
                    }
                    else if (!helloDone)
                        reply = reject("No hello on this connection");
                    else
                        reply = handle(request);
                }
                catch (IOException e)
                {
                    reply = reject("Bad request: " + e.getMessage());
                }
                catch (RuntimeException e)
                {
                    reply = reject("Request failed: " + e);
                }
                byte[] bytes = reply.toBytes();
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            }
        }
        catch (IOException e)
        {
            // the peer went away or stop() closed the socket
        }
        finally
        {
            close(socket);
            clients.remove(socket);
        }
    }

    private TliPacket handle(TliPacket request)
    {
        switch (request.getMessageType())
        {
            case 21:
                return isProtected(request);
            case 22:
                return login(request);
            case 23:
                return validate(request);
            case 24:
                return authorize(request);
            case 25:
                return logout(request);
            case 26:
                return audit(request);
            case 27:
            case 28:
            case 29:
                return sessionVariables(request);
            case 6:
                return updateAttributes(request);
            case 7:
                return management(request);
            case 8:
                return tunnel(request);
            case 12:
                return config(request);
            case 141:
            case 142:
            case 143:
                return token(request);
            default:
                return reject("Unknown request type " + request.getMessageType());
        }
    }

    // 20: identity by host name, else agent name (agents, then hosts); without a host name any
    // host's secret is also accepted
    private TliPacket hello(TliPacket request, long accepted)
    {
        String hostName = request.getString(177);
        String agentName = request.getString(200);
        List secrets = new ArrayList();
        if (hostName != null)
            secrets.add(hostSecret(hostName));
        else if (agentName != null && (agents.get(agentName) != null || hostSecret(agentName) != null))
        {
            secrets.add(agents.get(agentName));
            secrets.addAll(hosts.values());
            synchronized (registeredHosts)
            {
                for (Iterator it = registeredHosts.values().iterator(); it.hasNext();)
                    secrets.add(((String[]) it.next())[0]);
            }
        }
        String nonce = request.getString(230);
        String proof = request.getString(231);
        for (Iterator it = secrets.iterator(); it.hasNext();)
        {
            String secret = (String) it.next();
            if (secret != null && nonce != null && proof != null && hmac(secret, nonce).equalsIgnoreCase(proof))
            {
                TliPacket reply = reply(2);
                reply.addString(217, serverName);
                reply.addString(232, "3");
                reply.addString(233, "65536");
                reply.addString(199, String.valueOf(accepted));
                return reply;
            }
        }
        return reject("Hello refused for " + (hostName != null ? "host " + hostName : "agent " + agentName));
    }

    private String hostSecret(String name)
    {
        String[] registered = (String[]) registeredHosts.get(name);
        return registered != null ? registered[0] : (String) hosts.get(name);
    }

    // 21
    private TliPacket isProtected(TliPacket request)
    {
        Realm realm = findRealm(request.getString(200), request.getString(201));
        if (realm == null)
            return reply(3);
        TliPacket reply = reply(2);
        reply.addString(204, realm.name);
        reply.addString(219, "06-" + realm.name);
        reply.addString(220, realm.credentials);
        return reply;
    }

    // 22; 127 = verify only
    private TliPacket login(TliPacket request)
    {
        Realm realm = realmOf(request);
        String userName = request.getString(210);
        User user = userName == null ? null : (User) users.get(userName);
        int reason = 0;
        if (realm == null)
            reason = 3;
        else if (user == null)
            reason = 1;
        else if (!user.password.equals(request.getString(211)))
            reason = 2;
        if (reason != 0)
        {
            TliPacket reply = reject(reason == 3 ? "No realm for the request"
                    : reason == 1 ? "Unknown user " + userName : "Wrong password for " + userName);
            reply.addAttribute(212, ByteBuffer.allocate(4).putInt(reason).array());
            return reply;
        }
        Session session = new Session();
        session.user = userName;
        session.realm = realm;
        session.start = System.currentTimeMillis();
        session.last = session.start;
        boolean verifyOnly = has(request, 127);
        if (!verifyOnly)
        {
            session.id = hex(16);
            session.spec = hex(24);
            sessions.put(session.id, session);
        }
        TliPacket reply = reply(2);
        addSession(reply, session, !verifyOnly);
        return reply;
    }

    // 23
    private TliPacket validate(TliPacket request)
    {
        Session session = session(request, true);
        if (session == null)
            return reject("Session not valid");
        session.last = System.currentTimeMillis();
        TliPacket reply = reply(2);
        addSession(reply, session, true);
        return reply;
    }

    // 24; 235 = resolved variables "name=value;name=value"
    private TliPacket authorize(TliPacket request)
    {
        Session session = session(request, true);
        if (session == null)
            return reject("Session not valid");
        session.last = System.currentTimeMillis();
        Realm realm = realmOf(request);
        String action = request.getString(202);
        Rule rule = null;
        for (int i = 0; realm != null && rule == null && i < rules.size(); i++)
        {
            Rule candidate = (Rule) rules.get(i);
            if (candidate.realm.equals(realm.name) && candidate.actions.contains(action)
                    && (candidate.users.contains("*") || candidate.users.contains(session.user)))
                rule = candidate;
        }
        if (rule == null)
            return reject("No rule allows " + action + " for " + session.user);
        Set resolved = new HashSet();
        String variables = request.getString(235);
        if (variables != null)
        {
            String[] pairs = variables.split(";");
            for (int i = 0; i < pairs.length; i++)
                if (pairs[i].indexOf('=') > 0)
                    resolved.add(pairs[i].substring(0, pairs[i].indexOf('=')));
        }
        StringBuffer missing = new StringBuffer();
        for (Iterator it = rule.needs.iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            if (!resolved.contains(name))
                missing.append(missing.length() > 0 ? "," : "").append(name);
        }
        if (missing.length() > 0)
        {
            TliPacket reply = reply(3);
            reply.addString(234, missing.toString());
            return reply;
        }
        TliPacket reply = reply(2);
        addNamed(reply, 157, rule.attributes);
        return reply;
    }

    // 25
    private TliPacket logout(TliPacket request)
    {
        Session session = session(request, true);
        if (session == null)
            return reject("Unknown session");
        session.ended = true;
        return reply(2);
    }

    // 26
    private TliPacket audit(TliPacket request)
    {
        Session session = session(request, true);
        if (session == null)
            return reject("Session not valid");
        audits.add(session.user + " " + request.getString(201) + " " + request.getString(202));
        return reply(2);
    }

    // 27 get, 28 set, 29 delete
    private TliPacket sessionVariables(TliPacket request)
    {
        Session session = session(request, false);
        if (session == null)
            return reject("Session not valid");
        TliPacket reply = reply(2);
        if (request.getMessageType() == 28)
        {
            session.variables.putAll(pairs(request));
            return reply;
        }
        List names = values(request, 140);
        if (request.getMessageType() == 29)
        {
            session.variables.keySet().removeAll(names);
            return reply;
        }
        synchronized (session.variables)
        {
            if (names.isEmpty())
                names.addAll(session.variables.keySet());
            for (Iterator it = names.iterator(); it.hasNext();)
            {
                String name = (String) it.next();
                if (session.variables.containsKey(name))
                    reply.addNamed(141, name, (String) session.variables.get(name));
            }
        }
        return reply;
    }

    // 6: the session user's attributes named by the 157 requests
    private TliPacket updateAttributes(TliPacket request)
    {
        Session session = session(request, true);
        if (session == null)
        {
            TliPacket reply = reply(3);
            reply.addAttribute(212, ByteBuffer.allocate(4).putInt(1).array());
            return reply;
        }
        User user = (User) users.get(session.user);
        TliPacket reply = reply(2);
        for (Iterator it = values(request, 157).iterator(); it.hasNext();)
        {
            String name = (String) it.next();
            if (user.attributes.containsKey(name))
                reply.addNamed(157, name, (String) user.attributes.get(name));
        }
        reply.addAttribute(212, ByteBuffer.allocate(4).putInt(0).array());
        return reply;
    }

    // 7: 148 "1" key update, "4" agent instance
    private TliPacket management(TliPacket request)
    {
        String command = request.getString(148);
        if ("1".equals(command))
        {
            TliPacket reply = reply(2);
            reply.addAttribute(190, keys[0]);
            reply.addAttribute(191, keys[1]);
            reply.addAttribute(192, keys[2]);
            reply.addAttribute(193, keys[3]);
            reply.addString(149, request.getString(149));
            return reply;
        }
        if ("4".equals(command))
        {
            Map instance = new HashMap();
            for (int id = 169; id <= 182; id++)
                instance.put(new Integer(id), request.getString(id));
            instances.put(request.getString(169), instance);
            TliPacket reply = reply(2);
            reply.addString(172, "3600");
            return reply;
        }
        return reject("Unknown management command " + command);
    }

    // 12: 143 agent|host, 144 name
    private TliPacket config(TliPacket request)
    {
        String type = request.getString(143);
        String name = request.getString(144);
        Map configs = "host".equals(type) ? hostConfigs : "agent".equals(type) ? agentConfigs : null;
        List lines = configs == null || name == null ? null : (List) configs.get(name);
        if (lines == null)
            return reject("Unknown " + type + " configuration object " + name);
        TliPacket reply = reply(2);
        for (Iterator it = lines.iterator(); it.hasNext();)
            reply.addString(144, ((String) it.next()).replace("{port}", String.valueOf(port)));
        return reply;
    }

    // 8: smtransactems2 / SmExecuteCommand with login and smregisterhost
    private TliPacket tunnel(TliPacket request)
    {
        String service = request.getString(161);
        String function = request.getString(162);
        String data = request.getString(164);
        if (!"smtransactems2".equals(service) || !"SmExecuteCommand".equals(function) || data == null)
            return text(3, "Unknown service " + service + " function " + function);
        String command = field(data, "command");
        if ("login".equals(command))
        {
            String password = (String) admins.get(field(data, "user"));
            if (password == null || !password.equals(field(data, "password")))
                return text(2, "<status=1>\n<message=Invalid administrator credentials>\n");
            String spec = hex(24);
            adminSpecs.add(spec);
            return text(2, "<status=16>\n<message=" + spec + ">\n");
        }
        if ("smregisterhost".equals(command))
        {
            String name = field(data, "name");
            String hostConfig = field(data, "hostconfobj");
            if (!adminSpecs.contains(field(data, "sessionspec")))
                return text(2, "<status=1>\n<message=Not logged in as an administrator>\n");
            if (name == null || name.length() == 0)
                return text(2, "<status=1>\n<message=No host name given>\n");
            if (hostConfig == null || !hostConfigs.containsKey(hostConfig))
                return text(2, "<status=1>\n<message=Unknown host configuration object " + hostConfig + ">\n");
            if (hostSecret(name) != null && !"true".equals(field(data, "overwritehost")))
                return text(2, "<status=1>\n<message=Host " + name + " already exists>\n");
            String secret = hex(24);
            registeredHosts.put(name, new String[] { secret, hostConfig, field(data, "rolloverenabled") });
            return text(2, "<status=16>\n<name=" + name + ">\n<secret=" + secret + ">\n");
        }
        return text(3, "<status=1>\n<message=Unknown command " + command + ">\n");
    }

    // "<key=value>\n" anywhere in the command text, also inside <params=...>
    private static String field(String data, String key)
    {
        int start = data.indexOf("<" + key + "=");
        if (start < 0)
            return null;
        start += key.length() + 2;
        int end = data.indexOf(">\n", start);
        return data.substring(start, end < 0 ? data.length() : end);
    }

    // 141 get, 142 set, 143 delete; 128 kind: 9 token, 10 SA request, 11 SA response
    private TliPacket token(TliPacket request)
    {
        int type = request.getMessageType();
        String kind = request.getString(128);
        Map pairs = pairs(request);
        if ("9".equals(kind))
        {
            String id = (String) pairs.get("AdvAuthTokenId");
            if (type == 142 && id != null && pairs.get("AdvAuthTokenData") != null)
            {
                tokens.put(id, pairs.get("AdvAuthTokenData"));
                return reply(2);
            }
            String data = type == 142 ? null : (String) (type == 143 || has(request, 127) ? tokens.remove(id) : tokens.get(id));
            if (data == null)
                return reply(3);
            TliPacket reply = reply(2);
            if (type == 141)
                reply.addString(141, data);
            return reply;
        }
        if ("10".equals(kind) && type == 141)
        {
            String said = (String) pairs.get("SAID");
            Map fields = (Map) (has(request, 127) ? saRequests.remove(said) : saRequests.get(said));
            if (fields == null)
                return reply(3);
            TliPacket reply = reply(2);
            addNamed(reply, 141, fields);
            return reply;
        }
        if ("11".equals(kind) && type == 142 && pairs.get("SAID") != null)
        {
            saResponses.put(pairs.remove("SAID"), pairs);
            return reply(2);
        }
        return reply(3);
    }

    private Realm findRealm(String agent, String resource)
    {
        Realm found = null;
        for (int i = 0; agent != null && resource != null && i < realms.size(); i++)
        {
            Realm realm = (Realm) realms.get(i);
            if (realm.agent.equals(agent) && resource.startsWith(realm.prefix)
                    && (found == null || realm.prefix.length() > found.prefix.length()))
                found = realm;
        }
        return found;
    }

    // by realm name (204), else by agent and resource
    private Realm realmOf(TliPacket request)
    {
        String name = request.getString(204);
        for (int i = 0; name != null && i < realms.size(); i++)
            if (((Realm) realms.get(i)).name.equals(name))
                return (Realm) realms.get(i);
        return findRealm(request.getString(200), request.getString(201));
    }

    // the valid session named by 205 (and 209 when checkSpec), or null
    private Session session(TliPacket request, boolean checkSpec)
    {
        String id = request.getString(205);
        Session session = id == null ? null : (Session) sessions.get(id);
        if (session == null || session.ended || (checkSpec && !session.spec.equals(request.getString(209))))
            return null;
        long now = System.currentTimeMillis();
        if (now - session.last >= session.realm.idle * 1000L || now - session.start >= session.realm.max * 1000L)
            return null;
        return session;
    }

    private void addSession(TliPacket reply, Session session, boolean withIds)
    {
        if (withIds)
        {
            reply.addString(205, session.id);
            reply.addString(209, session.spec);
        }
        reply.addString(225, String.valueOf(session.realm.idle));
        reply.addString(226, String.valueOf(session.realm.max));
        reply.addString(154, String.valueOf(session.start / 1000));
        reply.addString(155, String.valueOf(session.last / 1000));
        User user = (User) users.get(session.user);
        reply.addString(210, session.user);
        reply.addString(218, user.dn);
        addNamed(reply, 157, user.attributes);
    }

    private static void addNamed(TliPacket reply, int id, Map values)
    {
        for (Iterator it = values.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            reply.addNamed(id, (String) entry.getKey(), (String) entry.getValue());
        }
    }

    // 140 name / 141 value pairs
    private static Map pairs(TliPacket request)
    {
        Map pairs = new LinkedHashMap();
        String name = null;
        for (Iterator it = request.getAttributes().iterator(); it.hasNext();)
        {
            ResponseAttribute attribute = (ResponseAttribute) it.next();
            if (attribute.getAttributeId() == 140)
                name = utf8(attribute.getValue());
            else if (attribute.getAttributeId() == 141 && name != null)
            {
                pairs.put(name, utf8(attribute.getValue()));
                name = null;
            }
        }
        return pairs;
    }

    private static List values(TliPacket request, int id)
    {
        List values = new ArrayList();
        for (Iterator it = request.getAttributes().iterator(); it.hasNext();)
        {
            ResponseAttribute attribute = (ResponseAttribute) it.next();
            if (attribute.getAttributeId() == id)
                values.add(utf8(attribute.getValue()));
        }
        return values;
    }

    private static boolean has(TliPacket request, int id)
    {
        return !values(request, id).isEmpty();
    }

    private static TliPacket reply(int type)
    {
        TliPacket reply = new TliPacket();
        reply.setMessageType(type);
        return reply;
    }

    private static TliPacket reject(String message)
    {
        TliPacket reply = reply(3);
        reply.addString(158, message);
        return reply;
    }

    private static TliPacket text(int type, String text)
    {
        TliPacket reply = reply(type);
        reply.addString(164, text);
        return reply;
    }

    private static String hmac(String secret, String nonce)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            return toHex(mac.doFinal(nonce.getBytes("UTF-8")));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private static String hex(int bytes)
    {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return toHex(value);
    }

    private static String toHex(byte[] value)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < value.length; i++)
            text.append(Character.forDigit((value[i] >> 4) & 15, 16)).append(Character.forDigit(value[i] & 15, 16));
        return text.toString();
    }

    private static String utf8(byte[] value)
    {
        try
        {
            return value == null ? null : new String(value, "UTF-8");
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.toString());
        }
    }

    private static void close(ServerSocket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    private static void close(Socket socket)
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }
}
