package talbevel.siteminder.javaagent;

/**
 * What an agent instance reports about itself to the policy server (setAgentInstanceInfo).
 */
public class AgentInstanceDef
{
    public String agentConfigObjectName = "";
    public String hostConfigObjectName = "";
    public String hostName = "";
    public String systemIpAddresses = "";
    public String osType = "";
    public String productType = "";
    public String productSubType = "";
    public String productVersion = "";
    public String fipsMode = "";
    /**
     * The file the instance's guid is kept in.
     */
    public String agentIdFile = "";
    public String guid = "";
    /**
     * Seconds between reports.
     */
    public long refreshInterval;

    public AgentInstanceDef()
    {
    }
}
