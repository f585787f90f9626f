package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The agent, server, resource and action a request is about.
 */
public class RequestContext
{
  private String agentName;
  private String server;
  private String resource;
  private String action;

  /**
   * @param agentName The agent name, or null for the agent name of the connection.
   * @param server The server (attribute 217).
   * @param resource The resource (attribute 201).
   * @param action The action (attribute 202).
   */
  public RequestContext(String agentName, String server, String resource, String action)
  {
    this.agentName = agentName;
    this.server = server;
    this.resource = resource;
    this.action = action;
  }

  public String getAgentName()
  {
    return agentName;
  }

  public String getServer()
  {
    return server;
  }

  public String getResource()
  {
    return resource;
  }

  public String getAction()
  {
    return action;
  }
}
