package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.accesscontrol.UserIdentity;

import java.util.List;

/**
 * What a decoded single sign-on token holds.
 */
public class SessionTokenInfo
{
	private int				version;

	private boolean			thirdParty;

	private String			updatedToken;

	private UserIdentity	userIdentity;

	private List			attributes;

	/**
	 * @param version		Token format version.
	 * @param thirdParty	Whether the token is a third-party token.
	 * @param updatedToken	The token with a new access time, or null when not updated.
	 * @param userIdentity	The session of the token.
	 * @param attributes	The token's attributes (ResponseAttribute).
	 */
	public SessionTokenInfo(int version, boolean thirdParty, String updatedToken,
			UserIdentity userIdentity, List attributes)
	{
		this.version = version;
		this.thirdParty = thirdParty;
		this.updatedToken = updatedToken;
		this.userIdentity = userIdentity;
		this.attributes = attributes;
	}

	public int getVersion()
	{
		return version;
	}

	public boolean isThirdParty()
	{
		return thirdParty;
	}

	public String getUpdatedToken()
	{
		return updatedToken;
	}

	public UserIdentity getUserIdentity()
	{
		return userIdentity;
	}

	public List getAttributes()
	{
		return attributes;
	}
}
