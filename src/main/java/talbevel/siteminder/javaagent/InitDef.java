/*
 * Holds the settings for AgentAPI.init as plain fields with getters and setters, plus a growing
 * list of ServerDef entries; nothing is checked or defaulted, so unset strings stay null, numbers
 * stay 0 and failover stays false.
 */
package talbevel.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent configuration passed to AgentAPI.init: agent name, shared secret, failover settings,
 * crypto mode and the policy servers.
 */
public class InitDef
{
    private String agentName;
    private String sharedSecret;
    private boolean failover;
    private int failoverThreshold;
    /**
     * 0 means not set.
     */
    private int cryptoOpMode;
    private String configFile;
    /**
     * Starts empty; addServerDef appends, so servers keep the order they were added in, and
     * duplicates are kept.
     */
    private List serverDefs = new ArrayList();

    public InitDef()
    {
    }

    public String getAgentName()
    {
        return agentName;
    }

    public void setAgentName(String agentName)
    {
        this.agentName = agentName;
    }

    public String getSharedSecret()
    {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret)
    {
        this.sharedSecret = sharedSecret;
    }

    public boolean getFailover()
    {
        return failover;
    }

    public void setFailover(boolean failover)
    {
        this.failover = failover;
    }

    public int getFailoverThreshold()
    {
        return failoverThreshold;
    }

    public void setFailoverThreshold(int failoverThreshold)
    {
        this.failoverThreshold = failoverThreshold;
    }

    public int getCryptoOpMode()
    {
        return cryptoOpMode;
    }

    public void setCryptoOpMode(int cryptoOpMode)
    {
        // Any int is stored as given; 0 keeps meaning not set.
        this.cryptoOpMode = cryptoOpMode;
    }

    public String getConfigFile()
    {
        return configFile;
    }

    public void setConfigFile(String configFile)
    {
        this.configFile = configFile;
    }

    public void addServerDef(ServerDef serverDef)
    {
        serverDefs.add(serverDef);
    }

    /**
     * The ServerDefs in the order they were added.
     */
    public List getServerDefs()
    {
        // Returns the live list, not a copy, so changes made through it change this InitDef.
        return serverDefs;
    }
}
