/*
 * Declares the legacy agent calls, each returning an int status code taken from AgentAPI rather
 * than throwing. The callers pass mutable definition objects (ResourceContextDef, RealmDef,
 * SessionDef, AttributeList, StringBuffer, BinaryBuffer), and the calls fill them with their
 * results. The usual order is getConfig, then init, then the protection, login, authorization and
 * logout calls, and last unInit. Most calls come in pairs: a plain form and an Ex form that also
 * takes a transaction id. The DLP forms ask the server in the deferred or simple way.
 */
package com.ca.siteminder.sdk.agentapi;

import talbevel.siteminder.javaagent.AgentInstanceDef;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.AuthReasonDef;
import talbevel.siteminder.javaagent.BinaryBuffer;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ManagementContextDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;
import talbevel.siteminder.javaagent.TunnelServiceRequest;
import talbevel.siteminder.javaagent.UserCredentials;

import java.util.List;

/**
 * The legacy agent API (AgentAPI): every call answers one of AgentAPI's return codes.
 */
public interface LegacyAgentApi
{
    /**
     * Connects from an InitDef such as one filled by getConfig. Every call below except
     * makeCertificateHash needs a successful init first.
     */
    int init(InitDef initDef);

    int unInit();

    /**
     * YES fills rd with the realm that protects the resource. The login and authorize calls then
     * take that RealmDef.
     */
    int isProtected(String clientIpAddress, ResourceContextDef rcd, RealmDef rd);

    int isProtectedEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, String transactionId);

    int isProtectedDLP(String clientIpAddress, ResourceContextDef rcd, RealmDef rd);

    int isProtectedDLPEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, String transactionId);

    /**
     * Writes the new session into sd and the user's attributes into al. The reason for a NO goes
     * into sd.reason.
     */
    int login(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al);

    int loginEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al, String transactionId);

    /**
     * Checks a session already held in sd and refreshes its times and reason. The ServiceToken
     * forms do the check without using the credentials.
     */
    int validate(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al);

    int validateEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al, String transactionId);

    int validateServiceToken(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al);

    int validateServiceTokenEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al, String transactionId);

    /**
     * Answers YES or NO for the session in sd against the resource and realm. The rule's
     * attributes are appended to al.
     */
    int authorize(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al);

    /**
     * Through the Ex forms, the server may answer UNRESOLVED. The variables it still needs are
     * then written into UnresolvedList, and ResolvedList carries values supplied back.
     */
    int authorizeEx(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al, StringBuffer UnresolvedList, StringBuffer ResolvedList, Boolean bSimpleAuth);

    int authorizeDLP(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al);

    int authorizeDLPEx(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al, StringBuffer UnresolvedList, StringBuffer ResolvedList, Boolean bSimpleAuth);

    /**
     * Ends the session in sd. An ended or unknown session answers FAILURE.
     */
    int logout(String clientIpAddress, SessionDef sd);

    int logoutEx(String clientIpAddress, SessionDef sd, String transactionId);

    int audit(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd);

    /**
     * The ManagementContextDef is both input and output: the server's echo of the command replaces
     * its fields.
     */
    int doManagement(ManagementContextDef mc, AttributeList al);

    int setAgentInstanceInfo(AgentInstanceDef agentInstanceDef);

    int updateAttributes(String clientIpAddr, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList requestAttrs, AttributeList responseAttrs);

    /**
     * Fills initDef from the configuration file at configPath. The example passes null for
     * passed4xAgentName and checks for SUCCESS before calling init.
     */
    int getConfig(InitDef initDef, String passed4xAgentName, String configPath);

    List createPolicyServerClusterList(List policyServers, boolean failover);

    int getAgentConfig(String templateName, AttributeList attributeList);

    /**
     * The token is appended to SSOToken, so a buffer that already holds text keeps it in front.
     */
    int createSSOToken(SessionDef sd, AttributeList al, StringBuffer SSOToken);

    /**
     * Writes the token's version and third-party flag into td and appends its attributes to al.
     * With UpdateToken, a renewed token is appended to UpdatedSSOToken.
     */
    int decodeSSOToken(String SSOToken, TokenDescriptor td, AttributeList al, boolean UpdateToken, StringBuffer UpdatedSSOToken);

    /**
     * Hashes the certificate bytes locally. No connection is needed.
     */
    int makeCertificateHash(BinaryBuffer cert, BinaryBuffer hash);

    int tunnel(short server, String clientIpAddr, String transactionId, ResourceContextDef rcd, TunnelServiceRequest tsr, AttributeList responseAttrs);

    int getMaxTunnelBufSize();

    /**
     * Sends raw bytes to one numbered server and replaces the buffer with the reply. The Max calls
     * report how large such a buffer may be.
     */
    int transact(int serverNumber, BinaryBuffer bb);

    int getMaxTransactBufSize();

    /**
     * In the session variable calls, each attribute carries the variable's name in its oid.
     */
    int getSessionVariables(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList);

    int getSessionVariablesEx(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId);

    int setSessionVariables(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList);

    int setSessionVariablesEx(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId);

    int delSessionVariables(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList);

    int delSessionVariablesEx(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId);

    /**
     * Like login, but no session is started. The reason is reported through authReason.
     */
    int verifyCredentials(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, AttributeList al, AuthReasonDef authReason);
}
