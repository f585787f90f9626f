/*
 * Registers a host with a policy server and writes the host configuration file, either from the
 * command line through main or by calling register or registerFile. The full path runs
 * openTunnelConnection, login, registerHost and registerFile in that order, and the steps pass
 * results through instance fields. login stores sessionSpec, which registerHost needs before it
 * will send anything. registerHost then replaces hostName and sharedSecret with the values the
 * server returns, and registerFile writes them to the file. When a shared secret is already known,
 * registerFile alone writes the file and no connection is opened. closeTunnel releases the
 * connection and can be called repeatedly.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.ConfigException;
import com.ca.siteminder.sdk.agentapi.config.ConfigFile;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;
import com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages;
import com.ca.siteminder.sdk.agentapi.services.ServiceRequest;
import com.talbevel.util.Fips140Mode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Registers a host with a policy server and writes the resulting host
 * configuration file.
 */
public class SmRegHost implements SmAgentApiConstants
{
  private static final String  CLASS_NAME               = "SmRegHost";
  private static final String  MESSAGES_BUNDLE_NAME     = SmRegHostMessages.getName();
  private static ResourceBundle messages                = ResourceBundle.getBundle(MESSAGES_BUNDLE_NAME);

  private static final int     ERROR_CODE               = -1;
  private static final int     SUCCESS_CODE             = 0;

  /**
   * Must equal the whole first line of the response text for login or registerHost to report
   * success.
   */
  private static String        SUCCESS_STATUS           = "<status=16>";
  private static String        SERVICE_NAME             = "smtransactems2";
  private static String        COMMAND_NAME             = "SmExecuteCommand";

  private static String        KEY_COMMAND              = "command";
  private static String        VALUE_LOGIN              = "login";
  private static String        VALUE_REGISTER_HOST      = "smregisterhost";
  private static String        KEY_PARAMS               = "params";
  private static String        KEY_USER                 = "user";
  private static String        KEY_PASSWORD             = "password";
  private static String        KEY_NAME                 = "name";
  private static String        KEY_HOST_CONFIG_OBJECT   = "hostconfobj";
  private static String        KEY_IP_ADDRESS           = "ipaddress";
  private static String        KEY_ROLLOVER_ENABLED     = "rolloverenabled";
  private static String        KEY_OVERWRITE_HOST       = "overwritehost";
  private static String        KEY_SESSION_SPEC         = "sessionspec";
  private static String        KEY_SECRET               = "secret";
  private static String        KEY_MESSAGE              = "message";

  /**
   * The tunnel connects under this fixed agent name and secret, not under the host's own name and
   * secret, which may not exist yet.
   */
  private static String        TUNNEL_AGENT_NAME        = "SMTUNNEL";
  private static String        TUNNEL_SHARED_SECRET     = "SMTUNNEL";
  private static int           DEFAULT_TIMEOUT          = 60;

  private static final String  DASH                     = "-";
  private static final String  COMMA                    = ",";
  private static final String  TAG_OPEN                 = "<";
  private static final String  EQUALS                   = "=";
  private static final String  TAG_CLOSE                = ">";
  private static final String  NEWLINE                  = "\n";
  /**
   * Appended to filename to name the backup, so SmHost.conf is moved to SmHost.conf.bk before it
   * is rewritten.
   */
  private static String        BACKUP_SUFFIX            = ".bk";

  /**
   * Null until openTunnelConnection runs, and set back to null by closeTunnel.
   */
  private AgentApi             tunnelClient             = null;

  private String               address                  = null;
  private String               filename                 = "SmHost.conf";
  private String               adminName                = null;
  private String               adminPassword            = null;

  private String               hostName                 = null;
  private String               hostConfigObject         = null;
  private String               sharedSecret             = null;
  /**
   * Filled by login from the response's message line on success. registerHost refuses to run while
   * it is null or empty.
   */
  private String               sessionSpec              = null;
  private boolean              rolloverEnabled          = false;
  private boolean              overwriteHost            = false;

  public SmRegHost()
  {

  }

  /**
   * Fields for the full register path, which needs the admin credentials and leaves sharedSecret
   * to be filled by the server.
   */
  public SmRegHost( String address, String filename, String hostname, String hostconfig, String username, String password, boolean bRollover, boolean bOverwrite )
  {
    this.address = address;
    this.filename = filename;
    hostName = hostname;
    hostConfigObject = hostconfig;
    adminName = username;
    adminPassword = password;
    rolloverEnabled = bRollover;
    overwriteHost = bOverwrite;
  }

  /**
   * Fields for the registerFile path only. The admin fields stay null, so register would fail its
   * checks, and rollover and overwrite stay false.
   */
  public SmRegHost( String address, String filename, String hostname, String hostconfig, String sharedSecret )
  {
    this.address = address;
    this.filename = filename;
    hostName = hostname;
    hostConfigObject = hostconfig;
    this.sharedSecret = sharedSecret;
  }

  /**
   * Return the address of the policy server where the connection was made.
   * @return the transport address of the policy server where the connection was made.
   */
  public String getAddress()
  {
    return address;
  }

  /**
   * Return the filename used to save host configuration information.
   * @return the filename used to save host configuration information.
   */
  public String getFilename()
  {
    return filename;
  }

  /**
   * Return the host name given to this host by the policy server.
   * @return the host name given to this host by the policy server.
   */
  public String getHostName()
  {
    return hostName;
  }

  /**
   * Return the host configuration object name given to this host by the policy server.
   * @return the host configuration object name given to this host by the policy server.
   */
  public String getHostConfigObject()
  {
    return hostConfigObject;
  }

  /**
   * Return the admin name that authenticated with the policy server.
   * @return the admin name that authenticated with the policy server.
   */
  public String getAdminName()
  {
    return adminName;
  }

  /**
   * Return the admin password that authenticated with the policy server.
   * @return the admin password that authenticated with the policy server.
   */
  public String getAdminPassword()
  {
    return adminPassword;
  }

  /**
   * Return the shared secret for this host retrieved from the policy server.
   * @return the shared secret for this host retrieved from the policy server.
   */
  public String getSharedSecret()
  {
    return sharedSecret;
  }

  /**
   * Method to get the rollover mode of operation for this host.
   * @return boolean true if rollover mode is enabled, false otherwise.
   */
  public boolean canRollover()
  {
    return rolloverEnabled;
  }

  /**
   * Method to get the overwrite mode of operation for this host.
   * @return boolean true if overwrite mode is enabled, false otherwise.
   */
  public boolean canOverwriteHost()
  {
    return overwriteHost;
  }

  /**
   * Exits with -1 on missing arguments or any failure and with 0 on success. Each option that
   * takes a value consumes the next argument; if it is the last argument, the option is ignored.
   * Arguments that match no option are skipped without a message.
   */
  public static void main( String[] args ) throws SmException
  {
    // start from the default FIPS mode
    Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();
    // The default mode is set before parsing so that a later -cf option can replace it on the same
    // shared object.
    fipsMode.setMode(AgentApiUtil.getDefaultFipsMode());

    SmRegHost reghost = new SmRegHost();

    if ( args == null || args.length == 0 )
    {
      reghost.printUsage();
      System.exit( ERROR_CODE );
    }

    for( int i = 0; i < args.length; i++ )
    {
      if ( DASH.concat( "i" ).equals( args[ i ] ) )
      {
        if ( ++i < args.length )
          reghost.address = args[ i ].trim();
      }
      else if ( DASH.concat( "f" ).equals( args[ i ] ) )
      {
        if ( ++i < args.length )
          reghost.filename = args[ i ].trim();
      }
      else if ( DASH.concat( "u" ).equals( args[ i ] ) )
      {
        // User, password and shared secret are kept exactly as given, while the other values are
        // trimmed.
        if ( ++i < args.length )
          reghost.adminName = args[ i ];
      }
      else if ( DASH.concat( "p" ).equals( args[ i ] ) )
      {
        if ( ++i < args.length )
          reghost.adminPassword = args[ i ];
      }
      else if ( DASH.concat( "hn" ).equals( args[ i ] ) )
      {
        if ( ++i < args.length )
          reghost.hostName = args[ i ].trim();
      }
      else if ( DASH.concat( "hc" ).equals( args[ i ] ) )
      {
        if ( ++i < args.length )
          reghost.hostConfigObject = args[ i ].trim();
      }
      else if ( DASH.concat( "sh" ).equals( args[ i ] ) )
      {
        if ( ++i < args.length )
          reghost.sharedSecret = args[ i ];
      }
      else if ( DASH.concat( "rs" ).equals( args[ i ] ) )
      {
        reghost.rolloverEnabled = true;
      }
      else if ( DASH.concat( "o" ).equals( args[ i ] ) )
      {
        reghost.overwriteHost = true;
      }
      else if ( DASH.concat( "cf" ).equals( args[ i ] ) )
      {
        // When -cf has no value or an unrecognised one, a message is printed (showing "null" if
        // the value is missing) and the mode falls back to COMPAT.
        String fipsModeUserInput = null;
        if ( ++i < args.length )
        {
          fipsModeUserInput = args[ i ].trim();
        }

        if ("COMPAT".equals(fipsModeUserInput))
        {
          fipsMode.setMode(MODE_COMPAT);
        }
        else if ("MIGRATE".equals(fipsModeUserInput))
        {
          fipsMode.setMode(MODE_MIGRATE);
        }
        else if ("ONLY".equals(fipsModeUserInput))
          {
          fipsMode.setMode(MODE_ONLY);
          }
          else
          {
          System.err.println(messages.getString("M_INVALID_FIPSMODE") + " " + fipsModeUserInput);
          fipsMode.setMode(MODE_COMPAT);
        }
      }
    }

    // In FIPS mode the shared secret is written in AES format.
    if (fipsMode.wantFips())
    {
      try
      {
        // Changes the shared-secret attribute definition before any file is written, so
        // registerFile's setSharedSecret uses the prefix. A failure here only prints a message,
        // and registration continues.
        SmConfigAttrDefinitions.SHARED_SECRET.setValuePrefix("{AES}");
      }
      catch (ConfigException configException)
      {
        System.err.println(messages.getString("M_FAILED_SHSECRET_FIPSMODE"));
      }
    }

    // Rollover is sent to the server only by registerHost, which the supplied-secret path never
    // calls, so this combination is rejected before any connection is made.
    if (reghost.rolloverEnabled && reghost.sharedSecret != null && reghost.sharedSecret.length() > 0) {
      System.err.println(messages.getString("M_CANNOT_ROLLOVER"));
      System.exit(ERROR_CODE);
    }

    int status = ERROR_CODE;
    try
    {
      // An empty or missing shared secret selects full registration with the server; otherwise
      // only the file is written.
      if (reghost.sharedSecret == null || reghost.sharedSecret.length() == 0)
      {
        reghost.register();
      }
      else
      {
        reghost.registerFile();
      }
      System.out.println( messages.getString( "M_SUCCESS" ) );
      status = SUCCESS_CODE;
    }
    catch ( Exception e )
    {
      // Only the exception message is printed, and status stays at -1.
      System.err.println( e.getMessage() );
      System.err.println( messages.getString( "M_FAILURE" ) );
    }
    finally
    {
      // Runs on success and on failure, so a tunnel opened by register is closed before
      // System.exit.
      reghost.closeTunnel();
    }

    System.exit( status );
  }

  /**
   * Checks all six required fields before anything touches the network, then runs the tunnel,
   * login, host registration and file steps in order. The first failure throws an SmException
   * carrying -1, and the tunnel is left open for the caller to close.
   */
  public void register() throws SmException
  {
    if ( address == null || address.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_ADDRESS" ) );

    if ( filename == null || filename.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_FILENAME" ) );

    if ( hostName == null || hostName.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_HOSTNAME" ) );

    if ( hostConfigObject == null || hostConfigObject.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_HOSTCONFIG" ) );

    if ( adminName == null || adminName.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_USERNAME" ) );

    if ( adminPassword == null || adminPassword.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_PASSWORD" ) );

    if ( !openTunnelConnection() )
      throw new SmException( ERROR_CODE, messages.getString( "M_UNINITIALIZED_CONNECTION" ) );

    if ( !login() )
      throw new SmException( ERROR_CODE, messages.getString( "M_FAILED_LOGIN" ) );

    if ( !registerHost() )
      throw new SmException( ERROR_CODE, messages.getString( "M_FAILED_REGISTER_HOST" ) );

    // Receives the hostName and sharedSecret that registerHost just took from the server response.
    registerFile();
  }

  /**
   * Writes the file from the fields alone, without contacting the server. The existing file is
   * moved to its backup first, then reopened, cleared and filled with host name, configuration
   * object, server list, timeout, shared secret and FIPS mode.
   */
  public void registerFile() throws SmException
  {
    if ( address == null || address.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_ADDRESS" ) );

    if ( filename == null || filename.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_FILENAME" ) );

    if ( hostName == null || hostName.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_HOSTNAME" ) );

    if ( hostConfigObject == null || hostConfigObject.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_HOSTCONFIG" ) );

    if ( sharedSecret == null || sharedSecret.length() == 0 )
      throw new SmException( ERROR_CODE, messages.getString( "M_INVALID_SHARED_SECRET" ) );

    // The backup must succeed before the file is opened and cleared; otherwise the previous
    // contents would be lost.
    if ( !backupHostFile() )
      throw new SmException( ERROR_CODE, messages.getString( "M_FAILED_BACKUP" ) );

    ConfigFile configFile = ConfigFile.open( filename, true );
    if ( configFile != null )
    {
      Object arguments[] = { filename };
      configFile.clear();
      configFile.setHeader( MessageFormat.format( messages.getString( "M_HEADER" ), arguments ) );
    }

    String policyServer = address;
    // The initial 44442 is overwritten by the port that parseAddress returns.
    int port = 44442;

    InetSocketAddress addr = AgentApiUtil.parseAddress( policyServer );
    port = addr.getPort();
    policyServer = addr.getHostName();

    StringBuffer policyServerNPorts = new StringBuffer();
    policyServerNPorts.append( policyServer );

    // The default port expands to three consecutive ports, so "host1:44442" gives
    // "host1,44441,44442,44443", while any other port is repeated: "host1:5000" gives
    // "host1,5000,5000,5000".
    if ( port == 44442 )
    {
      policyServerNPorts.append( COMMA );
      policyServerNPorts.append( 44441 );
      policyServerNPorts.append( COMMA );
      policyServerNPorts.append( 44442 );
      policyServerNPorts.append( COMMA );
      policyServerNPorts.append( 44443 );
    }
    else
    {
      policyServerNPorts.append( COMMA );
      policyServerNPorts.append( port );
      policyServerNPorts.append( COMMA );
      policyServerNPorts.append( port );
      policyServerNPorts.append( COMMA );
      policyServerNPorts.append( port );
    }

    List policyServerAttribute = new ArrayList();
    policyServerAttribute.add( policyServerNPorts.toString() );

    configFile.setAttribute( SmConfigAttrDefinitions.HOST_NAME, hostName );
    configFile.setAttribute( SmConfigAttrDefinitions.HOST_CONFIG_OBJECT, hostConfigObject );
    configFile.setAttributeList( SmConfigAttrDefinitions.POLICY_SERVER, policyServerAttribute );
    configFile.setAttribute( SmConfigAttrDefinitions.TIMEOUT, String.valueOf( DEFAULT_TIMEOUT ) );
    // The timestamp passed with the secret is in seconds since the epoch, not milliseconds.
    configFile.setSharedSecret( sharedSecret, System.currentTimeMillis() / 1000 );

    Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();
    // Records the active FIPS mode, writing COMPAT for any mode that is neither migrate nor
    // FIPS-only.
    if( fipsMode.isMigrateMode() )
        configFile.setAttribute( SmConfigAttrDefinitions.FIPS_MODE, "MIGRATE" );
    else if (fipsMode.isFipsOnlyMode())
        configFile.setAttribute( SmConfigAttrDefinitions.FIPS_MODE, "ONLY" );
    else
        configFile.setAttribute( SmConfigAttrDefinitions.FIPS_MODE, "COMPAT" );

    configFile.write();
    // The file has already been written, so a ConfigException from close does not fail the
    // registration.
    try
    {
      configFile.close();
    }
    catch ( ConfigException e )
    {

    }
  }

  /**
   * Returns false only for an empty address; errors from initialize propagate as SmException. Any
   * earlier tunnel is closed first, and the FIPS mode is passed on only when it has been set.
   */
  private boolean openTunnelConnection() throws SmException
  {
    if ( address == null || address.length() == 0 )
      return false;

    // A tunnel left open by an earlier register() is closed before it is replaced
    closeTunnel();
    tunnelClient = new AgentApiImpl();
    // The connection uses DEFAULT_TIMEOUT (60) as its timeout, the same value registerFile writes
    // to the file.
    ConnectionSettings settings = new ConnectionSettings( null, address, TUNNEL_AGENT_NAME, TUNNEL_SHARED_SECRET, 2,
        2, 2, DEFAULT_TIMEOUT, false, 0, null );

    Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();

    if (!fipsMode.isUnset())
    {
      settings.setFipsMode(fipsMode.getMode());
    }

    tunnelClient.initialize( settings );

    return true;
  }

  /**
   * Sends a login command through the tunnel and reads the first response attribute with
   * ATTR_RESPONSE_TEXT. It returns true only if that text starts with the success status line.
   * Every false return also clears sessionSpec, so registerHost cannot run on a stale session.
   */
  private boolean login() throws SmException
  {
    if ( tunnelClient == null || adminName == null || adminName.length() == 0 || adminPassword == null || adminPassword.length() == 0 )
    {
      sessionSpec = null;
      return false;
    }

    try
    {
      StringBuffer data = new StringBuffer();
      StringBuffer params = new StringBuffer();

      params.append( formatParam( KEY_USER, adminName ) );
      params.append( formatParam( KEY_PASSWORD, adminPassword ) );

      // With user "a" and password "b", the request text is
      // "<command=login>\n<params=<user=a>\n<password=b>\n>\n", so the params value itself spans
      // several lines.
      data.append( formatParam( KEY_COMMAND, VALUE_LOGIN ) );
      data.append( formatParam( KEY_PARAMS, params ) );

      ServiceRequest request = new ServiceRequest( SERVICE_NAME, COMMAND_NAME, null, data.toString().getBytes( "UTF-8" ) );
      ServiceResponse response = tunnelClient.invokeServices( null, null, null, request );
      if ( response != null && response.isSuccess() )
      {
        AgentLogger.log( 5, CLASS_NAME, "login", "tunnel service returned succesfully" );
        List attributes = response.getAttributes();
        boolean bSuccess = false;
        String message = null;
        if ( attributes != null )
        {
          for( Iterator it = attributes.iterator(); it.hasNext(); )
          {
            ResponseAttribute attribute = (ResponseAttribute) it.next();
            if ( attribute != null )
            {
              if ( AgentLogger.isLoggingEnabled() )
                AgentLogger.log( 5, CLASS_NAME, "login", "got attribute ID: " + attribute.getAttributeId() );
              if ( attribute.getAttributeId() == AttributeIds.ATTR_RESPONSE_TEXT )
              {
                byte[] value = attribute.getValue();
                if ( value != null )
                {
                  String responseStr = new String( value, "UTF-8" );
                  String[] contents = responseStr.split( NEWLINE );
                  if ( SUCCESS_STATUS.equals( contents[ 0 ] ) )
                  {
                    bSuccess = true;
                  }

                  for( int i = 1; i < contents.length; i++ )
                  {
                    int equalsIndex = contents[ i ].indexOf( EQUALS );
                    // equalsIndex > 0 skips lines that have no '=' or start with it.
                    if ( equalsIndex > 0 )
                    {
                      String key = contents[ i ].substring( TAG_OPEN.length(), equalsIndex );
                      if ( KEY_MESSAGE.equals( key ) )
                      {
                        message = contents[ i ].substring( equalsIndex + EQUALS.length(), contents[ i ].length() - TAG_CLOSE.length() );
                      }
                    }
                  }
                  // Only the first matching attribute with a non-null value is parsed; later
                  // attributes are ignored.
                  break;
                }
              }
            }
          }
        }

        // On success the message value becomes the session spec for registerHost. On failure the
        // message, if any, is shown to the user instead.
        if ( !bSuccess )
        {
          sessionSpec = null;
          if ( message != null )
            System.out.println( message );
        }
        else
          sessionSpec = message;

        return bSuccess;
      }
    }
    catch ( UnsupportedEncodingException ue )
    {
      throw new SmException( ue );
    }
    
    // Reached when the service call returns null or reports failure.
    sessionSpec = null;
    return false;
  }

  /**
   * Sends the registration command with the session spec from login, using the same response
   * format as login. The ipaddress parameter carries the policy server address as given, and the
   * two flags are sent as "true" or "false".
   */
  private boolean registerHost() throws SmException
  {
    if ( tunnelClient == null || address == null || address.length() == 0 || hostName == null || hostName.length() == 0
        || hostConfigObject == null || hostConfigObject.length() == 0 || sessionSpec == null || sessionSpec.length() == 0 )
    {
      return false;
    }

    try
    {
      StringBuffer data = new StringBuffer();
      StringBuffer params = new StringBuffer();

      params.append( formatParam( KEY_NAME, hostName ) );
      params.append( formatParam( KEY_HOST_CONFIG_OBJECT, hostConfigObject ) );
      params.append( formatParam( KEY_IP_ADDRESS, address ) );
      params.append( formatParam( KEY_ROLLOVER_ENABLED, new Boolean( rolloverEnabled ).toString() ) );
      params.append( formatParam( KEY_OVERWRITE_HOST, new Boolean( overwriteHost ).toString() ) );

      data.append( formatParam( KEY_SESSION_SPEC, sessionSpec ) );
      data.append( formatParam( KEY_COMMAND, VALUE_REGISTER_HOST ) );
      data.append( formatParam( KEY_PARAMS, params ) );

      ServiceRequest request = new ServiceRequest( SERVICE_NAME, COMMAND_NAME, null, data.toString().getBytes( "UTF-8" ) );
      ServiceResponse response = tunnelClient.invokeServices( null, null, null, request );
      if ( response != null && response.isSuccess() )
      {
        List attributes = response.getAttributes();
        boolean bSuccess = false;
        String message = null;
        if ( attributes != null )
        {
          for( Iterator it = attributes.iterator(); it.hasNext(); )
          {
            ResponseAttribute attribute = (ResponseAttribute) it.next();
            if ( attribute != null )
            {
              if ( attribute.getAttributeId() == AttributeIds.ATTR_RESPONSE_TEXT )
              {
                byte[] value = attribute.getValue();
                if ( value != null )
                {
                  String responseStr = new String( value, "UTF-8" );
                  String[] contents = responseStr.split( NEWLINE );
                  if ( SUCCESS_STATUS.equals( contents[ 0 ] ) )
                  {
                    bSuccess = true;
                  }

                  for( int i = 1; i < contents.length; i++ )
                  {
                    int equalsIndex = contents[ i ].indexOf( EQUALS );
                    if ( equalsIndex > 0 )
                    {
                      String key = contents[ i ].substring( TAG_OPEN.length(), equalsIndex );
                      String paramValue = contents[ i ].substring( equalsIndex + EQUALS.length(), contents[ i ].length() - TAG_CLOSE.length() );
                      // Name and secret are accepted only after the status line matched, and they
                      // replace the fields that registerFile then writes.
                      if ( bSuccess && KEY_NAME.equals( key ) )
                      {
                        hostName = paramValue;
                      }
                      else if ( bSuccess && KEY_SECRET.equals( key ) )
                      {
                        sharedSecret = paramValue;
                      }
                      else if ( KEY_MESSAGE.equals( key ) )
                      {
                        message = contents[ i ].substring( equalsIndex + EQUALS.length(), contents[ i ].length() - TAG_CLOSE.length() );
                      }
                    }
                  }
                  break;
                }
              }
            }
          }
        }

        // A failure message is printed, but success returns true without printing.
        if ( !bSuccess && message != null )
          System.out.println( message );

        return bSuccess;
      }
    }
    catch ( UnsupportedEncodingException ue )
    {
      throw new SmException( ue );
    }

    return false;
  }

  /**
   * Produces one "<key=value>\n" line, for example "<name=h1>\n". A null value is appended as the
   * text "null".
   */
  private static StringBuffer formatParam( String key, String value )
  {
    return new StringBuffer().append( TAG_OPEN ).append( key ).append( EQUALS ).append( value ).append( TAG_CLOSE ).append( NEWLINE );
  }

  /**
   * Overload that embeds an already built parameter block, as used for the params entry.
   */
  private static StringBuffer formatParam( String key, StringBuffer value )
  {
    return new StringBuffer().append( TAG_OPEN ).append( key ).append( EQUALS ).append( value ).append( TAG_CLOSE ).append( NEWLINE );
  }

  /**
   * Returns true when there is nothing to back up. An existing backup is deleted first so that
   * renameTo can take its name, and the result of the rename is the result of the method.
   */
  private boolean backupHostFile()
  {
    File file = new File( filename );
    if ( !file.exists() || !file.isFile() )
      return true; // Nothing to back up.
    File backup = new File( filename + BACKUP_SUFFIX );
    if ( backup.exists() && backup.isFile() )
    {
      if ( !backup.delete() )
        return false;
    }

    return file.renameTo( backup );
  }

  private void printUsage()
  {
    // The running class name fills the placeholder in the usage text.
    Object arguments[] = { getClass().getName() };
    System.out.println( MessageFormat.format( messages.getString( "M_USAGE" ), arguments ) );
  }

  private void closeTunnel() throws SmException
  {
    if ( tunnelClient != null )
    {
      // Clearing the field after close makes later calls do nothing, so main's finally block and
      // finalize can both call this.
      tunnelClient.close();
      tunnelClient = null;
    }
  }

  @Override
  protected void finalize() throws SmException
  {
    // Closes a tunnel still open when the object is collected.
    closeTunnel();
  }
}
