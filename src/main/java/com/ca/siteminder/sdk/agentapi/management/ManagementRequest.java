package com.ca.siteminder.sdk.agentapi.management;

/**
 * A management command (attribute 148) and its data (attribute 149).
 */
public class ManagementRequest
{
	private int		command;

	private String	data;

	public ManagementRequest(int command, String data)
	{
		this.command = command;
		this.data = data;
	}

	public int getCommand()
	{
		return command;
	}

	public String getData()
	{
		return data;
	}
}
