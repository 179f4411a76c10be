package com.lorrivel.ccx509.core.config;

import com.lorrivel.ccx509.CCX509ConfigException;

/**
 * Base for configuration lookups. Subclasses supply raw values through getProperty, and the typed
 * getters below trim and convert them.
 */
public abstract class ConfigPropertiesSource {
    /**
     * Values are matched case-insensitively after trimming. A value found in neither array,
     * including an empty one, raises an exception rather than reading as false.
     */
    private static final String[] trueChoice = {"true", "yes",   "enable",  "enabled",  "да", "так"};
    private static final String[] falseChoice= {"false","no","disable","disabled","нет","ні"};

    /**
     * @param propertyName property name
     * @return raw property value or null if it isn't present
     */
    public abstract String getProperty(String propertyName);

    public abstract Object getPropertyObject(String propertyName);

    /**
     * We accept [true, yes, enable, enabled, да, так] as TRUE and [false, no, disable, disabled, нет, ні] as FALSE (all case insensitive)
     * @param name property name
     * @param failIfPropertyNotSpecified flag, that indicates if we must throw exception if requested property isn't present;
     *                                  when it is false and property isn't present, false is returned
     * @return property value
     * @throws CCX509ConfigException if property is required but missing, or its value is incorrectly formatted
     */
    public boolean getBooleanProperty(String name, boolean failIfPropertyNotSpecified) throws CCX509ConfigException {
        String propValue = getStringProperty (name, failIfPropertyNotSpecified);

        // Reached only when absence is allowed, so a missing property reads the same as an
        // explicit false.
        if(propValue == null) return false;
        propValue = propValue.trim();

        // The two arrays share no entry, so checking the true list first never changes the result.
        for(int i=0; i<trueChoice.length; i++)  if(propValue.equalsIgnoreCase(trueChoice[i])) return true;
        for(int i=0; i<falseChoice.length; i++) if(propValue.equalsIgnoreCase(falseChoice[i])) return false;

        throw new CCX509ConfigException(String.format("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u043a\u043e\u043d\u0444\u0456\u0433\u0443\u0440\u0430\u0446\u0456\u0457 '%s' \u043c\u0430\u0454 \u043d\u0435\u043f\u0440\u0438\u043f\u0443\u0441\u0442\u0438\u043c\u0435 \u0434\u043b\u044f \u0431\u0443\u043b\u0435\u0432\u043e\u0433\u043e \u0442\u0438\u043f\u0443 \u0437\u043d\u0430\u0447\u0435\u043d\u043d\u044f '%s'.", name, propValue));
    }
    /**
     * We accept [true, yes, enable, enabled, да, так] as TRUE and [false, no, disable, disabled, нет, ні] as FALSE (all case insensitive)
     * @param name property name
     * @param defaultValue value to be returned if property isn't present
     * @return property value
     * @throws CCX509ConfigException if property value is incorrectly formatted
     */
    public boolean getBooleanPropertyDefault(String name, boolean defaultValue) throws CCX509ConfigException {
        String propValue = getStringProperty (name, false);

        // Unlike getStringPropertyDefault, an empty value does not fall back to defaultValue here.
        // It matches neither list and throws.
        if(propValue == null) return defaultValue;
        propValue = propValue.trim();

        for(int i=0; i<trueChoice.length; i++)  if(propValue.equalsIgnoreCase(trueChoice[i])) return true;
        for(int i=0; i<falseChoice.length; i++) if(propValue.equalsIgnoreCase(falseChoice[i])) return false;

        throw new CCX509ConfigException(String.format("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u043a\u043e\u043d\u0444\u0456\u0433\u0443\u0440\u0430\u0446\u0456\u0457 '%s' \u043c\u0430\u0454 \u043d\u0435\u043f\u0440\u0438\u043f\u0443\u0441\u0442\u0438\u043c\u0435 \u0434\u043b\u044f \u0431\u0443\u043b\u0435\u0432\u043e\u0433\u043e \u0442\u0438\u043f\u0443 \u0437\u043d\u0430\u0447\u0435\u043d\u043d\u044f '%s'.", name, propValue));
    }
    /**
     * @param name property name
     * @param failIfNotSpecified flag, that indicates if we must throw exception if requested property isn't present
     * @return trimmed string property value, or null if it isn't present
     * @throws CCX509ConfigException if property is required but missing
     */
    public String getStringProperty(String name, boolean failIfNotSpecified) throws CCX509ConfigException {
        String propValue=getProperty(name);
        // Absent and empty differ here. A blank value returns "" instead of null, so it passes the
        // required-property check.
        if(propValue==null) {
            if(failIfNotSpecified) {
                throw new CCX509ConfigException(String.format("\u041d\u0435 \u0432\u043a\u0430\u0437\u0430\u043d\u043e \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u043a\u043e\u043d\u0444\u0456\u0433\u0443\u0440\u0430\u0446\u0456\u0457 '%s'.", name));
            }
            return null;
        }

        return propValue.trim();
    }
    /**
     * @param name property name
     * @param defaultValue value to be returned if property isn't present or is empty
     * @return string property value if it is defined, otherwise defaultValue
     */
    public String getStringPropertyDefault(String name, String defaultValue) {
        String propValue=getProperty(name);
        if(propValue==null) {
            return defaultValue;
        }
        propValue = propValue.trim();
        // Whitespace-only values count as absent, so "   " returns defaultValue.
        if (propValue.isEmpty()) return defaultValue;
        return propValue;
    }
    /**
     * @param name property name
     * @param failIfNotSpecified flag, that indicates if we must throw exception if requested property isn't present;
     *                           when it is false and property isn't present, 0 is returned
     * @return integer property value
     * @throws CCX509ConfigException if property is required but missing, or its value is incorrectly formatted
     */
    public int getIntegerProperty(String name, boolean failIfNotSpecified) throws CCX509ConfigException {
        String propValue=getStringProperty(name, failIfNotSpecified);
        // Absence yields 0, which callers cannot tell apart from an explicit 0.
        if(propValue==null) return 0;

        try {
            // An empty value is not treated as absent, so parseInt("") fails and is reported.
            // Out-of-range values such as 2147483648 fail the same way.
            return Integer.parseInt(propValue);
        } catch (NumberFormatException e) {
            // The NumberFormatException is kept as the cause.
            throw new CCX509ConfigException(String.format("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u043a\u043e\u043d\u0444\u0456\u0433\u0443\u0440\u0430\u0446\u0456\u0457 '%s' \u043c\u0430\u0454 \u043d\u0435\u043f\u0440\u0438\u043f\u0443\u0441\u0442\u0438\u043c\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u043d\u044f '%s'.", name, propValue), e);
        }
    }
    /**
     * @param name property name
     * @param defaultValue value to be used in case if requested property isn't present
     *                      - empty string will be considered as default too, other non-int value will throw an exception
     * @return integer property value
     * @throws CCX509ConfigException if property value is incorrectly formatted
     */
    public int getIntegerPropertyDefault(String name, int defaultValue) throws CCX509ConfigException {
        String propValue = getStringProperty(name, false);
        if (propValue == null) return defaultValue;

        propValue = propValue.trim();
        // Here an empty value falls back to defaultValue, unlike getIntegerProperty, which rejects
        // it.
        if (propValue.isEmpty()) return defaultValue;

        try {
            return Integer.parseInt(propValue);
        } catch (NumberFormatException e) {
            throw new CCX509ConfigException(String.format("\u041f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 \u043a\u043e\u043d\u0444\u0456\u0433\u0443\u0440\u0430\u0446\u0456\u0457 '%s' \u043c\u0430\u0454 \u043d\u0435\u043f\u0440\u0438\u043f\u0443\u0441\u0442\u0438\u043c\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u043d\u044f '%s'.", name, propValue), e);
        }
    }
}
