package com.ca.siteminder.sdk.agentapi.services;

/**
 * A request to a service behind the tunnel: service and function name, optional parameters and
 * the data.
 */
public class ServiceRequest
{
	private String serviceName;
	private String functionName;
	private String parameters;
	private byte[] data;

	public ServiceRequest(String serviceName, String functionName, String parameters, byte[] data)
	{
		this.serviceName = serviceName;
		this.functionName = functionName;
		this.parameters = parameters;
		this.data = data;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public String getFunctionName()
	{
		return functionName;
	}

	public String getParameters()
	{
		return parameters;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
