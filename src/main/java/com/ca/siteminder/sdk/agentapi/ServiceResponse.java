package com.ca.siteminder.sdk.agentapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a call to the policy server: whether it was accepted and the attributes it
 * returned (a List of ResponseAttribute).
 */
public class ServiceResponse
{
    private boolean success;
    private List attributes;

    public ServiceResponse(boolean success, List attributes)
    {
        this.success = success;
        this.attributes = (attributes != null) ? attributes : new ArrayList();
    }

    public boolean isSuccess()
    {
        return success;
    }

    public List getAttributes()
    {
        return attributes;
    }
}
