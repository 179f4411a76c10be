/*
 * Converts raw string settings from a subclass into trimmed strings, booleans and ints. Subclasses
 * implement only getProperty and getPropertyObject. Each typed getter reads through getProperty,
 * mostly via getStringProperty, which trims the value and applies the required-or-optional rule.
 * An absent key either throws CCX509ConfigException or yields null, 0, false or a caller's
 * default; a value that cannot be converted always throws.
 */
package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CCX509ConfigException;

public abstract class ConfigPropertiesSource
{
    /**
     * Spellings accepted as true, matched case-insensitively after trimming, so " Enabled " and
     * "YES" both give true.
     */
    private static final String[] trueChoice =
        {"true" , "yes" , "enable" , "enabled", "да" , "так"};

    /**
     * Spellings accepted as false; a value found in neither list makes both boolean getters throw
     * rather than guess.
     */
    private static final String[] falseChoice =
        {"false" , "no" , "disable" , "disabled", "нет" , "ні"};

    /**
     * The getters treat a null result from here as an unset key.
     */
    public abstract String getProperty(String key);

    public abstract Object getPropertyObject(String key);

    /**
     * An absent key throws when failIfPropertyNotSpecified is set and otherwise gives false. A key
     * that is present but blank trims to "", matches neither list and throws, as does an unlisted
     * word such as "on".
     */
    public boolean getBooleanProperty(String key, boolean failIfPropertyNotSpecified)
        throws CCX509ConfigException
    {
        String propValue;

        propValue = getStringProperty(key, failIfPropertyNotSpecified);

        if (null == propValue)
            /* Параметр не задано, а это не ошибка */
            return false;

        propValue = propValue.trim();

        for (int i = 0; i < trueChoice.length; i++)
        {
            if (propValue.equalsIgnoreCase(trueChoice[i]))
                return true;
        }

        for (int i = 0; i < falseChoice.length; i++)
        {
            if (propValue.equalsIgnoreCase(falseChoice[i]))
                return false;
        }

        //Если мы сюда дошли, значит при передаче параметра была допущена ошибка
        throw new CCX509ConfigException(String.format(
            "Параметр конфігурації '%s' має неприпустиме для булевого типу значення '%s'.",
            key, propValue));
    }

    /**
     * Differs from getBooleanProperty only for an absent key, which yields defaultValue; a blank
     * or unrecognised value still throws.
     */
    public boolean getBooleanPropertyDefault(String key, boolean defaultValue)
        throws CCX509ConfigException
    {
        String propValue;

        propValue = getStringProperty(key, false);

        if (null == propValue)
            /* Параметр не задано, используем значение по умолчанию */
            return defaultValue;

        propValue = propValue.trim();

        for (int i = 0; i < trueChoice.length; i++)
        {
            if (propValue.equalsIgnoreCase(trueChoice[i]))
                return true;
        }

        for (int i = 0; i < falseChoice.length; i++)
        {
            if (propValue.equalsIgnoreCase(falseChoice[i]))
                return false;
        }

        //Если мы сюда дошли, значит при передаче параметра была допущена ошибка
        throw new CCX509ConfigException(String.format(
            "Параметр конфігурації '%s' має неприпустиме для булевого типу значення '%s'.",
            key, propValue));
    }

    /**
     * A value of only spaces comes back as "" rather than null, so callers that must reject blank
     * input have to check for it themselves.
     */
    public String getStringProperty(String key, boolean failIfNotSpecified)
        throws CCX509ConfigException
    {
        String propValue = getProperty(key);

        if (null == propValue)
        {
            if (failIfNotSpecified)
            {
                throw new CCX509ConfigException(String.format(
                    "Не вказано параметр конфігурації '%s'.",
                    key));
            }

            return null;
        }

        return propValue.trim();
    }

    /**
     * Both an absent key and a blank value give defaultValue, so "   " behaves like a missing
     * setting; this method never throws.
     */
    public String getStringPropertyDefault(String key, String defaultValue)
    {
        String propValue = getProperty(key);

        if (null != propValue)
        {
            propValue = propValue.trim();

            if (!propValue.isEmpty())
                return propValue;
        }

        return defaultValue;
    }

    /**
     * An absent optional key gives 0, which callers cannot tell apart from an explicit "0". A
     * blank value reaches parseInt as "" and throws.
     */
    public int getIntegerProperty(String key, boolean failIfNotSpecified)
        throws CCX509ConfigException
    {
        String propValue;
        int value;

        propValue = getStringProperty(key, failIfNotSpecified);

        if (null == propValue)
            /* Параметр не задано, а это не ошибка */
            return 0;

        try
        {
            // parseInt accepts a leading sign, so "+5" gives 5. "1.5", or a value beyond the int
            // range such as "3000000000", throws NumberFormatException.
            value = Integer.parseInt(propValue);
        }
        catch (NumberFormatException e)
        {
            throw new CCX509ConfigException(String.format(
                "Параметр конфігурації '%s' має неприпустиме значення '%s'.",
                key, propValue), e);
        }

        return value;
    }

    /**
     * Unlike getIntegerProperty, a blank value is treated as absent and yields defaultValue; only
     * non-numeric text throws.
     */
    public int getIntegerPropertyDefault(String key, int defaultValue)
        throws CCX509ConfigException
    {
        String propValue;
        int value;

        propValue = getStringProperty(key, false);

        if (null == propValue)
            /* Параметр не задано, а это не ошибка */
            return defaultValue;

        propValue = propValue.trim();

        if (propValue.isEmpty())
            return defaultValue;

        try
        {
            value = Integer.parseInt(propValue);
        }
        catch (NumberFormatException e)
        {
            throw new CCX509ConfigException(String.format(
                "Параметр конфігурації '%s' має неприпустиме значення '%s'.",
                key, propValue), e);
        }

        return value;
    }
};
