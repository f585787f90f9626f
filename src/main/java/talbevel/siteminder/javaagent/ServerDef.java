package talbevel.siteminder.javaagent;

/**
 * One policy server of an InitDef: its address, its three ports, the cluster it belongs to and the
 * socket settings used for it.
 */
public class ServerDef
{
    public String serverIpAddress;
    public int connectionMin;
    public int connectionMax;
    public int connectionStep;
    /**
     * Request timeout in seconds.
     */
    public int timeout;
    public int authorizationPort;
    public int authenticationPort;
    public int accountingPort;
    /**
     * Cluster number, counted from 1.
     */
    public int clusterSeq;

    public ServerDef()
    {
    }
}
