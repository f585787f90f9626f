package com.ca.siteminder.sdk.agentapi.config;

/**
 * One attribute of a configuration file: its lower-case name, whether it may hold several
 * values, and the prefix written before its value ("{AES}" for an encrypted shared secret).
 */
public class ConfigAttribute
{
    private final String name;

    private final boolean multiValued;

    private String valuePrefix = null;

    ConfigAttribute(String name, boolean multiValued)
    {
        this.name = name;
        this.multiValued = multiValued;
    }

    /**
     * @return the definition of SmConfigAttrDefinitions with that name (any case), or null
     */
    public static ConfigAttribute forName(String name)
    {
        if (name == null)
        {
            return null;
        }
        for (int i = 0; i < SmConfigAttrDefinitions.ALL.length; i++)
        {
            if (SmConfigAttrDefinitions.ALL[i].name.equalsIgnoreCase(name))
            {
                return SmConfigAttrDefinitions.ALL[i];
            }
        }
        return null;
    }

    public String getName()
    {
        return name;
    }

    public boolean isMultiValued()
    {
        return multiValued;
    }

    /**
     * @param prefix null or "" for none, or "{AES}"
     * @throws ConfigException for any other prefix
     */
    public void setValuePrefix(String prefix) throws ConfigException
    {
        if (prefix != null && prefix.length() > 0 && !"{AES}".equals(prefix))
        {
            throw new ConfigException("Unsupported value prefix: " + prefix);
        }
        valuePrefix = prefix;
    }

    String getValuePrefix()
    {
        return valuePrefix;
    }
}
