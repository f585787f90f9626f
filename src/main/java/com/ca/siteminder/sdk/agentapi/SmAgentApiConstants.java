package com.ca.siteminder.sdk.agentapi;

/**
 * The constants shared by the agent API classes.
 */
public interface SmAgentApiConstants extends AttributeIds
{
}
