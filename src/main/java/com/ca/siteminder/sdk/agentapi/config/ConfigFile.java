package com.ca.siteminder.sdk.agentapi.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talbevel.util.CryptoUtil;
import com.talbevel.util.FipsCipher;

/**
 * A host or agent configuration file: comment header lines starting with '#', then one
 * name="value" line per value; a multi-valued attribute takes several lines. Changes are kept in
 * memory until write().
 */
public class ConfigFile
{
    /**
     * The text the key of an "{AES}" shared secret is derived from.
     */
    private static final String SECRET_KEY_SOURCE = "com.ca.siteminder.sdk.agentapi.config";

    private final File file;

    private final List header = new ArrayList();

    /**
     * Attribute name -> List of values, in file order.
     */
    private final Map attributes = new LinkedHashMap();

    private ConfigFile(File file)
    {
        this.file = file;
    }

    /**
     * Opens a configuration file and reads what it holds.
     * @param path   the file
     * @param create true to allow a file that does not exist yet (write() creates it)
     * @throws ConfigException when the file is missing and create is false, or cannot be read
     */
    public static ConfigFile open(String path, boolean create) throws ConfigException
    {
        ConfigFile configFile = new ConfigFile(new File(path));
        if (!configFile.file.exists())
        {
            if (!create)
            {
                throw new ConfigException(-1, "Configuration file not found: " + path);
            }
            return configFile;
        }
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile.file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
            {
                String trimmed = line.trim();
                int equals = trimmed.indexOf('=');
                if (trimmed.startsWith("#"))
                {
                    configFile.header.add(trimmed);
                }
                else if (equals > 0)
                {
                    String name = trimmed.substring(0, equals).trim().toLowerCase();
                    List values = (List) configFile.attributes.get(name);
                    if (values == null)
                    {
                        values = new ArrayList();
                        configFile.attributes.put(name, values);
                    }
                    values.add(unquote(trimmed.substring(equals + 1).trim()));
                }
            }
        }
        catch (IOException e)
        {
            throw new ConfigException(-1, "Cannot read configuration file " + path, e);
        }
        finally
        {
            closeQuietly(reader);
        }
        return configFile;
    }

    /**
     * @return attribute name -> List of values (Strings), in file order
     */
    public Map getAttributes()
    {
        return attributes;
    }

    /**
     * Drops the header and all attributes.
     */
    public void clear()
    {
        header.clear();
        attributes.clear();
    }

    /**
     * Sets the comment header; each line of the text becomes a comment line.
     */
    public void setHeader(String text)
    {
        header.clear();
        if (text == null)
        {
            return;
        }
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            header.add(lines[i].startsWith("#") ? lines[i] : "# " + lines[i]);
        }
    }

    /**
     * Sets one value; null removes the attribute.
     */
    public void setAttribute(ConfigAttribute attribute, String value)
    {
        if (value == null)
        {
            attributes.remove(attribute.getName());
            return;
        }
        List values = new ArrayList();
        values.add(value);
        attributes.put(attribute.getName(), values);
    }

    /**
     * Sets all values (Strings) of an attribute, one line each.
     */
    public void setAttributeList(ConfigAttribute attribute, List values)
    {
        attributes.put(attribute.getName(), new ArrayList(values));
    }

    /**
     * Sets the shared secret and the time it was set. When SHARED_SECRET has the value prefix
     * "{AES}", the secret is written encrypted, after that prefix.
     * @param secret  the plain shared secret
     * @param seconds the time, in seconds since the epoch
     */
    public void setSharedSecret(String secret, long seconds)
    {
        String value = secret;
        if ("{AES}".equals(SmConfigAttrDefinitions.SHARED_SECRET.getValuePrefix()))
        {
            try
            {
                byte[] clear = secret.getBytes("UTF-8");
                value = "{AES}" + new String(secretCipher().encrypt(clear, 0, clear.length), "UTF-8");
            }
            catch (IOException e)
            {
                throw new ConfigException(e);
            }
        }
        setAttribute(SmConfigAttrDefinitions.SHARED_SECRET, value);
        List time = new ArrayList();
        time.add(String.valueOf(seconds));
        attributes.put("sharedsecrettime", time);
    }

    /**
     * The cipher of an "{AES}" shared secret: it writes one here, AgentApiUtil.loadConfigFile reads
     * it back.
     */
    public static FipsCipher secretCipher() throws IOException
    {
        byte[] source = SECRET_KEY_SOURCE.getBytes("UTF-8");
        return new FipsCipher(CryptoUtil.transform(CryptoUtil.Algorithm.MODE, 32, source, source.length,
                null, 0, null, 0, null, 0));
    }

    /**
     * Writes the header and the attributes to the file.
     */
    public void write() throws ConfigException
    {
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            for (Iterator it = header.iterator(); it.hasNext();)
            {
                writer.println(it.next());
            }
            for (Iterator it = attributes.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry entry = (Map.Entry) it.next();
                List values = (List) entry.getValue();
                for (int i = 0; i < values.size(); i++)
                {
                    writer.println(entry.getKey() + "=\"" + values.get(i) + "\"");
                }
            }
            writer.flush();
            if (writer.checkError())
            {
                throw new ConfigException(-1, "Cannot write configuration file " + file);
            }
        }
        catch (IOException e)
        {
            throw new ConfigException(-1, "Cannot write configuration file " + file, e);
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * Nothing is held open between calls, so this only ends the use of the object.
     */
    public void close() throws ConfigException
    {
    }

    /**
     * "value" -> value; text without surrounding quotes is kept as it is.
     */
    private static String unquote(String text)
    {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
        {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    private static void closeQuietly(BufferedReader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
            }
        }
    }
}
