/*
 * Holds string keys, an equals-sign separator, tab and empty-string constants, and three integer
 * codes for the management package; as interface fields they are implicitly public, static and
 * final.
 */
package com.ca.siteminder.sdk.agentapi.management;

interface ManagementKeys
{
    String VERSION_KEY    = "VER";
    
    String NAME_KEY       = "NAME";

    String DN_KEY         = "DN";
     
    String IP_ADDRESS_KEY = "IPADDRESS";

    String SRV_SESSION_ID_KEY = "SRVSESSIONID";

    String SRV_SESSION_SPEC_KEY = "SRVSESSIONSPEC";

    String SAVE_ID_KEY    = "SAVEID";

    String SPC3_KEY       = "SPC3";

    String AUTH_TIME_KEY  = "AUTHTIME";

    String LAST_ACCESS_TIME_KEY = "LASTACCESSTIME";

    String MAX_TIMEOUT_KEY = "MAXTIMEOUT";

    String IDLE_TIMEOUT_KEY = "IDLETIMEOUT";

    String SSO_ZONE_KEY = "SSOZONE";        
            
    String EQUALS_SIGN = "=";

    String TAB = "\t";
    
    String EMPTY = "";

    int    RESPONSE_CODE_10 = 10;
    
    int    RESPONSE_CODE_11 = 11; 
    
    int    STATUS_CODE_401 = 401; 
}
