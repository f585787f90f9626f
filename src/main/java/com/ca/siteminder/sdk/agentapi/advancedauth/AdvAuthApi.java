package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.AgentException;

/**
 * Defines API methods to retrieve, store and delete Advanced Authentication Tokens. 
 */
public interface AdvAuthApi {
	/**
     * Gets an Advanced Authentication Token from the SiteMinder environment.
     * @param transactionId ID associated with the token; May be null
     * @param advAuthTokenId ID of the token to retrieve
     * @return Advanced Authentication Token
     * @throws AdvAuthException
     * @throws ConnectionException
     * @throws AgentException
     */
	public String getAdvAuthToken(String transactionId, String advAuthTokenId) throws AdvAuthException, ConnectionException, AgentException;
	
	/**
	 * Retrieves an Advanced Authentication Token from the SiteMinder environment
	 * and requests its deletion once it has been read.
     * @param transactionId ID of the request; May be null
     * @param advAuthTokenId ID of the token to retrieve
     * @return Advanced Authentication Token
     * @throws AdvAuthException
     * @throws ConnectionException
     * @throws AgentException
	 */
	public String consumeAdvAuthToken(String transactionId, String advAuthTokenId) throws AdvAuthException, ConnectionException, AgentException;
	
	/** 
	 * Sets an Advanced Authentication Token to be stored in the SiteMinder environment.
     * @param transactionId ID of the request; May be null
     * @param advAuthTokenId ID of the token
     * @param advAuthTokenData Advanced Authentication Token data
     * @return Return code, indicating the success or failure of the set operation
     * @throws AdvAuthException
     * @throws ConnectionException
     * @throws AgentException
	 */
	public AdvAuthResult setAdvAuthToken(String transactionId, String advAuthTokenId, 
			String advAuthTokenData) throws AdvAuthException, ConnectionException, AgentException;
	
	/**
	 * Deletes an Advanced Authentication Token from the key store.
     * @param transactionId ID of the request; May be null
     * @param advAuthTokenId ID of the token to delete
     * @return Return code, indicating the success or failure of the delete operation
     * @throws AdvAuthException
     * @throws ConnectionException
     * @throws AgentException
	 */
	public AdvAuthResult deleteAdvAuthToken(String transactionId, String advAuthTokenId) throws AdvAuthException, ConnectionException, AgentException;

	/**
	 * Retrieves an SA request token from the key store.
     * @param transactionId ID of the request; May be null
     * @param saTokenReqId ID of the token to retrieve
     * @return SATokenRequest
     * @throws AdvAuthException
     * @throws ConnectionException
     * @throws AgentException
	 */
	public SaTokenRequest getSaRequestToken(String transactionId, String saTokenReqId) throws AdvAuthException, ConnectionException, AgentException;
	
	/**
	 * Stores an SA response token in the key store.
     * @param transactionId ID of the request; May be null
     * @param saTokenRespId ID of the response token
     * @param tokenResponse SATokenResponse
     * @return Return code, indicating the success or failure of the set operation
     * @throws AdvAuthException
     * @throws ConnectionException
     * @throws AgentException
	 */
	public AdvAuthResult setSaResponseToken(String transactionId, String saTokenRespId, SaTokenResponse tokenResponse) throws AdvAuthException, ConnectionException, AgentException;
}
