/*
 * Runs as a repeating timer task that reports details of this agent instance to a server over an
 * open AgentConnection, then schedules its own next run. Each run first makes sure a GUID is
 * known. It reads the GUID from, or appends it to, the agent ID file named in the shared
 * AgentInstanceData, and builds one from the local IP address, the time and random digits when
 * none exists. It then fills in the host name, IP addresses and OS name. processAgentInstanceInfo
 * packs these values into a TliPacket, sends it, checks the reply, stores any refresh interval the
 * reply carries and returns the other attributes. run calls it, logs any failure and schedules a
 * fresh task on the connection's timer, and every run shares the same connection and data object.
 */
package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.AgentLogger;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimerTask;

/**
 * This class is responsible for the processing of agent instance data
 * 
 * 
 * @see AgentInstanceResult
 * @see AgentInstanceData
 */
public class AgentInstanceTask extends TimerTask implements SmAgentApiConstants
{
   /**
    * Component name
    */
   private final static String COMPONENT_NAME = "SmAgentInstance";
   
   /**
    * Resource bundle name
    */
   private final static String RESOURCE_BUNDLE_NAME = SmManagementMessages.getName();
   
   /**
    * Resource bundle for localized messages
    */
   private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
   
   /**
    * String used to surround GUID
    */
   private final static String QUOTE = "\"";

   /**
    * Connection object used to send agent instance data
    */
   private AgentConnection connection = null;
   
   /**
    * Agent instance data object
    */
   private AgentInstanceData instanceData = null;
   
   /**
    * Constructor
    * 
    * @param connection An open agent connection
    * @param instanceData The agent instance data
    */
   public AgentInstanceTask(AgentConnection connection, AgentInstanceData instanceData)
   {
      // No null checks happen here; processAgentInstanceInfo rejects a null or closed connection
      // and null data only when it runs, so a task may be built before either is usable.
      this.connection = connection;
      this.instanceData = instanceData;
   }

   /**
    * Method to generate GUID
    * 
    * @return A string which is the generated GUID
    */
   String generateGuid() 
   {
       String strFullIpAddress = null;
       try
       {
           byte[] ipAddressByte = InetAddress.getLocalHost().getAddress();
           
           StringBuffer strIpAddress = new StringBuffer();
           for (int i = 0; i < ipAddressByte.length; i++)
           {
                // Masking with 0xFF turns Java's signed byte into 0..255, so 192 (stored as -64)
                // prints as c0 rather than ffffffc0.
                int nIpAddressByte = ipAddressByte[i] & 0xFF;
                String tempAddress = Integer.toHexString(nIpAddressByte);
                if (tempAddress.length() < 2) // Pad with a zero
                {
                    tempAddress = "0" + tempAddress;
                }
                strIpAddress.append(tempAddress);
           }
           // Left-pads to 32 characters: the IPv4 example becomes 24 zeros followed by c0a8010a,
           // while a 16-byte address already fills all 32.
           strFullIpAddress = padOrTruncate(strIpAddress, 32);
       } 
       // An unknown local address leaves the address part all zeros, at its full length
       catch (UnknownHostException uhe) { strFullIpAddress = padOrTruncate(new StringBuffer(), 32); }

       Calendar cal = Calendar.getInstance();
       // Dividing epoch milliseconds by 65534 gives a coarse counter that changes about every 65.5
       // seconds; its digit count is not fixed, so the GUID length can vary with it.
       long lCurrentTime = cal.getTimeInMillis() / 65534L;
       // Pattern SSSS is the millisecond-of-second field zero-padded to four digits, so 47 ms
       // formats as 0047.
       SimpleDateFormat sdFormat = new SimpleDateFormat ("SSSS"); 
       String strTime = sdFormat.format(cal.getTime());
       Random rand = new Random();
       // Each random part is 0..9999 left-padded to four digits, for example 7 becomes 0007.
       String strRandomNumber1 = padOrTruncate(new StringBuffer(String.valueOf(rand.nextInt(10000))), 4);
       String strRandomNumber2 = padOrTruncate(new StringBuffer(String.valueOf(rand.nextInt(10000))), 4);
       String strRandomNumber3 = padOrTruncate(new StringBuffer(String.valueOf(rand.nextInt(10000))), 4);
       
       // The result is 32 hex digits, then 4 digits, the time counter, 4 digits, and 8 digits (4
       // of milliseconds then 4 random), joined by dashes. That is at least 53 characters, which
       // keeps it above the 50-character minimum readGuidFromConfig applies to the quoted value.
       return strFullIpAddress 
                      +  "-" + strRandomNumber1
                      +  "-" + String.valueOf(lCurrentTime) 
                      +  "-" + strRandomNumber2
                      +  "-" + strTime + strRandomNumber3 ;
   }
   
   /**
    * Method to process the output, to  ensure the output of specified length
    * Appended with zeroes or Truncted
    * 
    * @param strData
    * @param length
    * @return
    */
   private String padOrTruncate(StringBuffer strData, int length)
   {
        // Zeros go in front: padding "7" to 4 gives "0007". A longer input keeps only its first
        // length characters, so "123456" cut to 4 gives "1234". An input already of the right
        // length comes back unchanged, and an empty input becomes all zeros.
        StringBuffer strFullString = new StringBuffer();

        if (strData.length() < length)
        {
            // strData is not changed inside the loop, so the bound stays at length minus the
            // original input length.
            for (int i = 0; i < (length - strData.length()); i++)
            {
                // append(int) adds the digit character '0', not a zero byte.
                strFullString.append(0);
            }
        }
        strFullString.append(strData);

        String strFinalString = null;
        if (strFullString.length() > length)
        {
            strFinalString = strFullString.substring(0, length);
        }
        else
        {
            strFinalString = strFullString.toString();
        }
        return strFinalString;
    }
   
   /**
    * Method to retrieve the GUID from config file and 
    * set it to the AgentInstanceData object, or to check
    * the given GUID against the one in the config file
    */
   private boolean readGuidFromConfig(String strBufferGUID)
   {
       // Returns true in three cases: the GUID was taken from the file into instanceData, the
       // given GUID matches one in the file, or the file was missing and a generated GUID was
       // written. It returns false when a given GUID has no match, the file is missing while a
       // GUID was given, the file is unreadable, or no usable GUID line exists.
       final String methodName = "readGUIDFromConfig";
       
       // A relative agent ID file name resolves against the JVM working directory; absoluteName
       // serves only the unreadable-file log message.
       File configFile = new File(instanceData.getAgentIdFile());
       String absoluteName = configFile.getAbsolutePath();
       boolean result = false;
       
       // Check config file exists
       if (!configFile.exists())
       {
           // Add a generated GUID to the file only when no GUID was given
           if (strBufferGUID == null || strBufferGUID.trim().equals(""))
           {
               // writeGuidIntoConfig opens the file in append mode, which creates it, and stores
               // the GUID in instanceData only after the write succeeds.
               if (this.writeGuidIntoConfig(generateGuid()))
               {
                   if (AgentLogger.isLoggingEnabled())
                   {
                       AgentLogger.log(5,
                                       COMPONENT_NAME,
                                       methodName,
                                       "Added GUID in config file: " + instanceData.getGuid());
                   }
                   result = true;
               }
               else
               {
                   if (AgentLogger.isLoggingEnabled())
                   {
                       AgentLogger.log(5,
                                       COMPONENT_NAME,
                                       methodName,
                                       "Unable to add GUID in config file: " + instanceData.getGuid());
                   }
               }
           }
           // A missing file with a GUID given leaves result false, so populateAgentInstanceInfo
           // then appends that given GUID itself.
           return result;
      }

      // Check config file is readable
      if (!configFile.canRead())
      {
         if (AgentLogger.isLoggingEnabled())
         {
            AgentLogger.log(5,
                            COMPONENT_NAME,
                            methodName,
                            "Config file must be readable: " + absoluteName);
         }
         return result;
      }

      // Create a buffered reader to read config file
      BufferedReader br = null;
      try
      {
         br = new BufferedReader(new FileReader(configFile));
         String strConfigData = null;
         
         // Every line is scanned. With several GUID lines, a later one overwrites the stored GUID;
         // in compare mode, any one match is enough, and result is never reset to false.
         while ((strConfigData = br.readLine()) != null)
         {
               if (strConfigData.trim().startsWith("GUID"))
               {
                   // Only the last '='-separated token is kept, so GUID="abc" yields "abc" with
                   // its quotes, and a bare GUID= line yields just GUID, which the next check
                   // rejects.
                   StringTokenizer strtok = new StringTokenizer(strConfigData, "=");
                   String strGuid = null;
                   while (strtok.hasMoreTokens())
                   {
                       strGuid = strtok.nextToken();
                   }
                   
                    // The length test is on the raw token, quotes and spaces included, so a value
                    // must exceed 50 characters as written; shorter values are skipped without
                    // logging.
                    if ((strGuid != null) && (!(strGuid.trim()).equals("")) && !(strGuid.trim()).equalsIgnoreCase("GUID") && strGuid.length() > 50)
                   {
                    // Quotes are stripped only when the untrimmed token both starts and ends with
                    // one, which is how writeGuidIntoConfig writes it.
                    if (strGuid.startsWith(QUOTE) && strGuid.endsWith(QUOTE))
                    {
                        strGuid = strGuid.substring(QUOTE.length(), strGuid.length() - QUOTE.length());
                    }
                    if (strBufferGUID != null && !strBufferGUID.trim().equals(""))
                    {
                        // The match ignores case and any spaces around the file value.
                        if(strBufferGUID.equalsIgnoreCase(strGuid.trim()))
                        {
                            result = true;
                        }
                    }
                    else
                    {
                        instanceData.setGuid(strGuid.trim());
                        result = true;
                    }
                    
                    }
               }
         }
      }
      catch (IOException e)
      {
         // On a read error, any result already set by an earlier line is kept and returned.
         AgentLogger.log(2,
                         COMPONENT_NAME,
                         methodName,
                         "Error in processing file: " + e);
      }
      finally
      {
         // Close failures are ignored so they cannot replace the method's result.
         try { if (br != null) br.close(); } catch (IOException e) { }
      }
      return result;
   }

    /**
     * Method to write GUID into config file and set it to the
     * AgentInstanceData object.
     */
    private boolean writeGuidIntoConfig(String strGUID)
    {
        // Appends rather than overwrites, starting with a newline so the entry never joins the
        // file's last line. The written line has the form GUID="value", which readGuidFromConfig
        // parses back.
        final String methodName = "writeGUIDIntoConfig";
        BufferedWriter bw = null;
        boolean result = false;
        try
        {
            File configFile = new File(instanceData.getAgentIdFile());
            bw = new BufferedWriter(new FileWriter(configFile, true));
            bw.newLine();
            bw.write("GUID" + "=" + QUOTE + strGUID + QUOTE);
            bw.flush();
            // instanceData gets the GUID only after the flush, so a failed write leaves it
            // unchanged and the method returns false.
            instanceData.setGuid(strGUID);
            result = true;
        }
        catch (IOException e)
        {
            AgentLogger.log(2,
                            COMPONENT_NAME,
                            methodName,
                            "Error in processing file: " + e);
        }
        finally
        {
            try { if (bw != null) bw.close(); } catch (IOException e) { }
        }
        return result;
    }
    
    /**
     * Makes sure the GUID is present in the agent instance data and the
     * config file, then fills in host name, IP addresses and OS type.
     */
    private void populateAgentInstanceInfo()
    {
        // Both GUID branches need a non-empty agent ID file name; without one, nothing is read or
        // written and the GUID stays as given. If it is empty, processAgentInstanceInfo leaves
        // attribute 169 out. getGuid and getAgentIdFile must not return null, since trim is called
        // on both.
        final String methodName = "PopulateAgentInstanceInfo";
        
        // GUID needs to be read from config file
        if ((instanceData.getGuid().trim().equals(""))
                && (!instanceData.getAgentIdFile().trim().equals("")))
        {
           // UPDATE THE AGENT ID FILE; IF IT IS PRESENT
           if (!readGuidFromConfig(null))
           {
              // readGuidFromConfig(null) already writes a generated GUID when the file is missing.
              // Reaching here means one of the following: the file existed but held no usable
              // GUID, it was unreadable, or that earlier write failed.
              if (AgentLogger.isLoggingEnabled())
              {
                 AgentLogger.log(5,
                                 COMPONENT_NAME,
                                 methodName,
                                 "GUID is not present in the config file");
              }
              // GUID NOT PRESENT IN CONFIG FILE SO GENERATE GUID                  
              if (writeGuidIntoConfig(this.generateGuid()))
              {
                 if (AgentLogger.isLoggingEnabled())
                 {
                    AgentLogger.log(5,
                                    COMPONENT_NAME,
                                    methodName,
                                    "Added GUID in config file: " + instanceData.getGuid());
                 }
              }
              else
              {
                 if (AgentLogger.isLoggingEnabled())
                 {
                    AgentLogger.log(5,
                                    COMPONENT_NAME,
                                    methodName,
                                    "Unable to add GUID in config file: " + instanceData.getGuid());
                 }
              }
           }
           else
           {
              if (AgentLogger.isLoggingEnabled())
              {
                 AgentLogger.log(5,
                                 COMPONENT_NAME,
                                 methodName,
                                 "Retrieve GUID from config file: " + instanceData.getGuid());
              }
           }
        } // GUID Present in the agent instance Def
        else if ((!instanceData.getGuid().trim().equals(""))
                 && (!instanceData.getAgentIdFile().trim().equals("")))
        {
           // UPDATE THE AGENT ID FILE, IF IT IS PRESENT
           if (!readGuidFromConfig(instanceData.getGuid()))
           {
              // A given GUID that is absent from the file, or a missing or unreadable file, leads
              // to an attempt to append that GUID, so file and instance data end up agreeing when
              // the write works.
              if (AgentLogger.isLoggingEnabled())
              {
                 AgentLogger.log(5,
                                 COMPONENT_NAME,
                                 methodName,
                                 "GUID is not present in the config file");
              }
              // GUID NOT PRESENT IN CONFIG FILE 
              if (writeGuidIntoConfig(instanceData.getGuid()))
              {
                 if (AgentLogger.isLoggingEnabled())
                 {
                    AgentLogger.log(5,
                                    COMPONENT_NAME,
                                    methodName,
                                    "Added GUID in config file: " + instanceData.getGuid());
                 }
              }
              else
              {
                 if (AgentLogger.isLoggingEnabled())
                 {
                    AgentLogger.log(5,
                                    COMPONENT_NAME,
                                    methodName,
                                    "Unable to add GUID in config file: " + instanceData.getGuid());
                 }
              }
           }
        }

        // Populate Agent Host Name and IP Address
        String strHostName = "unknown";
        // If the host name or its addresses cannot be resolved, the catch leaves the host name and
        // addresses in instanceData as they were; strHostName's default stays local.
        try
        {
            strHostName = InetAddress.getLocalHost().getHostName();
            InetAddress addr[] = InetAddress.getAllByName(strHostName);
            String strSystemIPAddresses = "";
            for (int i = 0; i < addr.length; i++)
            {
                strSystemIPAddresses += addr[i].getHostAddress() + ",";
            }
            instanceData.setHostName(strHostName);
            instanceData.setSystemIpAddresses(strSystemIPAddresses.substring(0, strSystemIPAddresses.length() - 1));
        }
        catch (UnknownHostException uhe)
        {
            if (AgentLogger.isLoggingEnabled())
            {
                AgentLogger.log(2,
                                COMPONENT_NAME,
                                methodName,
                                "Unable to get the hostname: "  + uhe);
            }
        }
        
        //Populate Os Type
        String strOSName = System.getProperty("os.name");
        // os.name comes from the JVM system properties, for example Linux.
        instanceData.setOsType(strOSName);
    }
    
    /**
     * Processes agent instance data
     * 
     * @return AgentInstanceResult result object containing data from the policy
     *         server. The AgentInstanceResult provides the following information
     *         
     *         A boolean success flag
     *         
     *         A list of attributes from the policy server
     *         
     * @exception AgentException Connection to policy server is closed or not
     *            properly initialized
     *            
     * @exception AgentInstanceException Agent instance data is missing, creation
     *            of the packet fails, or the response is unsuccessful, missing
     *            its attributes or unrecognized
     * 
     * @exception ConnectionException Sending the request to the policy server
     *            fails
     */
    AgentInstanceResult processAgentInstanceInfo()
        throws AgentInstanceException, ConnectionException, AgentException
    {
        final String methodName = "processAgentInstanceInfo";
                
        // These checks run before populateAgentInstanceInfo, so a bad connection or missing data
        // never touches the agent ID file.
        if (this.connection == null || connection.isClosed())
        {
            AgentLogger.log(2,
                            COMPONENT_NAME,
                            methodName,
                            "Connection is null or closed");

            throw new AgentException(-3,
                                     resourceBundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        if (instanceData == null)
        {
            AgentLogger.log(2,
                            COMPONENT_NAME,
                            methodName,
                            "Missing AgentInstanceDef/Data");

            throw new AgentInstanceException(-4,
                    resourceBundle.getString("M_INVALID_AGENT_INSTANCE"));
        }

        // Must run before the packet is built, since it supplies the GUID, host name, IP addresses
        // and OS type read below.
        this.populateAgentInstanceInfo();
        
        
        TliPacket request = new TliPacket();

        // The reply is judged by its own message type, in validateResponse and again after the
        // attributes are read.
        request.setMessageType(7);

        
       
        try
        {                
            // The GUID attribute 169 is sent only when a GUID is set, and 173 only when an agent
            // ID file is named. Every other value is always sent, and getBytes is called on it, so
            // its getter must return non-null.
            if (instanceData.getGuid() != null && !instanceData.getGuid().trim().equals(""))
           {
                if (AgentLogger.isLoggingEnabled())
                {
                AgentLogger.log(5,
                                COMPONENT_NAME, methodName, "Adding GUID = "
                                        + instanceData.getGuid());
                }
            // Values go out as UTF-8 bytes; every Java platform must support UTF-8, so the catch
            // below is not expected to fire.
            request.addAttribute(169, instanceData.getGuid().getBytes("UTF-8"));
        }
        
        if (AgentLogger.isLoggingEnabled())
            {
            AgentLogger.log(5,
                            COMPONENT_NAME, methodName,
                            "Adding Agent Product Type = "
                                    + instanceData.getProductType());
            }
        request.addAttribute(170, instanceData.getProductType().getBytes("UTF-8"));
        
        if (AgentLogger.isLoggingEnabled())
        {
        AgentLogger.log(5,
                        COMPONENT_NAME, methodName,
                        "Adding Agent Product Version = "
                                + instanceData.getProductVersion());
        }
        request.addAttribute(171, instanceData.getProductVersion().getBytes("UTF-8"));
        
        if (AgentLogger.isLoggingEnabled())
        {
            AgentLogger.log(5,
                            COMPONENT_NAME, methodName,
                            "Adding Agent Product Sub Type = "
                                    + instanceData.getProductSubType());
        }
        request.addAttribute(174, instanceData.getProductSubType().getBytes("UTF-8"));
        
        if (instanceData.getAgentIdFile() != null && !instanceData.getAgentIdFile().trim().equals(""))
        {
            if (AgentLogger.isLoggingEnabled())
            {
             AgentLogger.log(5,
                             COMPONENT_NAME, methodName,
                             "Adding Agent ID File Data = "
                                     + instanceData.getAgentIdFile());
            }
            request.addAttribute(173, instanceData.getAgentIdFile().getBytes("UTF-8"));
        }         
        
        if (AgentLogger.isLoggingEnabled())
        {
         AgentLogger.log(5,
                         COMPONENT_NAME, methodName,
                         "Adding Agent Config Object Name = "
                                 + instanceData.getAgentConfigObjectName());
        }
        request.addAttribute(175, instanceData.getAgentConfigObjectName().getBytes("UTF-8"));
        if (AgentLogger.isLoggingEnabled())
            {
             AgentLogger.log(5,
                             COMPONENT_NAME, methodName,
                             "Adding Host Config Object Name = "
                                     + instanceData.getHostConfigObjectName());
            }
        request.addAttribute(176, instanceData.getHostConfigObjectName().getBytes("UTF-8"));
        if (AgentLogger.isLoggingEnabled())
        {
         AgentLogger.log(5,
                         COMPONENT_NAME, methodName,
                         "Adding Host Name = "
                                 + instanceData.getHostName());
        }
        request.addAttribute(177, instanceData.getHostName().getBytes("UTF-8"));
        if(AgentLogger.isLoggingEnabled())
        {
         AgentLogger.log(5,
                         COMPONENT_NAME, methodName,
                         "Adding the Operating System Type = "
                                 + instanceData.getOsType());
        }
        request.addAttribute(179, instanceData.getOsType().getBytes("UTF-8"));
        if(AgentLogger.isLoggingEnabled())
        {
         AgentLogger.log(5,
                         COMPONENT_NAME, methodName,
                         "Adding the FIPS Mode = "
                                 + instanceData.getFipsMode());
        }
        request.addAttribute(181, instanceData.getFipsMode().getBytes("UTF-8"));
        if(AgentLogger.isLoggingEnabled())
        {
         AgentLogger.log(5,
                         COMPONENT_NAME, methodName,
                         "Adding the System IP Addresses = " + instanceData.getSystemIpAddresses());
        }
        request.addAttribute(182, instanceData.getSystemIpAddresses().getBytes("UTF-8"));
        
        if(AgentLogger.isLoggingEnabled())
        {
         AgentLogger.log(5,
                         COMPONENT_NAME, methodName,
                         "Adding the management command = "
                                 + 4);
                 }
        // The management command goes out as the text "4" in UTF-8, not as a binary int.
        request.addAttribute(148, String.valueOf(4).getBytes("UTF-8"));
    }
           catch(UnsupportedEncodingException e)
          {
              if (AgentLogger.isLoggingEnabled())
              {
                  AgentLogger.log(2,
                                  COMPONENT_NAME,
                                  methodName,
                                  "Unsupported encoding creating TLI packet: "
                                          + e);
              }

              // The encoding error is wrapped so callers see an AgentInstanceException.
              throw new AgentInstanceException(e);
        }
        
        // sendRequest reports its status through this one-element array, and validateResponse
        // reads status[0].
        int[] status = new int[1];

        TliPacket response = (TliPacket)this.connection
                .sendRequest(request, status);

        // Throws before attributes are read if the status is non-zero, the reply is null, or its
        // type is neither 2 nor 3.
        this.validateResponse(status, response);

        List attributes = response.getAttributes();

        if (attributes == null)
        {
            AgentLogger.log(2, 
                            COMPONENT_NAME,
                            methodName,
                            "No response attributes to process");
            
            throw new AgentInstanceException(-1,
                            resourceBundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }

        // Attributes pass into the result in received order, except nulls, which are skipped, and
        // attribute 172, which is consumed into instanceData.
        List updatedAttributes = new ArrayList();

        Iterator it = attributes.iterator();

        while (it.hasNext())
        {
            ResponseAttribute attribute = (ResponseAttribute)it
                    .next();

            if (attribute == null)
            {
                AgentLogger.log(4, 
                                COMPONENT_NAME,
                                methodName,
                                "Ignoring null attribute from the PS");

                continue;
            }

            if (AgentLogger.isLoggingEnabled())
            {
               AgentLogger.log(4, 
                               COMPONENT_NAME,
                               methodName,
                               "Received response attribute id = "
                                       + attribute.getAttributeId());
            }

            if (attribute.getAttributeId() == 172)
            {
                String refreshInterval = null;

                try
                {
                    refreshInterval = new String(attribute.getValue(), "UTF-8");

                    // Empty text or a zero value falls back to 24. The zero test uses
                    // Integer.parseInt, so the text must parse as an int before the Long parse is
                    // reached; for "3600", the stored interval becomes 3600.
                    if (refreshInterval == null || refreshInterval.trim().equals("")
                            || Integer.parseInt(refreshInterval) == 0)
                    {
                        instanceData.setRefreshInterval(24L);
                    }
                    else
                    {
                        //Number of seconds to schedule next task in
                        instanceData.setRefreshInterval(Long.parseLong(refreshInterval));
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                    AgentLogger.log(2, 
                                    COMPONENT_NAME,
                                    methodName,
                                    "Unsupported encoding parsing attribute value");

                    throw new AgentInstanceException(e);
                }

                // continue keeps attribute 172 out of the returned list.
                continue;
            }

            updatedAttributes.add(attribute);
        }

        boolean result = false;

        int code = response.getMessageType();

        // A type 3 reply passes validation but yields false here; only type 2 yields true.
        if (code == 2)
        {
            result = true;
        }
        
        return new AgentInstanceResult(result, updatedAttributes);        
    }
    
    /**
     * Sends the agent instance data and schedules the next run
     */
    @Override
    public void run() 
    {
        try
        {
            // Each checked failure is logged and not rethrown, so the next run below is still
            // scheduled.
            processAgentInstanceInfo();
        } 
        catch (AgentInstanceException e)
        {
            AgentLogger.log(2,
                            COMPONENT_NAME,
                            "setAgentInstanceInfo",
                            e.getMessage());
        } 
        catch (ConnectionException e)
        {
            AgentLogger.log(2,
                            COMPONENT_NAME,
                            "setAgentInstanceInfo",
                            e.getMessage());
        } 
        catch (AgentException e)
        {
            AgentLogger.log(2,
                            COMPONENT_NAME,
                            "setAgentInstanceInfo",
                            e.getMessage());
        }
        
        // The delay is the refresh interval in seconds times 1000, so 3600 gives 3,600,000 ms. It
        // is read after processing, so an interval just received from the server already applies.
        long nextTaskTime = (this.instanceData.getRefreshIntervalSeconds()) * 1000L;
        // A new task object is needed because a java.util.TimerTask can be scheduled only once; it
        // shares this task's connection and data, so the GUID and interval carry over.
        connection.getTimer().schedule(new AgentInstanceTask(connection, instanceData),
                                        nextTaskTime);
    }

    /**
     * @param status
     * @param response
     * @throws AgentInstanceException
     */
    private void validateResponse(int[] status, TliPacket response)
            throws AgentInstanceException
    {
        // The status check comes first, so a non-zero status is the code the exception carries;
        // the null-response and unrecognized-type checks both use -1.
        final String methodName = "validateResponse";
        
        // Check to see if the call was successful
        if (status[0] != 0)
        {
            AgentLogger.log(2,
                            COMPONENT_NAME,
                            methodName,
                            "Did not receive SUCCESS from request");

            throw new AgentInstanceException(status[0],
                                             resourceBundle.getString("M_FAILED_REQUEST"));
        }

        // Check to see if we received a response
        if (response == null)
        {
            AgentLogger.log(2,
                            COMPONENT_NAME,
                            methodName,
                            "Null response from request");
            throw new AgentInstanceException(-1,
                    resourceBundle.getString("M_INVALID_RESPONSE"));
        }

        // Only types 2 and 3 pass; processAgentInstanceInfo then treats only 2 as success.
        int code = response.getMessageType();

        // Check to see if we received a recognized response
        if ((2 != code)
                && (3 != code))
        {
            if (AgentLogger.isLoggingEnabled())
            {
                AgentLogger.log(2,
                                COMPONENT_NAME,
                                methodName,
                                "Unrecognized response code from request: "
                                        + code);
            }

            throw new AgentInstanceException(-1,
                    resourceBundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }
    }
}
