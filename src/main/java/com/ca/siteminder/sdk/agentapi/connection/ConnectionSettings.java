package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.AgentApiUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * What an agent connection needs: the clusters of policy servers, the agent's name, host name and
 * shared secret, the socket counts, the request timeout, the failover flag and threshold and the
 * FIPS mode.
 */
public class ConnectionSettings
{
    /**
     * List of clusters, each a List of ServerEntry.
     */
    private List clusters = new ArrayList();

    private String agentName;
    private String sharedSecret;
    private String hostName;
    private int minSocketsPerPort;
    private int maxSocketsPerPort;
    private int newSocketStep;

    /**
     * Seconds to wait for a reply.
     */
    private int requestTimeout;
    private boolean failover;
    private int failoverThreshold;

    /**
     * 0 = not set.
     */
    private int fipsMode = 0;

    /**
     * @param clusters List of clusters, each a List of server strings
     *        "host,acctPort,authPort,azPort" or "host:port" (all three ports alike);
     *        null = one cluster holding address.
     * @param address A server string, used only when clusters is null; may be null.
     * @throws ConnectionException A server string cannot be read.
     */
    public ConnectionSettings(List clusters, String address, String agentName,
                              String sharedSecret, int minSocketsPerPort, int maxSocketsPerPort,
                              int newSocketStep, int requestTimeout, boolean failover,
                              int failoverThreshold, String hostName)
        throws ConnectionException
    {
        this.agentName = agentName;
        this.sharedSecret = sharedSecret;
        this.minSocketsPerPort = minSocketsPerPort;
        this.maxSocketsPerPort = maxSocketsPerPort;
        this.newSocketStep = newSocketStep;
        this.requestTimeout = requestTimeout;
        this.failover = failover;
        this.failoverThreshold = failoverThreshold;
        this.hostName = hostName;

        if (clusters == null)
        {
            clusters = new ArrayList();
            if (address != null)
            {
                List servers = new ArrayList();
                servers.add(address);
                clusters.add(servers);
            }
        }
        for (int i = 0; i < clusters.size(); i++)
        {
            List servers = (List) clusters.get(i);
            List entries = new ArrayList();
            for (int j = 0; j < servers.size(); j++)
                entries.add(parseServer((String) servers.get(j)));
            this.clusters.add(entries);
        }
    }

    /**
     * Reads "host,acctPort,authPort,azPort", or "host:port" / "[v6addr]:port" for one port.
     */
    private static ServerEntry parseServer(String server)
        throws ConnectionException
    {
        String[] parts = server.split(",");
        try
        {
            if (parts.length == 4)
                return new ServerEntry(parts[0].trim(), Integer.parseInt(parts[1].trim()),
                                       Integer.parseInt(parts[2].trim()),
                                       Integer.parseInt(parts[3].trim()));
            InetSocketAddress address = AgentApiUtil.parseAddress(server.trim());
            int port = address.getPort();
            return new ServerEntry(address.getHostString(), port, port, port);
        }
        catch (RuntimeException e)
        {
            throw new ConnectionException(-1, "Invalid policy server: " + server, e);
        }
    }

    /**
     * Adds a server to a cluster.
     * @param cluster The cluster's number, from 1; missing clusters before it are added empty.
     */
    public void addServer(int cluster, String host, int accountingPort, int authenticationPort,
                          int authorizationPort)
    {
        while (clusters.size() < cluster)
            clusters.add(new ArrayList());
        ((List) clusters.get(cluster - 1)).add(
            new ServerEntry(host, accountingPort, authenticationPort, authorizationPort));
    }

    /**
     * @return List of clusters, each a List of ServerEntry.
     */
    public List getClusters()
    {
        return clusters;
    }

    public String getAgentName()
    {
        return agentName;
    }

    public String getHostName()
    {
        return hostName;
    }

    public String getSharedSecret()
    {
        return sharedSecret;
    }

    /**
     * @return Seconds to wait for a reply.
     */
    public int getRequestTimeout()
    {
        return requestTimeout;
    }

    public boolean isFailover()
    {
        return failover;
    }

    public int getFailoverThreshold()
    {
        return failoverThreshold;
    }

    /**
     * @return The FIPS mode, 0 when not set.
     */
    public int getFipsMode()
    {
        return fipsMode;
    }

    public void setFipsMode(int fipsMode)
    {
        this.fipsMode = fipsMode;
    }
}
