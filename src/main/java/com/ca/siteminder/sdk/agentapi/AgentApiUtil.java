package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.ConfigAttribute;
import com.ca.siteminder.sdk.agentapi.config.ConfigException;
import com.ca.siteminder.sdk.agentapi.config.ConfigFile;
import com.ca.siteminder.sdk.agentapi.config.SmConfigAttrDefinitions;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: configuration files, connection settings, addresses and registry values.
 */
public class AgentApiUtil
{
  private static final String AES_PREFIX = "{AES}";

  private static final String CLUSTER_PREFIX = "cluster_";

  /**
   * A line of "reg query" output: name, type, value.
   */
  private static final Pattern REG_LINE = Pattern.compile("^\\s*(.+?)\\s+(REG_[A-Z_]+)\\s?(.*)$");

  private AgentApiUtil()
  {
  }

  /**
   * Parses "host:port", "[v6 address]:port" or "host" (port 44442). Nothing is looked up: the
   * result is unresolved and keeps the host as given.
   * @throws SmException when the text is not such an address
   */
  public static InetSocketAddress parseAddress(String address)
  {
    if (address == null || address.trim().length() == 0)
      throw new SmException(-1, "Invalid address: " + address);

    String host = address.trim();
    String port = null;
    if (host.startsWith("["))
    {
      int end = host.indexOf(']');
      if (end < 0 || (end + 1 < host.length() && host.charAt(end + 1) != ':'))
        throw new SmException(-1, "Invalid address: " + address);
      if (end + 1 < host.length())
        port = host.substring(end + 2);
      host = host.substring(1, end);
    }
    else if (host.indexOf(':') >= 0 && host.indexOf(':') == host.lastIndexOf(':'))
    {
      port = host.substring(host.indexOf(':') + 1);
      host = host.substring(0, host.indexOf(':'));
    }

    int portNumber = 44442;
    try
    {
      if (port != null)
        portNumber = Integer.parseInt(port.trim());
    }
    catch (NumberFormatException e)
    {
      throw new SmException(-1, "Invalid address: " + address, e);
    }
    if (host.length() == 0 || portNumber < 0 || portNumber > 65535)
      throw new SmException(-1, "Invalid address: " + address);
    return InetSocketAddress.createUnresolved(host, portNumber);
  }

  /**
   * @return true for "yes", "true" or "1" in any case; false otherwise, also for null
   */
  public static boolean isTrue(String value)
  {
    if (value == null)
      return false;
    String v = value.trim();
    return v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true") || v.equals("1");
  }

  /**
   * @return the FIPS mode used when none is given: 1 (COMPAT)
   */
  public static int getDefaultFipsMode()
  {
    return 1;
  }

  /**
   * Reads a host or agent configuration file into a map: lower-case attribute names to String
   * values; policyserver to a List of Strings. An "{AES}" shared secret is decrypted. When the file
   * names a hostconfigfile, that file is read too and its entries fill in what this one lacks.
   * @param path      the file
   * @param agentName used as defaultagentname when the files name none; may be null
   * @throws ConfigException when a file cannot be read or a secret cannot be decrypted
   */
  public static Map loadConfigFile(String path, String agentName) throws ConfigException
  {
    Map config = readConfigFile(path);
    String hostFile = (String) config.get(SmConfigAttrDefinitions.HOST_CONFIG_FILE.getName());
    if (hostFile != null && hostFile.trim().length() > 0)
    {
      Map hostConfig = readConfigFile(hostFile.trim());
      for (Iterator it = hostConfig.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry) it.next();
        if (!config.containsKey(entry.getKey()))
          config.put(entry.getKey(), entry.getValue());
      }
    }
    String nameKey = SmConfigAttrDefinitions.DEFAULT_AGENT_NAME.getName();
    if (config.get(nameKey) == null && agentName != null && agentName.length() > 0)
      config.put(nameKey, agentName);
    return config;
  }

  /**
   * Builds connection settings from a map made by loadConfigFile. cluster_N entries ("a&b")
   * give the clusters, in order of N, with the failover threshold of the "threshold" entry;
   * otherwise the policy servers make one cluster, or one cluster each with enablefailover.
   * @param config the configuration map
   * @param unused not used
   * @throws ConfigException when a number is invalid or no policy server is given
   */
  public static ConnectionSettings createConnectionSettings(Map config, Object unused)
      throws ConfigException
  {
    boolean failover = isTrue((String) config.get(SmConfigAttrDefinitions.ENABLE_FAILOVER.getName()));
    List clusters = new ArrayList();
    TreeMap clusterMap = new TreeMap();
    for (Iterator it = config.keySet().iterator(); it.hasNext();)
    {
      String key = (String) it.next();
      if (key.startsWith(CLUSTER_PREFIX))
      {
        Integer seq;
        try
        {
          seq = Integer.valueOf(key.substring(CLUSTER_PREFIX.length()).trim());
        }
        catch (NumberFormatException e)
        {
          throw new ConfigException(-1, "Invalid cluster name: " + key, e);
        }
        clusterMap.put(seq, new ArrayList(Arrays.asList(((String) config.get(key)).split("&"))));
      }
    }

    int threshold;
    if (!clusterMap.isEmpty())
    {
      clusters.addAll(clusterMap.values());
      threshold = intValue(config, "threshold", 0);
    }
    else
    {
      List servers = (List) config.get(SmConfigAttrDefinitions.POLICY_SERVER.getName());
      if (servers != null && !servers.isEmpty())
      {
        if (failover)
        {
          for (int i = 0; i < servers.size(); i++)
          {
            List cluster = new ArrayList();
            cluster.add(servers.get(i));
            clusters.add(cluster);
          }
        }
        else
        {
          clusters.add(new ArrayList(servers));
        }
      }
      threshold = failover ? 100 : 0;
    }
    if (clusters.isEmpty())
      throw new ConfigException(-1, "No policy server in the configuration");

    ConnectionSettings settings = new ConnectionSettings(clusters, null,
        (String) config.get(SmConfigAttrDefinitions.DEFAULT_AGENT_NAME.getName()),
        (String) config.get(SmConfigAttrDefinitions.SHARED_SECRET.getName()),
        intValue(config, SmConfigAttrDefinitions.MIN_SOCKETS_PER_PORT.getName(), 2),
        intValue(config, SmConfigAttrDefinitions.MAX_SOCKETS_PER_PORT.getName(), 2),
        intValue(config, SmConfigAttrDefinitions.NEW_SOCKET_STEP.getName(), 2),
        intValue(config, SmConfigAttrDefinitions.REQUEST_TIMEOUT.getName(), 60),
        failover, threshold,
        (String) config.get(SmConfigAttrDefinitions.HOST_NAME.getName()));

    String fipsMode = (String) config.get(SmConfigAttrDefinitions.FIPS_MODE.getName());
    if (fipsMode != null)
    {
      fipsMode = fipsMode.trim();
      if (fipsMode.equalsIgnoreCase("COMPAT"))
        settings.setFipsMode(1);
      else if (fipsMode.equalsIgnoreCase("MIGRATE"))
        settings.setFipsMode(2);
      else if (fipsMode.equalsIgnoreCase("ONLY"))
        settings.setFipsMode(3);
    }
    return settings;
  }

  /**
   * Runs "reg query HKLM\keyPath /v valueName" and returns the value's data.
   * @return the value, or null when it is absent or on any error
   */
  public static String readRegistryValue(String keyPath, String valueName)
  {
    try
    {
      ProcessBuilder builder = new ProcessBuilder(new String[] {
          "reg", "query", "HKLM\\" + keyPath, "/v", valueName });
      builder.redirectErrorStream(true);
      Process process = builder.start();
      process.getOutputStream().close();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String value = null;
      String line;
      while ((line = reader.readLine()) != null)
      {
        Matcher m = REG_LINE.matcher(line);
        if (value == null && m.matches() && m.group(1).equalsIgnoreCase(valueName))
          value = m.group(3).trim();
      }
      reader.close();
      if (process.waitFor() != 0)
        return null;
      return value;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Reads one configuration file (no hostconfigfile merge): a single-valued attribute takes its
   * last value.
   */
  private static Map readConfigFile(String path) throws ConfigException
  {
    Map config = new LinkedHashMap();
    Map attributes = ConfigFile.open(path, false).getAttributes();
    for (Iterator it = attributes.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry entry = (Map.Entry) it.next();
      String name = (String) entry.getKey();
      List values = (List) entry.getValue();
      ConfigAttribute attribute = ConfigAttribute.forName(name);
      if (attribute != null && attribute.isMultiValued())
      {
        config.put(name, values);
      }
      else
      {
        String value = (String) values.get(values.size() - 1);
        if (attribute == SmConfigAttrDefinitions.SHARED_SECRET && value.startsWith(AES_PREFIX))
          value = decryptSecret(value.substring(AES_PREFIX.length()), path);
        config.put(name, value);
      }
    }
    return config;
  }

  private static String decryptSecret(String encrypted, String path) throws ConfigException
  {
    try
    {
      byte[] enc = encrypted.getBytes("UTF-8");
      return new String(ConfigFile.secretCipher().decrypt(enc, 0, enc.length), "UTF-8");
    }
    catch (Exception e)
    {
      throw new ConfigException(-1, "Cannot decrypt the shared secret of " + path, e);
    }
  }

  /**
   * @return the number under name, or def when it is absent or blank
   */
  private static int intValue(Map config, String name, int def) throws ConfigException
  {
    String value = (String) config.get(name);
    if (value == null || value.trim().length() == 0)
      return def;
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      throw new ConfigException(-1, "Invalid value of " + name + ": " + value, e);
    }
  }
}
