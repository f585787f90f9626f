package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.ServiceResponse;

import java.util.List;

/**
 * Reply of a tunnelled service: success flag and the reply attributes (164 = response text).
 */
public class ServicesResponse extends ServiceResponse
{
	public ServicesResponse(boolean success, List attributes)
	{
		super(success, attributes);
	}
}
