/*
 * Serves the legacy agent calls through an AgentApiImpl held in agentApi. init builds
 * ConnectionSettings from an InitDef and connects, and unInit closes both the modern API and the
 * transact connection that is opened only when first needed. Every other call except
 * makeCertificateHash first answers NOCONNECTION unless a connected API is held. Then it checks
 * its arguments in a fixed order and returns the INVALID_* code of the first null one. It converts
 * the legacy definitions through toContext, toTarget, toIdentity and toList, makes one modern
 * call, and copies the results back into the caller's objects, mostly through toSession and
 * addAttributes. A RuntimeException is turned into a return code by failed, with invalidCode
 * choosing which argument to blame.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlRequest;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AccessControlResponse;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthorizationResponse;
import com.ca.siteminder.sdk.agentapi.accesscontrol.AuthorizationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.RequestContext;
import com.ca.siteminder.sdk.agentapi.accesscontrol.ResourceTarget;
import com.ca.siteminder.sdk.agentapi.accesscontrol.UserIdentity;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceData;
import com.ca.siteminder.sdk.agentapi.management.AgentInstanceResult;
import com.ca.siteminder.sdk.agentapi.management.ManagementRequest;
import com.ca.siteminder.sdk.agentapi.management.SessionTokenInfo;
import com.ca.siteminder.sdk.agentapi.services.ServiceRequest;

import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AgentInstanceDef;
import talbevel.siteminder.javaagent.Attribute;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.AuthReasonDef;
import talbevel.siteminder.javaagent.BinaryBuffer;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.ManagementContextDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.ServerDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.TokenDescriptor;
import talbevel.siteminder.javaagent.TunnelServiceRequest;
import talbevel.siteminder.javaagent.UserCredentials;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The legacy agent API on the modern one: each call converts the legacy definitions to the
 * request types of AgentApiImpl, makes one call of the AgentApiImpl it holds, copies the results
 * back and answers one of AgentAPI's return codes. It never throws.
 */
public class LegacyAgentApiImpl
{
  /**
   * The component name given to AgentLogger for each line this class logs.
   */
  private static final String LOG_TAG = "LegacyAgentApiImpl";

  /**
   * The modern API; null until init succeeds and again after unInit.
   */
  private AgentApiImpl agentApi = null;

  /**
   * The settings agentApi was initialized with, for the connection of transact.
   */
  private ConnectionSettings settings = null;

  /**
   * The connection raw transact requests go through, opened on first use.
   */
  private AgentConnection transactConnection = null;

  /**
   * Nothing connects here. Every call except makeCertificateHash and unInit answers NOCONNECTION
   * until init succeeds.
   */
  public LegacyAgentApiImpl()
  {
  }

  // -------------------------------------------------------------------------
  // Initialization and cleanup
  // -------------------------------------------------------------------------

  /**
   * Connects to the policy servers the InitDef names.
   */
  public int init(InitDef initDef)
  {
    // A null InitDef gets FAILURE rather than an INVALID_* code.
    if (initDef == null)
    {
      return AgentAPI.FAILURE;
    }
    try
    {
      // With no ServerDefs, the socket counts and timeout come from a fresh ServerDef and no
      // server is added to the settings.
      List servers = initDef.getServerDefs();
      // AgentAPI.getConfig gives every server the same socket counts and timeout
      ServerDef first = servers.isEmpty() ? new ServerDef() : (ServerDef) servers.get(0);
      // The cluster list starts empty and is filled by addServer below. The trailing null is the
      // host name, which an InitDef does not carry.
      ConnectionSettings connectionSettings =
          new ConnectionSettings(new ArrayList(), null, initDef.getAgentName(),
                                 initDef.getSharedSecret(), first.connectionMin,
                                 first.connectionMax, first.connectionStep, first.timeout,
                                 initDef.getFailover(), initDef.getFailoverThreshold(), null);
      // Each ServerDef joins the cluster of its own number, with its three ports. For example,
      // servers with clusterSeq 0, 1 and 2 fill clusters 1, 1 and 2.
      for (int i = 0; i < servers.size(); i++)
      {
        ServerDef server = (ServerDef) servers.get(i);
        // cluster numbers start at 1; a ServerDef without one goes to the first cluster
        connectionSettings.addServer(Math.max(1, server.clusterSeq), server.serverIpAddress,
                                     server.accountingPort, server.authenticationPort,
                                     server.authorizationPort);
      }
      // The InitDef's crypto mode is passed through as the FIPS mode number unchanged.
      connectionSettings.setFipsMode(initDef.getCryptoOpMode());

      AgentApiImpl api = new AgentApiImpl();
      // The new API is connected before the old one is released. If connecting throws, the earlier
      // connection and settings are left as they were.
      api.initialize(connectionSettings);
      // unInit clears agentApi, settings and the transact connection, so the new values must be
      // stored only after it.
      unInit();
      agentApi = api;
      settings = connectionSettings;
      return AgentAPI.SUCCESS;
    }
    catch (RuntimeException e)
    {
      // A failure code of -4 from the modern layer also maps to FAILURE here, because that is the
      // invalid code given.
      return failed("init", e, AgentAPI.FAILURE);
    }
  }

  /**
   * Connects as init does; configFile is where the InitDef's settings were read from.
   */
  public int initWithConfigFile(InitDef initDef, String configFile)
  {
    // Logged at level 4, so it appears only when agentapi.log is set to 4 or more.
    if (AgentLogger.isLoggingEnabled())
    {
      AgentLogger.log(4, LOG_TAG, "initWithConfigFile", "configFile = " + configFile);
    }
    // The file path is only logged. The connection is made from the InitDef alone.
    return init(initDef);
  }

  public int unInit()
  {
    // The transact connection is closed and dropped first, so that getTransactConnection opens a
    // fresh one after the next init.
    if (transactConnection != null)
    {
      transactConnection.close();
      transactConnection = null;
    }
    if (agentApi != null)
    {
      agentApi.close();
      agentApi = null;
    }
    // Clearing settings as well makes the state the same as a new instance. The answer is SUCCESS
    // even when nothing was open.
    settings = null;
    return AgentAPI.SUCCESS;
  }

  // -------------------------------------------------------------------------
  // Access control
  // -------------------------------------------------------------------------

  public int isProtected(String clientIpAddress, ResourceContextDef rcd, RealmDef rd)
  {
    // The plain forms send no transaction id. The DLP forms use the modern simple check instead of
    // the full one.
    return checkAccess(clientIpAddress, rcd, rd, null, false);
  }

  public int isProtectedEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, String transactionId)
  {
    return checkAccess(clientIpAddress, rcd, rd, transactionId, false);
  }

  public int isProtectedDLP(String clientIpAddress, ResourceContextDef rcd, RealmDef rd)
  {
    return checkAccess(clientIpAddress, rcd, rd, null, true);
  }

  public int isProtectedDLPEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, String transactionId)
  {
    return checkAccess(clientIpAddress, rcd, rd, transactionId, true);
  }

  /**
   * YES with the realm filled in when the resource is protected, else NO.
   */
  private int checkAccess(String clientIpAddress, ResourceContextDef rcd, RealmDef rd,
                          String transactionId, boolean simple)
  {
    // The connection test comes before the argument checks, so an unconnected call with null
    // arguments still answers NOCONNECTION.
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (rcd == null)
      return AgentAPI.INVALID_RESCTXDEF;
    if (rd == null)
      return AgentAPI.INVALID_REALMDEF;
    try
    {
      // Only the client address goes into the request. The resource itself travels in the
      // RequestContext.
      AccessControlRequest request = new AccessControlRequest(clientIpAddress);
      AccessControlResponse response = simple
          ? agentApi.checkAccessSimple(transactionId, request, toContext(rcd))
          : agentApi.checkAccess(transactionId, request, toContext(rcd));
      // On NO, rd is left as the caller passed it.
      if (!response.isSuccess())
        return AgentAPI.NO;
      ResourceTarget realm = response.getResourceTarget();
      // A successful answer without a resource target is still YES, and rd keeps the values it
      // already had.
      if (realm != null)
      {
        rd.name = realm.getResourceName();
        rd.oid = realm.getRealmOid();
        rd.credentials = realm.getCredentials();
      }
      return AgentAPI.YES;
    }
    catch (RuntimeException e)
    {
      // Only rcd is inspected. For example, a failure coded -4 with rcd.resource empty answers
      // INVALID_RESCTXDEF, and so does one where rcd looks complete.
      return failed("isProtected", e, invalidCode(rcd, null, null, null, AgentAPI.INVALID_RESCTXDEF));
    }
  }

  public int login(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al)
  {
    // Delegates with a null transaction id.
    return loginEx(clientIpAddress, rcd, rd, uc, sd, al, null);
  }

  /**
   * YES with the new session in sd and the user's attributes in al, else NO (reason in sd).
   */
  public int loginEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd,
                     AttributeList al, String transactionId)
  {
    // Checks run in this order, so with both rd and uc null the answer is INVALID_REALMDEF.
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (rcd == null)
      return AgentAPI.INVALID_RESCTXDEF;
    if (rd == null)
      return AgentAPI.INVALID_REALMDEF;
    if (uc == null)
      return AgentAPI.INVALID_USERCREDS;
    if (sd == null)
      return AgentAPI.INVALID_SESSIONDEF;
    if (al == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      // sd.reason goes in with the request, and toSession overwrites it with the server's reason
      // while filling the session fields and appending to al.
      return toSession(agentApi.authorizeWithReason(transactionId,
                                                    new AccessControlRequest(clientIpAddress),
                                                    toContext(rcd), toTarget(rd),
                                                    new AuthContext(uc.name, uc.password),
                                                    sd.reason), sd, al);
    }
    catch (RuntimeException e)
    {
      // Blames rcd first and then uc; a null user name gives INVALID_USERCREDS when rcd is
      // complete.
      return failed("login", e, invalidCode(rcd, null, uc, null, AgentAPI.INVALID_RESCTXDEF));
    }
  }

  /**
   * Checks the credentials without starting a session: YES or NO, the reason in authReason.
   */
  public int verifyCredentials(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, AttributeList al, AuthReasonDef authReason)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (rcd == null)
      return AgentAPI.INVALID_RESCTXDEF;
    if (rd == null)
      return AgentAPI.INVALID_REALMDEF;
    if (uc == null)
      return AgentAPI.INVALID_USERCREDS;
    if (al == null)
      return AgentAPI.INVALID_ATTRLIST;
    // authReason is both input and output, so it must be present even though no session is
    // involved.
    if (authReason == null)
      return AgentAPI.INVALID_AUTHREASONDEF;
    try
    {
      // No transaction id is sent. authReason.reason is passed in as the starting reason.
      AuthorizationResult result =
          agentApi.authorizeDetailed(null, new AccessControlRequest(clientIpAddress),
                                     toContext(rcd), toTarget(rd),
                                     new AuthContext(uc.name, uc.password), authReason.reason);
      authReason.reason = result.getReason();
      // Attributes are appended for NO as well as YES, so al may be filled even when the
      // credentials fail.
      addAttributes(result.getAttributes(), al);
      return result.isSuccess() ? AgentAPI.YES : AgentAPI.NO;
    }
    catch (RuntimeException e)
    {
      return failed("verifyCredentials", e, invalidCode(rcd, null, uc, null, AgentAPI.INVALID_RESCTXDEF));
    }
  }

  public int validate(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al)
  {
    return validateEx(clientIpAddress, rcd, rd, uc, sd, al, null);
  }

  public int validateEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al, String transactionId)
  {
    // The normal form re-sends the user's name and password with the session identity.
    return validateSession(clientIpAddress, rcd, rd, uc, sd, al, transactionId, false);
  }

  public int validateServiceToken(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al)
  {
    return validateServiceTokenEx(clientIpAddress, rcd, rd, uc, sd, al, null);
  }

  public int validateServiceTokenEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al, String transactionId)
  {
    // The service token form checks the session identity without the user's name or password.
    return validateSession(clientIpAddress, rcd, rd, uc, sd, al, transactionId, true);
  }

  /**
   * YES with sd brought up to date when the session in sd is valid, else NO.
   */
  private int validateSession(String clientIpAddress, ResourceContextDef rcd, RealmDef rd,
                              UserCredentials uc, SessionDef sd, AttributeList al,
                              String transactionId, boolean serviceToken)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (rcd == null)
      return AgentAPI.INVALID_RESCTXDEF;
    if (rd == null)
      return AgentAPI.INVALID_REALMDEF;
    // uc must be non-null for both forms, even though the service token path does not read it.
    if (uc == null)
      return AgentAPI.INVALID_USERCREDS;
    if (sd == null)
      return AgentAPI.INVALID_SESSIONDEF;
    if (al == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      AccessControlRequest request = new AccessControlRequest(clientIpAddress);
      // Both branches pass the session as a UserIdentity built from every field of sd, so a partly
      // filled sd is sent as it stands.
      AuthorizationResult result = serviceToken
          ? agentApi.authorizeWithResult(transactionId, request, toContext(rcd), toTarget(rd),
                                         toIdentity(sd), sd.reason)
          : agentApi.authorizeWithIdentity(transactionId, request, toContext(rcd), toTarget(rd),
                                           new AuthContext(uc.name, uc.password),
                                           toIdentity(sd), sd.reason);
      return toSession(result, sd, al);
    }
    catch (RuntimeException e)
    {
      // With a complete rcd and rd, a failure coded -4 blames sd when it lacks its id or spec, and
      // otherwise falls back to INVALID_SESSIONDEF.
      return failed("validate", e, invalidCode(rcd, rd, null, sd, AgentAPI.INVALID_SESSIONDEF));
    }
  }

  public int authorize(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al)
  {
    // The plain forms pass a null simpleAuth, which keeps them off the UNRESOLVED path.
    return authorizeSession(clientIpAddress, transactionId, rcd, rd, sd, al, null, null, null, false);
  }

  public int authorizeEx(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al, StringBuffer UnresolvedList, StringBuffer ResolvedList, Boolean bSimpleAuth)
  {
    // A null bSimpleAuth becomes FALSE, so every Ex call takes the variable-carrying path.
    return authorizeSession(clientIpAddress, transactionId, rcd, rd, sd, al, UnresolvedList, ResolvedList,
                            (bSimpleAuth != null) ? bSimpleAuth : Boolean.FALSE, false);
  }

  public int authorizeDLP(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al)
  {
    return authorizeSession(clientIpAddress, transactionId, rcd, rd, sd, al, null, null, null, true);
  }

  public int authorizeDLPEx(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al, StringBuffer UnresolvedList, StringBuffer ResolvedList, Boolean bSimpleAuth)
  {
    return authorizeSession(clientIpAddress, transactionId, rcd, rd, sd, al, UnresolvedList, ResolvedList,
                            (bSimpleAuth != null) ? bSimpleAuth : Boolean.FALSE, true);
  }

  /**
   * YES with the rule's attributes in al when the session may use the resource, else NO. The Ex
   * forms (simpleAuth not null) answer UNRESOLVED, the variables the rule still needs in
   * unresolvedList, when the server asks for them.
   */
  private int authorizeSession(String clientIpAddress, String transactionId, ResourceContextDef rcd,
                               RealmDef rd, SessionDef sd, AttributeList al,
                               StringBuffer unresolvedList, StringBuffer resolvedList,
                               Boolean simpleAuth, boolean deferred)
  {
    // No credentials are checked here: authorization rests on the session in sd alone.
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (rcd == null)
      return AgentAPI.INVALID_RESCTXDEF;
    if (rd == null)
      return AgentAPI.INVALID_REALMDEF;
    if (sd == null)
      return AgentAPI.INVALID_SESSIONDEF;
    if (al == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      AccessControlRequest request = new AccessControlRequest(clientIpAddress);
      RequestContext context = toContext(rcd);
      ResourceTarget target = toTarget(rd);
      UserIdentity identity = toIdentity(sd);
      // Plain forms choose only between the deferred and the immediate authorization, and cannot
      // answer UNRESOLVED.
      if (simpleAuth == null)
      {
        return toSession(deferred
            ? agentApi.authorizeDeferred(transactionId, request, context, target, identity)
            : agentApi.authorizeForIdentity(transactionId, request, context, target, identity),
                         sd, al);
      }
      AuthorizationResponse response;
      // A true simpleAuth wins over deferred and sends neither variable list. Otherwise deferred
      // picks evaluateWithVariables over authorizeWithVariables. Empty buffers go as null.
      if (simpleAuth.booleanValue())
        response = agentApi.evaluateWithReason(transactionId, request, context, target, identity,
                                               sd.reason);
      else if (deferred)
        response = agentApi.evaluateWithVariables(transactionId, request, context, target, identity,
                                                  sd.reason, toText(unresolvedList), toText(resolvedList));
      else
        response = agentApi.authorizeWithVariables(transactionId, request, context, target, identity,
                                                   sd.reason, toText(unresolvedList), toText(resolvedList));
      // toSession runs before the UNRESOLVED test, so sd and al are updated even when the answer
      // becomes UNRESOLVED.
      int answer = toSession(response, sd, al);
      // UNRESOLVED replaces the YES or NO from toSession. For example, a reply that is both
      // successful and unresolved answers UNRESOLVED.
      if (response.isUnresolved())
      {
        if (unresolvedList != null)
        {
          // The buffer is cleared before the variables are written, so it holds only the server's
          // latest list and nothing the caller sent.
          unresolvedList.setLength(0);
          unresolvedList.append(response.getUnresolvedVariables());
        }
        return AgentAPI.UNRESOLVED;
      }
      return answer;
    }
    catch (RuntimeException e)
    {
      return failed("authorize", e, invalidCode(rcd, rd, null, sd, AgentAPI.INVALID_RESCTXDEF));
    }
  }

  public int logout(String clientIpAddress, SessionDef sd)
  {
    // Delegates with a null transaction id.
    return logoutEx(clientIpAddress, sd, null);
  }

  /**
   * SUCCESS when the session is ended, FAILURE when the server does not know it.
   */
  public int logoutEx(String clientIpAddress, SessionDef sd, String transactionId)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    // Only the session is needed. No resource or realm is checked or sent.
    if (sd == null)
      return AgentAPI.INVALID_SESSIONDEF;
    try
    {
      // Sends the session identity and its reason through authorizeByIdentity. sd itself is not
      // updated from the reply.
      ServiceResponse response = agentApi.authorizeByIdentity(transactionId,
                                                              new AccessControlRequest(clientIpAddress),
                                                              toIdentity(sd), sd.reason);
      return response.isSuccess() ? AgentAPI.SUCCESS : AgentAPI.FAILURE;
    }
    catch (RuntimeException e)
    {
      // No argument is inspected here: a failure coded -4 gives INVALID_SESSIONDEF directly.
      return failed("logout", e, AgentAPI.INVALID_SESSIONDEF);
    }
  }

  /**
   * SUCCESS when the access is recorded, FAILURE when the session is unknown or expired.
   */
  public int audit(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (rcd == null)
      return AgentAPI.INVALID_RESCTXDEF;
    if (rd == null)
      return AgentAPI.INVALID_REALMDEF;
    if (sd == null)
      return AgentAPI.INVALID_SESSIONDEF;
    try
    {
      // The audit is made for the session identity against the resource and realm. Nothing is
      // copied back into sd.
      ServiceResponse response = agentApi.evaluateForIdentity(transactionId,
                                                              new AccessControlRequest(clientIpAddress),
                                                              toContext(rcd), toTarget(rd),
                                                              toIdentity(sd));
      return response.isSuccess() ? AgentAPI.SUCCESS : AgentAPI.FAILURE;
    }
    catch (RuntimeException e)
    {
      return failed("audit", e, invalidCode(rcd, rd, null, sd, AgentAPI.INVALID_RESCTXDEF));
    }
  }

  // -------------------------------------------------------------------------
  // Management
  // -------------------------------------------------------------------------

  /**
   * Sends the command; the server's echo of it goes back into mc and its attributes into al.
   */
  public int doManagement(ManagementContextDef mc, AttributeList al)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    // mc is checked before al, so with both null the answer is INVALID_MGMTCTXDEF.
    if (mc == null)
      return AgentAPI.INVALID_MGMTCTXDEF;
    if (al == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      // The command number and its data go to the server unchanged.
      AgentInstanceResult result = agentApi.performManagement(new ManagementRequest(mc.command, mc.data));
      ManagementRequest echo = result.getManagementRequest();
      // When the reply carries no echo, mc keeps the values the caller sent.
      if (echo != null)
      {
        mc.command = echo.getCommand();
        mc.data = echo.getData();
      }
      // Attributes are appended before the success test, so al can grow even when the answer is
      // FAILURE.
      addAttributes(result.getAttributes(), al);
      return result.isSuccess() ? AgentAPI.SUCCESS : AgentAPI.FAILURE;
    }
    catch (RuntimeException e)
    {
      return failed("doManagement", e, AgentAPI.INVALID_MGMTCTXDEF);
    }
  }

  public int setAgentInstanceInfo(AgentInstanceDef agentInstanceDef)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (agentInstanceDef == null)
      return AgentAPI.INVALID_AGENTINSTANCEDEF;
    try
    {
      // Every field of the AgentInstanceDef is copied one to one into the modern instance data.
      AgentInstanceData data = new AgentInstanceData();
      data.setAgentConfigObjectName(agentInstanceDef.agentConfigObjectName);
      data.setHostConfigObjectName(agentInstanceDef.hostConfigObjectName);
      data.setHostName(agentInstanceDef.hostName);
      data.setSystemIpAddresses(agentInstanceDef.systemIpAddresses);
      data.setOsType(agentInstanceDef.osType);
      data.setProductType(agentInstanceDef.productType);
      data.setProductSubType(agentInstanceDef.productSubType);
      data.setProductVersion(agentInstanceDef.productVersion);
      data.setFipsMode(agentInstanceDef.fipsMode);
      data.setAgentIdFile(agentInstanceDef.agentIdFile);
      data.setGuid(agentInstanceDef.guid);
      data.setRefreshInterval(agentInstanceDef.refreshInterval);
      // manageAgentInstance works on data, and its guid is read back in the next step whatever the
      // result.
      AgentInstanceResult result = agentApi.manageAgentInstance(data);
      // the instance may be given its guid (from its id file) on the way
      agentInstanceDef.guid = data.getGuid();
      return result.isSuccess() ? AgentAPI.SUCCESS : AgentAPI.FAILURE;
    }
    catch (RuntimeException e)
    {
      return failed("setAgentInstanceInfo", e, AgentAPI.INVALID_AGENTINSTANCEDEF);
    }
  }

  /**
   * Asks for the current values of the session user's attributes named (in oid) in requestAttrs;
   * they go into responseAttrs, the server's reason into sd.
   */
  public int updateAttributes(String clientIpAddr, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList requestAttrs, AttributeList responseAttrs)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (rcd == null)
      return AgentAPI.INVALID_RESCTXDEF;
    if (rd == null)
      return AgentAPI.INVALID_REALMDEF;
    if (sd == null)
      return AgentAPI.INVALID_SESSIONDEF;
    // Both lists must be present, and either one missing answers INVALID_ATTRLIST.
    if (requestAttrs == null || responseAttrs == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      // The request attributes become a List whose names are their oids, which tells the server
      // which attributes to refresh.
      AgentInstanceResult result =
          agentApi.manageWithAttributes(transactionId, new AccessControlRequest(clientIpAddr),
                                        toContext(rcd), toTarget(rd), toIdentity(sd),
                                        toList(requestAttrs));
      // Only the reason is copied into sd: the session times and id are left as they were.
      sd.reason = result.getReasonCode();
      addAttributes(result.getAttributes(), responseAttrs);
      return result.isSuccess() ? AgentAPI.SUCCESS : AgentAPI.FAILURE;
    }
    catch (RuntimeException e)
    {
      return failed("updateAttributes", e, invalidCode(rcd, rd, null, sd, AgentAPI.INVALID_RESCTXDEF));
    }
  }

  /**
   * The "name=value" lines (144) of the named agent configuration object go into attributeList.
   */
  public int getAgentConfig(String templateName, AttributeList attributeList)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    // templateName is passed on unchecked, so a null name reaches the modern layer.
    if (attributeList == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      AgentInstanceResult result = agentApi.getAgentConfig(templateName);
      // The configuration lines are appended before the success test, after anything al already
      // held.
      addAttributes(result.getAttributes(), attributeList);
      return result.isSuccess() ? AgentAPI.SUCCESS : AgentAPI.FAILURE;
    }
    catch (RuntimeException e)
    {
      return failed("getAgentConfig", e, AgentAPI.FAILURE);
    }
  }

  /**
   * Appends to SSOToken a token of the session in sd carrying the attributes of al.
   */
  public int createSSOToken(SessionDef sd, AttributeList al, StringBuffer SSOToken)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (sd == null)
      return AgentAPI.INVALID_SESSIONDEF;
    if (al == null)
      return AgentAPI.INVALID_ATTRLIST;
    // A missing output buffer answers FAILURE rather than an INVALID_* code.
    if (SSOToken == null)
      return AgentAPI.FAILURE;
    try
    {
      // The attributes of al travel inside the token. Text already in SSOToken stays in front of
      // the new token.
      SSOToken.append(agentApi.encodeAttributes(toIdentity(sd), toList(al)));
      return AgentAPI.SUCCESS;
    }
    catch (RuntimeException e)
    {
      return failed("createSSOToken", e, AgentAPI.INVALID_SESSIONDEF);
    }
  }

  /**
   * Reads a token: its version and kind into td, its attributes into al and, when UpdateToken,
   * a renewed token appended to UpdatedSSOToken.
   */
  public int decodeSSOToken(String SSOToken, TokenDescriptor td, AttributeList al, boolean UpdateToken, StringBuffer UpdatedSSOToken)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    // al is checked before td, and the token string itself is not checked here.
    if (al == null)
      return AgentAPI.INVALID_ATTRLIST;
    if (td == null)
      return AgentAPI.FAILURE;
    try
    {
      // UpdateToken asks the modern layer for a renewed token along with the decoded fields.
      SessionTokenInfo info = agentApi.getSsoTokenInfo(SSOToken, UpdateToken);
      td.ver = info.getVersion();
      td.bThirdParty = info.isThirdParty();
      addAttributes(info.getAttributes(), al);
      // A renewed token is appended only when the caller gave a buffer and the server returned
      // one.
      if (UpdatedSSOToken != null && info.getUpdatedToken() != null)
        UpdatedSSOToken.append(info.getUpdatedToken());
      return AgentAPI.SUCCESS;
    }
    catch (RuntimeException e)
    {
      return failed("decodeSSOToken", e, AgentAPI.FAILURE);
    }
  }

  /**
   * The SHA-1 of the certificate's bytes (AgentAPI.CERT_HASH_SIZE long) into hash; needs no
   * server.
   */
  public int makeCertificateHash(BinaryBuffer cert, BinaryBuffer hash)
  {
    // The connection is not checked: the hash is computed locally, so this works before init.
    if (cert == null || cert.data == null || hash == null)
      return AgentAPI.FAILURE;
    try
    {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      // Only the first cert.length bytes are hashed. A length beyond the data makes update throw,
      // which the catch below answers with FAILURE.
      digest.update(cert.data, 0, cert.length);
      // hash.data is replaced by the new 20-byte SHA-1 digest, and hash.length follows it.
      hash.data = digest.digest();
      hash.length = hash.data.length;
      return AgentAPI.SUCCESS;
    }
    catch (Exception e)
    {
      // Any failure here answers FAILURE without logging, unlike the calls that go through failed.
      return AgentAPI.FAILURE;
    }
  }

  // -------------------------------------------------------------------------
  // Tunnel and raw requests
  // -------------------------------------------------------------------------

  /**
   * Calls a service registered on the policy server; its answer (164) goes into responseAttrs.
   * The server is the one in use: server is not read.
   */
  public int tunnel(short server, String clientIpAddr, String transactionId, ResourceContextDef rcd, TunnelServiceRequest tsr, AttributeList responseAttrs)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    // rcd is not checked. A null rcd becomes a null RequestContext through toContext.
    if (tsr == null)
      return AgentAPI.INVALID_TSR;
    if (responseAttrs == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      // The four fields of tsr make up the service request. The server argument plays no part.
      ServiceResponse response =
          agentApi.invokeServices(transactionId, new AccessControlRequest(clientIpAddr),
                                  toContext(rcd),
                                  new ServiceRequest(tsr.serviceName, tsr.functionName,
                                                     tsr.parameters, tsr.data));
      addAttributes(response.getAttributes(), responseAttrs);
      return response.isSuccess() ? AgentAPI.SUCCESS : AgentAPI.FAILURE;
    }
    catch (RuntimeException e)
    {
      // With a null or complete rcd, a failure coded -4 answers INVALID_TSR.
      return failed("tunnel", e, invalidCode(rcd, null, null, null, AgentAPI.INVALID_TSR));
    }
  }

  public int getMaxTunnelBufSize()
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    try
    {
      // The value from getServicesHealth is returned as the size itself, in the same int as the
      // error codes.
      return agentApi.getServicesHealth();
    }
    catch (RuntimeException e)
    {
      return failed("getMaxTunnelBufSize", e, AgentAPI.FAILURE);
    }
  }

  /**
   * Sends the bytes of bb as one request to the numbered server (AgentAPI.AZ_SERVER, AUTH_SERVER,
   * ACCT_SERVER) of the policy server in use; the reply replaces them.
   */
  public int transact(int serverNumber, BinaryBuffer bb)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    // A missing buffer or data array answers FAILURE before any connection is opened.
    if (bb == null || bb.data == null)
      return AgentAPI.FAILURE;
    try
    {
      // The request is a copy of the first bb.length bytes. A length larger than the data makes
      // arraycopy throw, and the answer is FAILURE.
      byte[] body = new byte[bb.length];
      System.arraycopy(bb.data, 0, body, 0, bb.length);
      // A one-element array lets the connection report a status beside its reply.
      int[] status = new int[1];
      byte[] reply = getTransactConnection().transact(serverNumber, body, status);
      // With no reply, a zero status becomes -1. Through toCode the answer is then FAILURE unless
      // the status equals TIMEOUT or NOCONNECTION, which pass through.
      if (reply == null)
        return toCode((status[0] != 0) ? status[0] : -1, AgentAPI.FAILURE);
      // The reply replaces the request in bb, and the length is set to match.
      bb.data = reply;
      bb.length = reply.length;
      return AgentAPI.SUCCESS;
    }
    catch (RuntimeException e)
    {
      return failed("transact", e, AgentAPI.FAILURE);
    }
  }

  public int getMaxTransactBufSize()
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    try
    {
      // Opens the transact connection when needed, just to ask its maximum size.
      return getTransactConnection().getMaxTunnelSize();
    }
    catch (RuntimeException e)
    {
      return failed("getMaxTransactBufSize", e, AgentAPI.FAILURE);
    }
  }

  private AgentConnection getTransactConnection()
  {
    // A connection that was closed is replaced by a new one made from the settings init stored.
    // The notConnected test in the callers ensures those settings are set.
    if (transactConnection == null || transactConnection.isClosed())
    {
      transactConnection = AgentConnection.createFromSettings(settings);
    }
    return transactConnection;
  }

  // -------------------------------------------------------------------------
  // Session variables: attributes carry the variable's name in oid
  // -------------------------------------------------------------------------

  public int getSessionVariables(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList)
  {
    // Delegates with a null transaction id.
    return getSessionVariablesEx(sessionId, rcd, requestAttributeList, responseAttributeList, null);
  }

  /**
   * The variables named in requestAttributeList (all of them when it is null or empty) go into
   * responseAttributeList.
   */
  public int getSessionVariablesEx(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    // The session id is checked before the response list, and the request list may be null.
    if (sessionId == null)
      return AgentAPI.INVALID_SESSIONID;
    if (responseAttributeList == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      // A null or empty request list goes on as null or as an empty list, and in either case asks
      // for every variable.
      ServiceResponse response = agentApi.validateSession(transactionId, sessionId, toContext(rcd),
                                                          toList(requestAttributeList));
      // On FAILURE nothing is copied, unlike the set and delete calls.
      if (!response.isSuccess())
        return AgentAPI.FAILURE;
      addAttributes(response.getAttributes(), responseAttributeList);
      return AgentAPI.SUCCESS;
    }
    catch (RuntimeException e)
    {
      return failed("getSessionVariables", e, invalidCode(rcd, null, null, null, AgentAPI.INVALID_SESSIONID));
    }
  }

  public int setSessionVariables(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList)
  {
    return setSessionVariablesEx(sessionId, rcd, requestAttributeList, responseAttributeList, null);
  }

  /**
   * Stores each variable of requestAttributeList (name in oid, value in value).
   */
  public int setSessionVariablesEx(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId)
  {
    // false selects storing through createSession in changeSessionVariables.
    return changeSessionVariables(false, sessionId, rcd, requestAttributeList, responseAttributeList, transactionId);
  }

  public int delSessionVariables(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList)
  {
    return delSessionVariablesEx(sessionId, rcd, requestAttributeList, responseAttributeList, null);
  }

  /**
   * Deletes the variables named in requestAttributeList.
   */
  public int delSessionVariablesEx(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId)
  {
    // true selects deleting through refreshSession in changeSessionVariables.
    return changeSessionVariables(true, sessionId, rcd, requestAttributeList, responseAttributeList, transactionId);
  }

  /**
   * Sets (createSession) or deletes (refreshSession) the variables of requestAttributeList.
   */
  private int changeSessionVariables(boolean delete, String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId)
  {
    if (notConnected())
      return AgentAPI.NOCONNECTION;
    if (sessionId == null)
      return AgentAPI.INVALID_SESSIONID;
    // Here the request list is required and the response list is optional, the reverse of the get
    // calls.
    if (requestAttributeList == null)
      return AgentAPI.INVALID_ATTRLIST;
    try
    {
      ServiceResponse response = delete
          ? agentApi.refreshSession(transactionId, sessionId, toContext(rcd), toList(requestAttributeList))
          : agentApi.createSession(transactionId, sessionId, toContext(rcd), toList(requestAttributeList));
      // Response attributes are copied whenever a list was given, even when the answer is FAILURE.
      if (responseAttributeList != null)
        addAttributes(response.getAttributes(), responseAttributeList);
      return response.isSuccess() ? AgentAPI.SUCCESS : AgentAPI.FAILURE;
    }
    catch (RuntimeException e)
    {
      // The flag also picks the method name that appears in the log line.
      return failed(delete ? "delSessionVariables" : "setSessionVariables", e,
                    invalidCode(rcd, null, null, null, AgentAPI.INVALID_SESSIONID));
    }
  }

  // -------------------------------------------------------------------------
  // Result and error mapping
  // -------------------------------------------------------------------------

  private boolean notConnected()
  {
    // Answers true both before init and after the held API reports that it has lost its
    // connection.
    return agentApi == null || !agentApi.isConnected();
  }

  /**
   * Maps an exception of the modern layer to a legacy code: its code -4 (a bad argument) to
   * invalidCode, -2 to TIMEOUT, -3 to NOCONNECTION, anything else to FAILURE.
   */
  private int failed(String methodName, RuntimeException e, int invalidCode)
  {
    if (AgentLogger.isLoggingEnabled())
    {
      // Logged at level 2, so failures appear at every setting of agentapi.log from 2 up.
      AgentLogger.log(2, LOG_TAG, methodName, "Failed: " + e);
    }
    // An exception that is not an SmException is treated as code -1.
    return toCode((e instanceof SmException) ? ((SmException) e).getCode() : -1, invalidCode);
  }

  private static int toCode(int errorCode, int invalidCode)
  {
    // Code -4 is replaced by the caller's chosen INVALID_* code.
    if (errorCode == -4)
      return invalidCode;
    // TIMEOUT and NOCONNECTION keep their own values. Every other code becomes FAILURE.
    if (errorCode == AgentAPI.TIMEOUT || errorCode == AgentAPI.NOCONNECTION)
      return errorCode;
    return AgentAPI.FAILURE;
  }

  /**
   * The INVALID_* code of the first given argument that lacks a field the modern layer needs,
   * else defaultCode.
   */
  private static int invalidCode(ResourceContextDef rcd, RealmDef rd, UserCredentials uc,
                                 SessionDef sd, int defaultCode)
  {
    // Arguments are tested in the order rcd, rd, uc, sd. For example, a complete rcd with rd.name
    // null answers INVALID_REALMDEF even when sd.id is also null. rcd.agent is not required.
    if (rcd != null && (rcd.server == null || rcd.resource == null || rcd.resource.length() == 0
                        || rcd.action == null))
      return AgentAPI.INVALID_RESCTXDEF;
    if (rd != null && rd.name == null)
      return AgentAPI.INVALID_REALMDEF;
    if (uc != null && uc.name == null)
      return AgentAPI.INVALID_USERCREDS;
    if (sd != null && (sd.id == null || sd.spec == null))
      return AgentAPI.INVALID_SESSIONDEF;
    return defaultCode;
  }

  /**
   * YES or NO by the result; the reason, the session (when the reply names one) and the
   * attributes are copied into sd and al.
   */
  private static int toSession(AuthorizationResult result, SessionDef sd, AttributeList al)
  {
    // The reason is copied whatever the result, so a NO still reports why.
    sd.reason = result.getReason();
    UserIdentity identity = result.getUserIdentity();
    // Without an identity in the reply, sd keeps its earlier id, spec and times, and only the
    // reason changes.
    if (identity != null)
    {
      sd.idleTimeout = identity.getIdleTimeout();
      sd.maxTimeout = identity.getMaxTimeout();
      sd.currentServerTime = identity.getCurrentTime();
      sd.sessionStartTime = identity.getAuthTime();
      sd.sessionLastTime = identity.getAccessTime();
      // The session id comes from getSpc3 and the spec from getSessionSpec. toIdentity sends these
      // two fields back in the same roles.
      sd.id = identity.getSpc3();
      sd.spec = identity.getSessionSpec();
    }
    // Attributes are appended to whatever al already holds; the list is never cleared here.
    addAttributes(result.getAttributes(), al);
    return result.isSuccess() ? AgentAPI.YES : AgentAPI.NO;
  }

  // -------------------------------------------------------------------------
  // Conversions
  // -------------------------------------------------------------------------

  private static RequestContext toContext(ResourceContextDef rcd)
  {
    // Only this conversion accepts null. toTarget and toIdentity read fields directly, so their
    // callers check for null first.
    return (rcd == null) ? null : new RequestContext(rcd.agent, rcd.server, rcd.resource, rcd.action);
  }

  private static ResourceTarget toTarget(RealmDef rd)
  {
    return new ResourceTarget(rd.name, rd.oid, rd.credentials);
  }

  private static UserIdentity toIdentity(SessionDef sd)
  {
    // The argument order mirrors the fields toSession copies back, so a session that passes
    // through both comes out unchanged.
    return new UserIdentity(sd.idleTimeout, sd.maxTimeout, sd.currentServerTime,
                            sd.sessionStartTime, sd.sessionLastTime, sd.id, sd.spec);
  }

  private static String toText(StringBuffer buffer)
  {
    // An empty buffer is sent as null, the same as no buffer.
    return (buffer == null || buffer.length() == 0) ? null : buffer.toString();
  }

  /**
   * An AttributeList as a List of ResponseAttribute (oid becomes the name); null stays null.
   */
  private static List toList(AttributeList al)
  {
    // Keeps a null list null, so getSessionVariables can send no list at all.
    if (al == null)
      return null;
    List list = new ArrayList();
    for (int i = 0; i < al.getAttributeCount(); i++)
    {
      Attribute attribute = al.getAttributeAt(i);
      // Each legacy attribute's oid becomes the modern attribute's name. Its id, flags and value
      // are carried over.
      list.add(new ResponseAttribute(attribute.id, attribute.flags, 0, attribute.oid, attribute.value));
    }
    return list;
  }

  /**
   * Appends ResponseAttributes to an AttributeList (the name becomes the oid).
   */
  private static void addAttributes(List attributes, AttributeList al)
  {
    // A null list adds nothing, and null entries within a list are skipped.
    if (attributes == null)
      return;
    for (Iterator it = attributes.iterator(); it.hasNext();)
    {
      ResponseAttribute attribute = (ResponseAttribute) it.next();
      // The modern name goes back into the oid position, reversing toList.
      if (attribute != null)
        al.addAttribute(attribute.getAttributeId(), 0, attribute.getFlags(), attribute.getName(),
                        attribute.getValue());
    }
  }
}
