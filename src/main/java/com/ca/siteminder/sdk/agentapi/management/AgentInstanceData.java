/*
 * Holds the description of one agent instance as twelve properties, each a private field with a
 * plain getter and setter that store and return the value unchanged, with no checking or
 * conversion. Every String field starts as "" and the interval as 0, so a new object reads back
 * empty values rather than null until a setter is given null.
 */
package com.ca.siteminder.sdk.agentapi.management;

/**
 * Description of an agent instance, sent by AgentInstanceTask. Strings default to "", the
 * refresh interval (seconds) to 0.
 */
public class AgentInstanceData
{
	private String	agentConfigObjectName	= "";

	private String	agentIdFile				= "";

	private String	fipsMode				= "";

	private String	guid					= "";

	private String	hostConfigObjectName	= "";

	private String	hostName				= "";

	private String	osType					= "";

	private String	productSubType			= "";

	private String	productType				= "";

	private String	productVersion			= "";

	/**
	 * The only numeric property. getRefreshIntervalSeconds reads it and setRefreshInterval writes
	 * it, with no unit conversion between the two.
	 */
	private long	refreshInterval			= 0;

	/**
	 * Kept as one String; nothing here splits or checks it, so any list format is returned exactly
	 * as set.
	 */
	private String	systemIpAddresses		= "";

	/**
	 * Leaves every field at its default, so callers fill the object through the setters.
	 */
	public AgentInstanceData()
	{
	}

	public String getAgentConfigObjectName()
	{
		return agentConfigObjectName;
	}

	public void setAgentConfigObjectName(String agentConfigObjectName)
	{
		// Null is accepted and stored, and the getter then returns null instead of the "" default;
		// the same holds for every String setter.
		this.agentConfigObjectName = agentConfigObjectName;
	}

	public String getAgentIdFile()
	{
		return agentIdFile;
	}

	public void setAgentIdFile(String agentIdFile)
	{
		this.agentIdFile = agentIdFile;
	}

	public String getFipsMode()
	{
		return fipsMode;
	}

	public void setFipsMode(String fipsMode)
	{
		this.fipsMode = fipsMode;
	}

	public String getGuid()
	{
		return guid;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getHostConfigObjectName()
	{
		return hostConfigObjectName;
	}

	public void setHostConfigObjectName(String hostConfigObjectName)
	{
		this.hostConfigObjectName = hostConfigObjectName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getOsType()
	{
		return osType;
	}

	public void setOsType(String osType)
	{
		this.osType = osType;
	}

	public String getProductSubType()
	{
		return productSubType;
	}

	public void setProductSubType(String productSubType)
	{
		this.productSubType = productSubType;
	}

	public String getProductType()
	{
		return productType;
	}

	public void setProductType(String productType)
	{
		this.productType = productType;
	}

	public String getProductVersion()
	{
		return productVersion;
	}

	public void setProductVersion(String productVersion)
	{
		this.productVersion = productVersion;
	}

	/**
	 * @return The refresh interval in seconds.
	 */
	public long getRefreshIntervalSeconds()
	{
		return refreshInterval;
	}

	/**
	 * @param refreshInterval	The refresh interval in seconds.
	 */
	public void setRefreshInterval(long refreshInterval)
	{
		this.refreshInterval = refreshInterval;
	}

	public String getSystemIpAddresses()
	{
		return systemIpAddresses;
	}

	public void setSystemIpAddresses(String systemIpAddresses)
	{
		this.systemIpAddresses = systemIpAddresses;
	}
}
