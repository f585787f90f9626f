package com.ca.siteminder.sdk.agentapi.connection;

/**
 * One policy server of a cluster: its host and its accounting, authentication and authorization
 * ports.
 */
public class ServerEntry
{
    private String name;
    private int accountingPort;
    private int authenticationPort;
    private int authorizationPort;

    public ServerEntry(String name, int accountingPort, int authenticationPort,
                       int authorizationPort)
    {
        this.name = name;
        this.accountingPort = accountingPort;
        this.authenticationPort = authenticationPort;
        this.authorizationPort = authorizationPort;
    }

    /**
     * The host of the server.
     */
    public String getName()
    {
        return name;
    }

    public int getAccountingPort()
    {
        return accountingPort;
    }

    public int getAuthenticationPort()
    {
        return authenticationPort;
    }

    public int getAuthorizationPort()
    {
        return authorizationPort;
    }
}
