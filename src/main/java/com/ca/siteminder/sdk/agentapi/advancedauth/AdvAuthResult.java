package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.ServiceResponse;

/**
 * Result of a token store or delete: isSuccess() is true when the server accepted it.
 */
public class AdvAuthResult extends ServiceResponse {

    public AdvAuthResult(boolean success) {
        super(success, null);
    }
}
