/*
 * Implements the legacy agent interface as a thin wrapper. The access, session, token, tunnel and
 * admin methods each pass their arguments unchanged to the one LegacyAgentApiImpl held in apiImpl
 * and return its int status as is. The real logic is getConfig, which fills an InitDef before init
 * is called. It reads settings from the Windows registry when no config path is given, and
 * otherwise from a config file, optionally replacing the file's settings with a host configuration
 * fetched from a server over a short-lived AgentApiImpl connection. parseHostConfigAttributes
 * flattens those server attributes into a name-to-value map, and parseServer and
 * createPolicyServerClusterList turn the server entries into ServerDef objects. init then fills in
 * a default crypto mode and hands the InitDef to the delegate, and unInit, also called from
 * finalize, releases it.
 */
package talbevel.siteminder.javaagent;

import com.ca.siteminder.sdk.agentapi.LegacyAgentApi;
import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.ServiceResponse;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.AgentLogger;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.ca.siteminder.sdk.agentapi.config.ConfigAttribute;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.ca.siteminder.sdk.agentapi.LegacyAgentApiImpl;
import com.ca.siteminder.sdk.agentapi.AgentApiUtil;
import com.ca.siteminder.sdk.agentapi.SmException;
import com.ca.siteminder.sdk.agentapi.AgentApiImpl;
import com.talbevel.util.Fips140Mode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 Agent API that delegates its requests to LegacyAgentApiImpl and loads the agent
 configuration from a config file, the Windows registry or a host configuration object.
 */
public class AgentAPI implements LegacyAgentApi, SmAgentApiConstants
{


    /**
     * Does nothing.
     */
    public static void enableJavaCompatibilityMode()
    {
    }


// -------------------------------------------------------------------------
// Class Variables
// -------------------------------------------------------------------------

public static final int
        VERSION_40         = 0x0400,
        VERSION_50         = 0x0500,
        VERSION_60         = 0x0600,
        VERSION_60_FIPS    = VERSION_60 + 6,
        VERSION_12         = 0x0C00,
        VERSION_12_5       = VERSION_12 + 80;


public static final int
        DEVICE_BIND_REQUIRED       = 53;

// Negative return values
public static final int
		    INVALID_AUTHREASONDEF      = -59,
		    INVALID_AGENTINSTANCEDEF   = -58,
        INVALID_SESSIONID          = -57,
	  	  INVALID_MGMTCTXDEF         = -56,
			  INVALID_ATTRLIST           = -55,
			  INVALID_TSR                = -54,
			  INVALID_SESSIONDEF         = -53,
			  INVALID_USERCREDS          = -52,
			  INVALID_REALMDEF           = -51,
			  INVALID_RESCTXDEF          = -50,
		    INVALID_AUTHDOMAIN         = -49,
            INVALID_AUTHSCHEME         = -48,
            NOCONNECTION               = -3,
            TIMEOUT                    = -2,
        FAILURE                = -1;

// Positive  return values
public static final int
        SUCCESS               = 0,
        YES                   = 1,
        NO                    = 2,
        CHALLENGE             = 3,
        UNRESOLVED            = 4;

// Specifies supported authentication schemes
public static final int
        CRED_NONE                = 0x00000000,
        CRED_BASIC               = 0x00000001,
        CRED_DIGEST              = 0x00000002,
        CRED_X509CERT            = 0x00000004,
        CRED_X509CERT_USERDN     = 0x00000008,
        CRED_X509CERT_ISSUERDN   = 0x00000010,
        CRED_CERT_OR_BASIC       = 0x00000020,
        CRED_NT_CHAL_RESP        = 0x00000040,
        CRED_CERT_OR_FORM        = 0x00000080,
        CRED_XML_DOCUMENT_MAPPED = 0x00000100,
        CRED_XML_DSIG            = 0x00000200,
        CRED_XML_DSIG_XKMS       = 0x00000400,
        CRED_SAML			         = 0x00000800,
        CRED_XML_WSSEC           = 0x00002000,
        CRED_SSLREQUIRED = 0x01000000, // Require SSL flag
        CRED_FORMREQUIRED = 0x02000000, // Require Credentials Collector flag
        CRED_ALLOWSAVECREDS = 0x04000000, // AllowSaveCreds flag
        CRED_METADATA_REQUIRED = 0x20000000;

public static final int
        ATTR_AUTH_DIR_NAME      = 0xd5,
		    ATTR_AUTH_DIR_SERVER    = 0xd6,
		    ATTR_AUTH_DIR_NAMESPACE = 0xd7,
        ATTR_USERMSG            = 0xd8,
            ATTR_USERDN             = 0xda;

public static final int ATTR_AUTH_DIR_OID = 0x97;
public static final int ATTR_USERUNIVERSALID = 0x98;
public static final int ATTR_IDENTITYSPEC = 0x9c;
// Session start and last access times
public static final int ATTR_STARTSESSIONTIME = 0x9a;
public static final int ATTR_LASTSESSIONTIME = 0x9b;
public static final int ATTR_DEVICENAME    = 200;
public static final int ATTR_SESSIONID     = 205;

public static final int ATTR_CLIENTIP      = 208;
public static final int ATTR_SESSIONSPEC   = 209;
public static final int ATTR_USERNAME      = 210;

public static final int ATTR_IDLESESSIONTIMEOUT  = 225;
public static final int ATTR_MAXSESSIONTIMEOUT   = 226;
public static final int ATTR_SSOZONE			 	= 228;

// Agent key update attributes
public static final int
        AFFILIATE_KEY_UPDATE	= 189,
        AGENT_KEY_UPDATE_NEXT	= 190,
        AGENT_KEY_UPDATE_LAST	= 191,
        AGENT_KEY_UPDATE_CURRENT	= 192,
        AGENT_KEY_UPDATE_PERSISTENT	= 193,
// Cache flush operations
        CACHE_FLUSH_ALL	    = 194,
        CACHE_FLUSH_ALL_USERS	= 195,
        CACHE_FLUSH_THIS_USER = 196,
        CACHE_FLUSH_ALL_REALMS	= 197,
        CACHE_FLUSH_THIS_REALM= 198;

public static final int
		    ATTR_STATUS_MESSAGE = 0x9e;
public static final int
        ATTR_SERVICE_DATA	  = 0xa4;

public static final int
        CERT_HASH_SIZE = 20;

public static final int
        AZ_SERVER = 0,
        AUTH_SERVER = 1,
        ACCT_SERVER = 2;


/**
 * Passed as the class label to every AgentLogger.log call in this class, so log lines from all
 * methods share one source name.
 */
private static final String
    loggingClassName = AgentAPI.class.getName();
// -------------------------------------------------------------------------
// Instance Variables
// -------------------------------------------------------------------------

/**
 * This is the delegate implementation for the API threads.
 */
protected LegacyAgentApiImpl  apiImpl = new LegacyAgentApiImpl();

/**
 * Keys of the form "cluster_<n>" hold one cluster each; the text after the prefix is parsed as the
 * integer cluster sequence, e.g. "cluster_2" gives 2, and a non-numeric suffix makes
 * Integer.parseInt throw NumberFormatException.
 */
private static final String clusterAttributePrefix = "cluster_";
/**
 * Map key under which parseHostConfigAttributes stores the parsed threshold and from which
 * getConfig reads it back for clustered configurations; both sides must use this same name.
 */
private static final String thresholdAttributeName = "threshold";
/**
 * Compared as a prefix of the os.name system property, so any Windows version string starting with
 * this word qualifies for the registry path.
 */
private static final String windowsOsName = "Windows";
/**
 * Joins the servers of one cluster into a single map value and is used again by String.split in
 * getConfig; split takes a regular expression, and "&" has no special meaning there, so it splits
 * literally.
 */
private static final String serverListSeparator = "&";

// -------------------------------------------------------------------------
// Initialization and cleanup methods
// -------------------------------------------------------------------------

/**
 Initializes the agent API with the agent configuration data.
 @param	initDef	The agent configuration data
 */
public int init(InitDef initDef)
{
    // A null InitDef goes to the delegate's plain init instead of initWithConfigFile, so the
    // delegate alone decides the result and no crypto default is applied.
    if (initDef == null)
        return apiImpl.init(null);

    // MODE_NONE comes from SmAgentApiConstants; when the caller has picked no crypto mode, the
    // caller's InitDef is changed in place to whatever AgentApiUtil.getDefaultFipsMode returns. If
    // getConfig already set a mode, this branch is skipped.
    if ( MODE_NONE == initDef.getCryptoOpMode()){
        int fips140Mode = AgentApiUtil.getDefaultFipsMode();
        initDef.setCryptoOpMode(fips140Mode);
    }
    // The config file passed is whatever InitDef holds; getConfig sets it to the host config file
    // named in the local config, or else to the local config path.
    return  apiImpl.initWithConfigFile(initDef, initDef.getConfigFile());
}

/**
 Releases the resources held by the agent API.
 */
public int unInit()
{
    // Returns the delegate's status unchanged; finalize calls this too, so it can run again when
    // the object is collected.
    return  apiImpl.unInit();
}

// -------------------------------------------------------------------------
// General authenticated access methods
// -------------------------------------------------------------------------

/**
 Determines whether a resource is protected.
 *
 * @param clientIpAddress  Client address for device binding check.
 * @param rcd              The resource context for this access.
 * @param rd               The realm of the resource.
 */
public int isProtected(String clientIpAddress, ResourceContextDef rcd, RealmDef rd)
{
    // Result and return code come entirely from the delegate; clientIpAddress is passed on for its
    // device binding check.
    return  apiImpl.isProtected(clientIpAddress, rcd, rd);
}

public int isProtectedEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, String transactionId)
{
    // Same as isProtected with a transaction id passed through to the delegate.
    return  apiImpl.isProtectedEx(clientIpAddress, rcd, rd, transactionId);
}


public int isProtectedDLP(String clientIpAddress, ResourceContextDef rcd, RealmDef rd)
{
    // Delegates unchanged; the DLP variant differs from isProtected only inside the delegate.
    return  apiImpl.isProtectedDLP(clientIpAddress, rcd, rd);
}

public int isProtectedDLPEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, String transactionId)
{
    // DLP variant with a transaction id, passed through unchanged.
    return  apiImpl.isProtectedDLPEx(clientIpAddress, rcd, rd, transactionId);
}

/**
 Logs a user in with the given credentials.
 */
public int login(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al)
{
    // Session data and response attributes are filled in by the delegate through the sd and al
    // objects, which the caller owns and reads afterwards.
    return  apiImpl.login(clientIpAddress, rcd, rd, uc, sd, al);
}


public int loginEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd,
                   AttributeList al, String transactionId)
{
    // Same as login with a transaction id forwarded.
    return  apiImpl.loginEx(clientIpAddress, rcd, rd, uc, sd, al, transactionId);
}

public int validate(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al)
{
    // Delegates unchanged; sd and al are passed through for the delegate to fill.
    return  apiImpl.validate(clientIpAddress, rcd, rd, uc, sd, al);
}

public int validateEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al, String transactionId)
{
    // Transaction-id variant of validate.
    return  apiImpl.validateEx(clientIpAddress, rcd, rd, uc, sd, al, transactionId);
}

public int validateServiceToken(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al)
{
    // Delegates unchanged; the service token is carried in the credentials object.
    return  apiImpl.validateServiceToken(clientIpAddress, rcd, rd, uc, sd, al);
}


public int validateServiceTokenEx(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, SessionDef sd, AttributeList al, String transactionId)
{
    // Transaction-id variant of validateServiceToken.
    return  apiImpl.validateServiceTokenEx(clientIpAddress, rcd, rd, uc, sd, al, transactionId);
}
/**
 Authorizes access to a resource for a session.
  */
public int authorize(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al)
{
    // The delegate reads the session from sd and may add response attributes to al.
    return  apiImpl.authorize(clientIpAddress, transactionId, rcd, rd, sd, al);
}

public int authorizeEx(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al, StringBuffer UnresolvedList, StringBuffer ResolvedList, Boolean bSimpleAuth)
{
    // UnresolvedList and ResolvedList are caller-owned buffers that the delegate may append to;
    // bSimpleAuth is passed through as is.
    return  apiImpl.authorizeEx(clientIpAddress, transactionId, rcd, rd, sd, al, UnresolvedList, ResolvedList, bSimpleAuth);
}

public int authorizeDLP(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al)
{
    // DLP variant of authorize, forwarded unchanged.
    return  apiImpl.authorizeDLP(clientIpAddress, transactionId, rcd, rd, sd, al);
}

public int authorizeDLPEx(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList al, StringBuffer UnresolvedList, StringBuffer ResolvedList, Boolean bSimpleAuth)
{
    // DLP variant of authorizeEx with the same caller-owned result buffers.
    return  apiImpl.authorizeDLPEx(clientIpAddress, transactionId, rcd, rd, sd, al, UnresolvedList, ResolvedList, bSimpleAuth);
}

/**
 Logs out a user session.
 */
public int logout(String clientIpAddress, SessionDef sd)
{
    // Returns the delegate's status for ending the session described by sd.
    return  apiImpl.logout(clientIpAddress, sd);
}

public int logoutEx(String clientIpAddress, SessionDef sd, String transactionId)
{
    // Transaction-id variant of logout.
    return  apiImpl.logoutEx(clientIpAddress, sd, transactionId);
}

/**
 Audits access to a resource for a session.
  */
public int audit(String clientIpAddress, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd)
{
    // Forwarded unchanged; no attribute list is involved.
    return  apiImpl.audit(clientIpAddress, transactionId, rcd, rd, sd);
}

// -------------------------------------------------------------------------
// Admin methods
// -------------------------------------------------------------------------

/**
 Performs management operations.
 */
public int doManagement(ManagementContextDef mc, AttributeList al)
{
    // The management context and attribute list go to the delegate as is; any results come back
    // through al.
    return  apiImpl.doManagement(mc, al);
}

/**
 Sets the agent instance info.
 @param agentInstanceDef The agent instance info.
 */
public int setAgentInstanceInfo(AgentInstanceDef agentInstanceDef)
{
    // Instance info is stored by the delegate, not by this wrapper.
    return  apiImpl.setAgentInstanceInfo(agentInstanceDef);
}

public int updateAttributes(String clientIpAddr, String transactionId, ResourceContextDef rcd, RealmDef rd, SessionDef sd, AttributeList requestAttrs, AttributeList responseAttrs)
{
    // Request attributes are sent and response attributes are filled by the delegate; both lists
    // are owned by the caller.
    return  apiImpl.updateAttributes(clientIpAddr, transactionId, rcd, rd, sd, requestAttrs, responseAttrs);
}

/**
 * Helper method to read an SM Attribute List of type hostconfig object and parse into keyvalue pair map
 * of a given size.
 */
private Map parseHostConfigAttributes(List smAttributes)
throws UnsupportedEncodingException
{
    // Used only as the method label in log calls.
    final String methodName = "parseHostConfigAttributes";
    // Load the attributes
    if (AgentLogger.isLoggingEnabled())
    {
        // smAttributes must not be null, since its size is read here before any check;
        // loadHostConfigAttributes checks for null before calling.
        AgentLogger.log(5,
                loggingClassName,
                methodName,
                "Parsing total attributes = " + smAttributes.size());
    }
    // Capacity ceil(n * 1.35) stays above n / 0.75, so with the default 0.75 load factor the map
    // need not grow while filling; e.g. 20 attributes give 27.
    Map parsedAttributes = new LinkedHashMap((int)Math.ceil(smAttributes.size() * 1.35));
    // -1 means no threshold yet; only the first usable threshold attribute after a cluster is
    // kept, and the later ones are consumed but ignored.
    int threshold = -1;

    // An explicit Iterator is needed because the cluster branch advances this same iterator to
    // consume the server and threshold attributes that follow, so the outer loop never sees them
    // again.
    for (Iterator iter = smAttributes.iterator(); iter.hasNext();)
    {
        // Null entries and attributes with other ids or null values fall to the else branch and
        // add nothing to the map.
        ResponseAttribute currentAttr = (ResponseAttribute) iter.next();
        // Attribute id 144 carries a "name=value" host config line
        if (currentAttr != null && currentAttr.getAttributeId() == 144 && currentAttr.getValue() != null)
        {
            // UTF-8 is a charset every Java platform must support, so the declared
            // UnsupportedEncodingException does not arise in practice.
            String line = new String(currentAttr.getValue(), "UTF-8");
            if (AgentLogger.isLoggingEnabled())
            {
                AgentLogger.log(5,
                        loggingClassName,
                        methodName,
                        "Processing TLI config attribute id = " +
                                currentAttr.getAttributeId() + ", value = " + line);
            }
            // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c".
            int delimIdx = line.indexOf('=');
            // A line with no '=' (-1) or with '=' first (0, an empty name) is dropped without a
            // log entry.
            if (delimIdx > 0)
            {
                // Names are trimmed and lower-cased, so "Cluster_1 =3" is stored and compared as
                // "cluster_1"; the value keeps its spaces.
                String name = line.substring(0, delimIdx).trim().toLowerCase();
                String value = line.substring(delimIdx + 1);
                if (AgentLogger.isLoggingEnabled())
                {
                    AgentLogger.log(5,
                            loggingClassName,
                            methodName,
                            "Processing hostConfig name = " + name + ", value = " + value);
                }
                if (value != null)
                {
                    // Process attributes as appropriate
                    if (name.startsWith(clusterAttributePrefix))
                    {
                        // A cluster attribute holds its server count; the server attributes follow it
                        int clusterSeq = Integer.parseInt(
                                name.substring(clusterAttributePrefix.length()));
                        // The value must be an integer count of server attributes that follow;
                        // e.g. "cluster_1=2" makes the next two attributes the servers of cluster
                        // 1.
                        int totalClusterServers = Integer.parseInt(value);
                        if (AgentLogger.isLoggingEnabled())
                        {
                            AgentLogger.log(5,
                                    loggingClassName,
                                    methodName,
                                    "Processing cluster# = " + clusterSeq + ", total servers = " + totalClusterServers);
                        }
                        // Example list: [144 "cluster_1=2", "h1,44441", "h2", 144 "75.0"] yields
                        // cluster_1 = "h1,44441&h2" and a threshold of 75.
                        StringBuffer clusterServers = new StringBuffer();
                        // Stops early if the list ends before the stated count, so a short list
                        // gives fewer servers with no error.
                        for (int i = 0; i < totalClusterServers && iter.hasNext(); i++)
                        {
                            // The server attribute is taken by position only; its id is not
                            // checked here.
                            ResponseAttribute serverAttr = (ResponseAttribute) iter.next();
                            if (AgentLogger.isLoggingEnabled())
                            {
                                AgentLogger.log(5,
                                        loggingClassName,
                                        methodName,
                                        "Processing expected server attribute: " + serverAttr);
                            }
                            // A server attribute with a null value still uses up one slot of the
                            // count but adds nothing to the joined string.
                            if (serverAttr.getValue() != null)
                            {
                                // The server attribute id is not validated
                                String singleValue = new String(serverAttr.getValue(), "UTF-8");
                                if (AgentLogger.isLoggingEnabled())
                                {
                                    AgentLogger.log(5,
                                            loggingClassName,
                                            methodName,
                                            "Processing server = " + singleValue);
                                }
                                clusterServers.append(singleValue);
                                clusterServers.append(serverListSeparator);
                            }
                        }
                        // Drops the trailing separator, so servers "a" and "b" become "a&b", which
                        // getConfig later splits on the same separator. A cluster with no servers
                        // gives an empty value, which getConfig skips.
                        String clusterValue = clusterServers.length() == 0 ? ""
                                : clusterServers.toString().substring(0, clusterServers.length() - 1);
                        if (AgentLogger.isLoggingEnabled())
                        {
                            AgentLogger.log(5,
                                    loggingClassName,
                                    methodName,
                                    "Inserting cluster to parsedAttribute list: " + clusterValue);
                        }
                        // The key is rebuilt from the parsed number, so "cluster_01" is stored as
                        // "cluster_1"; a repeated cluster number replaces the earlier entry.
                        parsedAttributes.put(clusterAttributePrefix + clusterSeq, clusterValue);
                        // The attribute after the cluster servers holds the threshold
                        if (iter.hasNext()){                            
                            ResponseAttribute thresholdAttr = (ResponseAttribute) iter.next();
                            // if the threshold is not set yet and, the threshold attribute is the
                            // way we think it is...
                            if ((threshold < 0) &&
                                    (thresholdAttr.getValue() != null) && (thresholdAttr.getAttributeId() == 144))
                            {
                                // The whole attribute value is read as the threshold text, not a
                                // name=value pair.
                                String thresholdValue = new String(thresholdAttr.getValue(), "UTF-8");
                                if (AgentLogger.isLoggingEnabled())
                                {
                                    AgentLogger.log(5,
                                            loggingClassName,
                                            methodName,
                                            "Received threshhold attribute = " + thresholdValue);
                                }
                                // Parsed as a float and truncated toward zero, e.g. "75.9" gives
                                // 75; non-numeric text throws NumberFormatException out of this
                                // method.
                                threshold = (int)Float.parseFloat(thresholdValue);                                
                            }
                        }
                    }
                    else if (name.equals(SmConfigAttrDefinitions.POLICY_SERVER.getName()))
                    {
                        //policyserversList should contain the entire list of servers.
                        List policyServersList = (List) parsedAttributes.get(name);
                        if (policyServersList == null)
                        {
                            policyServersList = new ArrayList();
                        }
                        policyServersList.add(value);
                        // getConfig later casts this entry to List, which only works when the
                        // attribute definition reports it as multi-valued, so the String cast
                        // there is skipped.
                        parsedAttributes.put(name, policyServersList);
                        if (AgentLogger.isLoggingEnabled())
                        {
                            AgentLogger.log(5,
                                    loggingClassName,
                                    methodName,
                                    "Inserting to parsedAttributes policyserver = " + value +
                                            ", currentListSize = " + policyServersList.size());
                        }
                    }
                    else
                    {
                        // Single-valued attributes
                        if (AgentLogger.isLoggingEnabled())
                        {
                            AgentLogger.log(5,
                                    loggingClassName,
                                    methodName,
                                    "Inserting to parsedAttributes single-value " +
                                            "name = " + name + ", value = " + value);
                        }
                        // A repeated single-valued name overwrites the earlier value; a
                        // LinkedHashMap keeps the first insertion position for that key.
                        parsedAttributes.put(name, value);
                    }
                }
            }
        }
        else
        {
            // Null entries are skipped without logging; only non-null ignored attributes are
            // logged.
            if (currentAttr != null)
            {
                if (AgentLogger.isLoggingEnabled())
                {
                    AgentLogger.log(5,
                            loggingClassName,
                            methodName,
                            "Ignoring non-TLI config attribute id = " +
                                    currentAttr.getAttributeId() + ", value = "
                                    + (currentAttr.getValue() == null ? null : new String(currentAttr.getValue(), "UTF-8")));
                }
            }
        }
    }
    // add the threshold into place
    if (threshold >= 0){
        // Stored as an integer string, so getConfig's Integer.parseInt on this key accepts it;
        // when no threshold was found the key is absent.
        parsedAttributes.put(thresholdAttributeName, String.valueOf(threshold));
    }
    // Entries come back in the order first seen, and getConfig processes them in that order.
    return parsedAttributes;
}

/**
 * Helper method to bootstrap host configuration settings from policy server object.
 */
private Map loadHostConfigAttributes(Map initDefConfig) throws SmException
{
    final String methodName = "loadHostConfigAttributes";
    // Initialize host directly
    ConnectionSettings settings = AgentApiUtil.createConnectionSettings(initDefConfig, null);
    // A separate AgentApiImpl, not apiImpl, is used only to fetch the host configuration and is
    // closed before this method returns.
    AgentApiImpl agentApi = new AgentApiImpl();

    // Logged without the isLoggingEnabled check used elsewhere, so the logger's own settings
    // decide whether this line appears.
    AgentLogger.log(5,
            loggingClassName,
            methodName,
            "About to call SmAgentApiImpl.init()");

    ServiceResponse response;
    try
    {
        // Connection settings come from the local config through createConnectionSettings; a
        // failure here or in getHostConfig is rethrown as SmException.
        agentApi.initialize(settings);
        // The host configuration object's name is the value the local config holds under
        // HOST_CONFIG_OBJECT; getConfig only calls this method when that value is non-null.
        response = agentApi.getHostConfig((String) initDefConfig.get(SmConfigAttrDefinitions.HOST_CONFIG_OBJECT.getName()));
    }
    catch (SmException e)
    {
        throw e;
    }
    finally
    {
        // Close connection to release connections
        try
        {
            // Runs on success and on failure; a failed close is only logged, so it never replaces
            // the fetched response or the exception already in flight.
            agentApi.close();
        }
        catch (SmException e)
        {
            if (AgentLogger.isLoggingEnabled())
            {
                AgentLogger.log(2,
                        loggingClassName,
                        methodName,
                        "Failed to close the connection from bootstrapping");
                e.printStackTrace();
            }
        }
    }
    // Both a null response and a response without attributes become SmException, which getConfig
    // turns into FAILURE.
    if (response == null)
    {
        AgentLogger.log(2,
                loggingClassName,
                methodName,
                "No hostconfig object results");
        throw new SmException("No bootstrapping hostconfig object result");
    }
    // Checked here so that parseHostConfigAttributes, which reads the list size at once, gets a
    // non-null list.
    Collection smAttributes = response.getAttributes();
    if (smAttributes == null)
    {
        AgentLogger.log(2,
                loggingClassName,
                methodName,
                "No hostconfig object result attributes");
        throw new SmException("No bootstrapping hostconfig object result attributes");
    }
    try
    {
        // Returns the parsed map, which replaces the local config map entirely in getConfig.
        return parseHostConfigAttributes(response.getAttributes());
    }
    catch (UnsupportedEncodingException e)
    {
        // Wraps the encoding error so the caller handles one exception type.
        throw new SmException(e);
    }
}

/**
 * Retrieves an agent configuration from a local/remote configuration.  If the local configuration
         * has a hostconfigobject object specified then the connection will be bootstrapped the agent settings
         * loaded from the server.  Use null to load the configuration from the Windows registry.
 */
public int getConfig(InitDef initDef, String passed4xAgentName, String configPath)
{
    // Used only as the method label in log calls.
    final String methodName = "getConfig";
    if (AgentLogger.isLoggingEnabled())
    {
        AgentLogger.log(5,
                loggingClassName, methodName, "Started: configPath = " + configPath);
    }
    // A null InitDef fails before the registry or any file is read.
    if (initDef == null)
    {
        AgentLogger.log(2,
                loggingClassName, methodName, "Null argument passed");
        return FAILURE;
    }
    // True means a config file path is available and the file branch below should run; the
    // registry branch clears it while it looks for one.
    boolean returnVal = true;
    // Registry key under which every registry value below is looked up.
    final String waRegName = "SOFTWARE\\Talbevel\\SiteMinder Web Agent\\Microsoft IIS";
    // Without a config path, the settings are read from the Windows registry
    if (configPath == null)
    {
        // The registry exists only on Windows, so any other OS, or a missing os.name, returns
        // FAILURE at once.
        String osName = System.getProperty("os.name");
        if (osName == null || !osName.startsWith(windowsOsName))
        {
            return FAILURE;
        }
        returnVal = false;
        // Get the config file location
        String reqConfigPath = AgentApiUtil.readRegistryValue(waRegName, "configfile");
        if (reqConfigPath != null && reqConfigPath.length() != 0)
        {
            configPath = reqConfigPath;
            returnVal = true;
        }
        if (!returnVal)
        {
            // With no agent name given, the registry's defaultagentname becomes the agent name,
            // and an empty or missing value fails.
            if (passed4xAgentName == null || passed4xAgentName.length() == 0)
            {
                // defaultagentname
                String waDefaultName = AgentApiUtil.readRegistryValue(waRegName, "defaultagentname");
                if (waDefaultName == null || waDefaultName.length() == 0)
                {
                    return FAILURE;
                }
                else
                {
                    initDef.setAgentName(waDefaultName);
                }
            }
            else
            {
                // A given agent name must equal one of the registry names exactly, case-sensitive
                // and untrimmed; e.g. "a, b" splits into "a" and " b", so "b" does not match.
                boolean matches = false;
                String waDefaultName = AgentApiUtil.readRegistryValue(waRegName, "defaultagentname");
                if (waDefaultName != null && waDefaultName.length() != 0)
                {
                    // Without a comma the whole registry value is compared as one name.
                    if (waDefaultName.indexOf(',') >= 0)
                    {
                        // The default agent name may be a comma separated list
                        StringTokenizer nameList = new StringTokenizer(waDefaultName, ",");
                        while (nameList.hasMoreTokens())
                        {
                            String waName = nameList.nextToken();
                            if (waName != null && waName.equals(passed4xAgentName))
                            {
                                matches = true;
                                initDef.setAgentName(passed4xAgentName);
                            }
                        }

                    }
                    else if (waDefaultName != null && waDefaultName.equals(passed4xAgentName))
                    {
                        // Single-name match; the passed name, equal to the registry value, becomes
                        // the agent name.
                        matches = true;
                        initDef.setAgentName(passed4xAgentName);
                    }
                }
                // Returning here leaves InitDef unchanged apart from fields set before this point;
                // each required value below also returns FAILURE early, keeping whatever was
                // already set.
                if (!matches)
                {
                    return FAILURE;
                }
            }
            // Get enablefailover
            String failOverS = AgentApiUtil.readRegistryValue(waRegName, "enablefailover");
            // A missing or empty enablefailover value fails; a present value is parsed by
            // AgentApiUtil.isTrue and also decides how servers are spread over clusters.
            boolean enableFailOver = false;
            if (failOverS == null || failOverS.length() == 0)
            {
                return FAILURE;
            }
            else
            {
                enableFailOver = AgentApiUtil.isTrue(failOverS);
                initDef.setFailover(enableFailOver);
            }
            // Get sharedsecret
            String sharedsecret = AgentApiUtil.readRegistryValue(waRegName, "sharedsecret");
            // The shared secret must be present and is stored in InitDef as read.
            if (sharedsecret == null || sharedsecret.length() == 0)
            {
                return FAILURE;
            }
            else
            {
                initDef.setSharedSecret(sharedsecret);
            }
            List serverList = null;
            // Get policyserverlist
            List policyServersList = new ArrayList();
            // policyserverlist is read as one string and wrapped in a one-element list, so exactly
            // one ServerDef results, its host and ports split on commas by parseServer.
            String policyServersListString = AgentApiUtil.readRegistryValue(waRegName, "policyserverlist");
            if (policyServersListString == null || policyServersListString.length() == 0)
            {
                return FAILURE;
            }
            else
            {
                policyServersList.add(policyServersListString);
                // With one entry the cluster sequence is 1 whether or not failover is on.
                serverList = createPolicyServerClusterList(policyServersList, enableFailOver);
            }
            // Get requesttimeout
            String requestTimeout = AgentApiUtil.readRegistryValue(waRegName, "requesttimeout");
            // requesttimeout and the three socket values must each be present; they are converted
            // with Integer.parseInt only in the loop below.
            if (requestTimeout == null || requestTimeout.length() == 0)
            {
                return FAILURE;
            }
            //Get minsocketsperport
            String minsocketsperport = AgentApiUtil.readRegistryValue(waRegName, "minsocketsperport");
            if (minsocketsperport == null || minsocketsperport.length() == 0)
            {
                return FAILURE;
            }
            // Get maxsocketsperport
            String maxsocketsperport = AgentApiUtil.readRegistryValue(waRegName, "maxsocketsperport");
            if (maxsocketsperport == null || maxsocketsperport.length() == 0)
            {
                return FAILURE;
            }
            //Get newsocketstep
            String newsocketstep = AgentApiUtil.readRegistryValue(waRegName, "newsocketstep");
            if (newsocketstep == null || newsocketstep.length() == 0)
            {
                return FAILURE;
            }

            // Every server from the registry gets the same connection limits and timeout before
            // being added to InitDef.
            for (int i = 0; i < serverList.size(); i++)
            {
                ServerDef def = (ServerDef) serverList.get(i);
                def.connectionMax = Integer.parseInt(maxsocketsperport);
                def.connectionMin = Integer.parseInt(minsocketsperport);
                def.connectionStep = Integer.parseInt(newsocketstep);
                def.timeout = Integer.parseInt(requestTimeout);

                initDef.addServerDef(def);
            }
            // The registry path returns here, so the crypto mode and failover threshold set in the
            // file branch are never applied on this path.
            return SUCCESS;
        }
    }
    // Reached when a config path was passed in or the registry named a config file.
    if (returnVal)
    {
        Map initDefConfig = null;
        try
        {
            // Any exception while loading or parsing the file becomes FAILURE; the passed agent
            // name goes to the loader as given.
            initDefConfig = AgentApiUtil.loadConfigFile(configPath, passed4xAgentName);
        }
        catch (Exception e)
        {
            if (AgentLogger.isLoggingEnabled())
            {
                AgentLogger.log(2, loggingClassName, methodName,
                        "Error parsing config file, failing: " + e);
                e.printStackTrace();
            }
            return FAILURE;
        }
        // Remember where things came from
        String initDefConfigFile = (String) initDefConfig.get(SmConfigAttrDefinitions.HOST_CONFIG_FILE.getName());
        // A host config file named inside the local config takes priority over the local path;
        // init later passes this value to the delegate.
        if (initDefConfigFile == null)
        {
            // defaults to the local config file
            initDef.setConfigFile(configPath);
        }
        else
        {
            // The named host config file replaces the local path as InitDef's config file.
            initDef.setConfigFile(initDefConfigFile);
        }
        if (AgentLogger.isLoggingEnabled())
        {
            AgentLogger.log(4, loggingClassName, methodName,
                    "Initialized initDef with configFile = " + initDef.getConfigFile());
        }
        // Initial agent information from local config
        initDef.setAgentName((String) initDefConfig.get(SmConfigAttrDefinitions.DEFAULT_AGENT_NAME.getName()));
        // Agent name and shared secret come from the local config and stay set even after the map
        // is replaced by the bootstrapped host configuration.
        initDef.setSharedSecret((String) initDefConfig.get(SmConfigAttrDefinitions.SHARED_SECRET.getName()));

        // Check to see if there is a hostconfigobject configured, if so bootstrap host config settings
        if (initDefConfig.get(SmConfigAttrDefinitions.HOST_CONFIG_OBJECT.getName()) != null)
        {
            // Bootstrapping runs only when the local config names a host configuration object.
            if (AgentLogger.isLoggingEnabled())
            {
                AgentLogger.log(4,
                        loggingClassName,
                        methodName,
                        "Bootstrapping to get hostConfigObject = "
                                + initDefConfig.get(SmConfigAttrDefinitions.HOST_CONFIG_OBJECT.getName()));
            }
            try
            {
                // From here the loop below sees only the server's attributes; local entries other
                // than agent name and shared secret are no longer consulted.
                initDefConfig = loadHostConfigAttributes(initDefConfig);
            }
            catch (SmException sme)
            {
                if (AgentLogger.isLoggingEnabled())
                {
                    AgentLogger.log(2,
                            loggingClassName,
                            methodName,
                            "Exception loading host config attributes, returning FAILURE: " + sme);
                    sme.printStackTrace();
                }
                // Any bootstrap failure, including an empty server response, ends with FAILURE
                // before InitDef gets any servers.
                return FAILURE;
            }
        }
        // Load the attributes
        try
        {
            // Now load up the server info
            boolean clustered = false;
            // Keys are visited in map order; for a bootstrapped map that is the order the
            // attributes first appeared.
            Iterator iter = initDefConfig.keySet().iterator();
            String nextKey = null;
            List clusteredServers = new ArrayList();
            List policyServers = new ArrayList();
            int threshold = -1;
            boolean enableFailOver = false;
            // Defaults used when the config lacks the matching key: 2 connections max, min and
            // step, and a 60 request timeout.
            int connectionMax = 2;
            int connectionMin = 2;
            int connectionStep = 2;
            long requestTimeout = 60;
            String nextValString = null;
            while (iter.hasNext())
            {
                nextKey = (String) iter.next();
                Object nextVal = initDefConfig.get(nextKey);
                // Keys without a known attribute definition are treated as single-valued Strings,
                // so their values are cast to String below.
                ConfigAttribute attrDef = ConfigAttribute.forName(nextKey);
                // Single-valued attributes with a null or empty value are skipped
                if (attrDef == null || !attrDef.isMultiValued())
                {
                    // Values that are null or only whitespace are skipped, so an empty cluster
                    // value from parseHostConfigAttributes adds no servers.
                    if (nextVal == null || ((String)nextVal).trim().equals(""))
                    {
                        if (AgentLogger.isLoggingEnabled())
                        {
                            AgentLogger.log(5,
                                    loggingClassName,
                                    methodName,
                                    "Found null or empty value, skipping attribute = " + nextKey);
                        }
                        continue;
                    }
                    else
                    {
                        nextValString = (String) nextVal;
                    }
                }
                if (AgentLogger.isLoggingEnabled())
                {
                    AgentLogger.log(5,
                            loggingClassName,
                            methodName,
                            "Processing config name = " + nextKey + ", value = " + nextVal);
                }
                // Any cluster key switches the method to cluster mode, in which the policy server
                // entries are ignored when building the server list.
                if (nextKey.startsWith(clusterAttributePrefix))
                {
                    clustered = true;
                    int clusterSeq = Integer.parseInt(
                            nextKey.substring(clusterAttributePrefix.length()));
                    // Example: "h1,44441&h2" splits into "h1,44441" and "h2", both placed in the
                    // cluster numbered by the key.
                    String[] serverArray = nextValString.split(serverListSeparator);
                    if (AgentLogger.isLoggingEnabled())
                    {
                        AgentLogger.log(5,
                                loggingClassName,
                                methodName,
                                "Processing cluster# = " + clusterSeq + ", total servers = " + serverArray.length);
                    }
                    for (int j = 0; j < serverArray.length; j++)
                    {
                        String singleValue = serverArray[j];
                        if (AgentLogger.isLoggingEnabled())
                        {
                            AgentLogger.log(5,
                                    loggingClassName,
                                    methodName,
                                    "Processing cluster server: " + singleValue);
                        }
                        // A malformed port makes parseServer throw NumberFormatException, caught
                        // below as FAILURE.
                        ServerDef nextServerDef = parseServer(singleValue, clusterSeq);
                        clusteredServers.add(nextServerDef);
                    }
                    // The threshold is read once, at the first cluster seen; a missing key makes
                    // Integer.parseInt throw, which the catch below turns into FAILURE.
                    if (threshold < 0)
                    {
                        threshold = Integer.parseInt((String) initDefConfig.get(thresholdAttributeName));
                    }
                }
                else if (nextKey.equals(SmConfigAttrDefinitions.POLICY_SERVER.getName()))
                {
                    // With failover enabled each policy server gets its own cluster sequence
                    enableFailOver = isFailOverEnabled(initDefConfig);
                    // The value is cast to List, matching what parseHostConfigAttributes stores
                    // under this key.
                    policyServers = createPolicyServerClusterList((List) nextVal, enableFailOver);
                }
                else if (nextKey.equals(SmConfigAttrDefinitions.MAX_SOCKETS_PER_PORT.getName()))
                {
                    // Each socket and timeout value must be numeric, or the catch below returns
                    // FAILURE.
                    connectionMax = Integer.parseInt(nextValString);
                }
                else if (nextKey.equals(SmConfigAttrDefinitions.MIN_SOCKETS_PER_PORT.getName()))
                {
                    connectionMin = Integer.parseInt(nextValString);
                }
                else if (nextKey.equals(SmConfigAttrDefinitions.NEW_SOCKET_STEP.getName()))
                {
                    connectionStep = Integer.parseInt(nextValString);
                }
                else if (nextKey.equals(SmConfigAttrDefinitions.REQUEST_TIMEOUT.getName()))
                {
                    // Parsed as long but narrowed to int when copied into each ServerDef.
                    requestTimeout = Long.parseLong(nextValString);
                }
            }
            // Logged without the isLoggingEnabled check used elsewhere.
            AgentLogger.log(5,
                        loggingClassName,
                        methodName,
                        "Completed initDef attribute setup");
            // Use cluster attributes only if defined
            List serverList;
            // Without clusters the policy server list is used and the threshold is fixed: 100 with
            // failover enabled, 0 without.
            if (!clustered)
            {
                if (AgentLogger.isLoggingEnabled())
                {
                    AgentLogger.log(5,
                                loggingClassName,
                                methodName,
                                "No clusters found, total policyserver servers = " + policyServers.size());
                }
                serverList = policyServers;
                if(enableFailOver){
                   threshold = 100;
                }else{
                   threshold = 0;
                }
            }
            else
            {
                if (AgentLogger.isLoggingEnabled())
                {
                    AgentLogger.log(5,
                                loggingClassName,
                                methodName,
                                "Clusters found, total servers = " + clusteredServers.size());
                }
                // Clustered servers keep the cluster numbers from their keys and the threshold
                // read from the config.
                serverList = clusteredServers;
            }
            // enableFailOver is only computed when a policy server entry is seen, so a
            // configuration without one sets failover to false.
            initDef.setFailover(enableFailOver);
            // Skipped only when a cluster's threshold parsed to a negative number; the
            // non-clustered values are always 0 or 100.
            if (threshold >= 0)
            {
               initDef.setFailoverThreshold(threshold);
            }
            // Fills the crypto mode from the Fips140Mode object only when still MODE_NONE, so
            // init's own default check then leaves that mode alone.
            Fips140Mode fipsModeObj = Fips140Mode.getFips140ModeObject();
            if ( MODE_NONE == initDef.getCryptoOpMode()){  
                int fips140Mode = fipsModeObj.getMode();
                initDef.setCryptoOpMode(fips140Mode);
            }

            for (int i = 0; i < serverList.size(); i++)
            {
                // The list's elements are ServerDef objects built by parseServer or
                // createPolicyServerClusterList.
                ServerDef serverDef = (ServerDef)serverList.get(i);
                if (AgentLogger.isLoggingEnabled())
                {
                            AgentLogger.log(5,
                                        loggingClassName,
                                        methodName,
                                        "Adding to InitDef server=" + serverDef.serverIpAddress +
                                        ", acct port = " + serverDef.accountingPort +
                                        ", auth port = " + serverDef.authenticationPort +
                                        ", az port = " + serverDef.authorizationPort);
                }
                // The connection values are the same for all servers
                serverDef.connectionMax = connectionMax;
                // The same limits go on each server; a per-server value from the config is not
                // possible here.
                serverDef.connectionMin = connectionMin;
                serverDef.connectionStep = connectionStep;
                // Narrowing cast: 60 stays 60, but a timeout above 2147483647 would wrap to a
                // negative int.
                serverDef.timeout = (int)requestTimeout;
                // Add the server to the list
                initDef.addServerDef(serverDef);
            }
        }
        catch (Exception e)
        {
            if (AgentLogger.isLoggingEnabled())
            {
                AgentLogger.log(2,
                        loggingClassName, methodName,
                        "Failed processing hostconfig attributes: " + e.getMessage());
                e.printStackTrace();
            }
            // Covers parse errors, failed casts and a missing threshold, all reported as FAILURE.
            return FAILURE;
        }
    }
    // Reached only after the file branch completes, since the registry branch always returns
    // before this point.
    return SUCCESS;
}                                                                                                             

/*
 *  Create Policy Server Cluster List.
 */
public List createPolicyServerClusterList(List policyServers, boolean failover)
{
    // Used only as the method label in log calls.
    final String methodName = "createPolicyServerClusterList";
    List firstClusterServers = new ArrayList();
    // Numbering starts at 1; without failover every server stays in cluster 1, and with failover
    // each gets the next number, e.g. three servers give 1, 2, 3.
    int clusterSeq = 1;
    for (int i = 0; i < policyServers.size(); i++)
    {
        String singleValue = (String) policyServers.get(i);
        if (AgentLogger.isLoggingEnabled())
        {
            AgentLogger.log(5,
                    loggingClassName,
                    methodName,
                    "Processing policy server = " + singleValue);
        }
        // Each entry is parsed on its own, so one bad port throws NumberFormatException out of
        // this method.
        ServerDef nextServerDef = parseServer(singleValue, clusterSeq);
        firstClusterServers.add(nextServerDef);
        if (failover)
        {
            clusterSeq++;
        }
    }
    // An empty input list gives an empty result, which leaves InitDef with no servers.
    return firstClusterServers;
}

/*
 *  Return the value of the failover flag if available.
 */
private boolean isFailOverEnabled(Map initDefConfig)
{

      // The value comes from the ENABLE_FAILOVER entry of the map and is judged by
      // AgentApiUtil.isTrue; both getConfig and the cluster numbering depend on the result.
      String kFailover = (String) initDefConfig.get(SmConfigAttrDefinitions.ENABLE_FAILOVER.getName());
      if(AgentApiUtil.isTrue(kFailover))
          return true;
      return false;
}

/**
 * Parses "host,accounting,authentication,authorization", using 44442 for any port that is missing
 * or blank; e.g. "ps1, 44441,,44443" gives host "ps1", ports 44441, 44442 and 44443.
 */
private ServerDef parseServer(String singleValue, int clusterNumber)
throws NumberFormatException
{
    final String methodName = "parseServer";
    if (AgentLogger.isLoggingEnabled())
    {
        AgentLogger.log(5,
                loggingClassName,
                methodName,
                "Parsing server parts for server = " + singleValue);
    }
    // String.split drops trailing empty parts, so "ps1,,," has length 1 and all three ports take
    // the default.
    String[] serverParts = singleValue.split(",");
    ServerDef nextServerDef = new ServerDef();

    // Assign the name
    nextServerDef.serverIpAddress = serverParts[0];
    // Assign the proper ports IF they exist, including default if not
    nextServerDef.accountingPort = serverParts.length > 1 &&
            serverParts[1] != null && serverParts[1].trim().length() != 0 ?
            Integer.parseInt(serverParts[1].trim()) : 44442;
    // Ports are trimmed before Integer.parseInt; non-numeric text throws NumberFormatException, as
    // the method declares.
    nextServerDef.authenticationPort = serverParts.length > 2 &&
            serverParts[2] != null && serverParts[2].trim().length() != 0 ?
            Integer.parseInt(serverParts[2].trim()) : 44442;
    nextServerDef.authorizationPort = serverParts.length > 3 &&
            serverParts[3] != null && serverParts[3].trim().length() != 0 ?
            Integer.parseInt(serverParts[3].trim()) : 44442;
    // The cluster number is stored as given; callers decide whether servers share a cluster.
    nextServerDef.clusterSeq = clusterNumber;
    return nextServerDef;
}

public int getAgentConfig(String templateName, AttributeList attributeList)
{
    // Template lookup and filling of attributeList are done by the delegate.
    return apiImpl.getAgentConfig(templateName, attributeList);
}

public int createSSOToken(SessionDef sd, AttributeList al, StringBuffer SSOToken)
{
    // The delegate writes the new token into the caller's SSOToken buffer.
    return apiImpl.createSSOToken(sd, al, SSOToken);
}

public int decodeSSOToken(String SSOToken, TokenDescriptor td, AttributeList al, boolean UpdateToken, StringBuffer UpdatedSSOToken)
{
    // When UpdateToken is true the delegate may write a refreshed token into UpdatedSSOToken; td
    // and al receive the decoded contents.
    return apiImpl.decodeSSOToken(SSOToken, td, al, UpdateToken, UpdatedSSOToken);
}

/**
 Fills the hash buffer with a hash of the certificate.
 @param	cert	a binary buffer containing the certificate data
  @param	hash	a binary buffer that receives the hash bytes
  */
public int makeCertificateHash(BinaryBuffer cert, BinaryBuffer hash)
{
    // The caller owns both buffers; the delegate writes the hash bytes into hash.
    return apiImpl.makeCertificateHash(cert, hash);
}

// -------------------------------------------------------------------------
// Other methods
// -------------------------------------------------------------------------

/**
 Issues a tunnelled service request to a policy server.
  @param	server	the server to issue the tunnelled request to
  @param	tsr	the tunnel service request object
  @param	responseAttrs	the attributes which resulted from the tunnelled request
  */
public int tunnel(short server, String clientIpAddr, String transactionId, ResourceContextDef rcd, TunnelServiceRequest tsr, AttributeList responseAttrs)
{
    // The server number, request and response list go to the delegate unchanged, and the results
    // come back through responseAttrs.
    return apiImpl.tunnel(server, clientIpAddr, transactionId, rcd, tsr, responseAttrs);
}

/**
 Returns the maximum tunnelled service buffer size.
				 */
public int getMaxTunnelBufSize()
{
    // Callers can check a request's size against this value before calling tunnel.
    return apiImpl.getMaxTunnelBufSize();
}

/**
 Sends a raw request buffer to a single policy server.
				 */
    public int transact(int serverNumber, BinaryBuffer bb) {
        // serverNumber and the buffer are forwarded as is; any reply handling is up to the
        // delegate.
        return apiImpl.transact(serverNumber, bb);
    }

public int getMaxTransactBufSize() {
        // Returns the delegate's limit for transact buffers.
        return apiImpl.getMaxTransactBufSize();
    }

public  int getSessionVariables( String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList ) {
        // Session variables named in requestAttributeList are looked up by the delegate and
        // written into responseAttributeList.
        return apiImpl.getSessionVariables( sessionId, rcd, requestAttributeList, responseAttributeList );
    }

public int getSessionVariablesEx(String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId)
{
        // Transaction-id variant of getSessionVariables.
        return apiImpl.getSessionVariablesEx(sessionId, rcd, requestAttributeList, responseAttributeList, transactionId);
    }

public  int setSessionVariables( String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList ){
        // Delegates unchanged; the values to store come from requestAttributeList.
        return apiImpl.setSessionVariables( sessionId, rcd, requestAttributeList, responseAttributeList );
    }

public  int setSessionVariablesEx( String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId) {
        // Transaction-id variant of setSessionVariables.
        return apiImpl.setSessionVariablesEx( sessionId, rcd, requestAttributeList, responseAttributeList, transactionId);
    }

public  int delSessionVariables( String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList ){
        // Delegates unchanged; the variables to remove are named in requestAttributeList.
        return apiImpl.delSessionVariables( sessionId, rcd, requestAttributeList, responseAttributeList );
    }

public  int delSessionVariablesEx( String sessionId, ResourceContextDef rcd, AttributeList requestAttributeList, AttributeList responseAttributeList, String transactionId ) {
        // Transaction-id variant of delSessionVariables.
        return apiImpl.delSessionVariablesEx( sessionId, rcd, requestAttributeList, responseAttributeList, transactionId);
    }

public int verifyCredentials(String clientIpAddress, ResourceContextDef rcd, RealmDef rd, UserCredentials uc, AttributeList al, AuthReasonDef authReason)
{
    // Credentials are checked by the delegate, which may record its reason in authReason and add
    // attributes to al.
    return apiImpl.verifyCredentials(clientIpAddress, rcd, rd, uc, al, authReason);
}

/**
 * Releases the agent API's resources when the object is collected.
 */
@Override
protected void finalize() throws Throwable
{
    // Runs when the garbage collector finalizes this object; unInit's status is discarded here.
    unInit();
}

}
