package com.lorrivel.x509.rest.common.impl.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Localized texts. Keys are looked up per class, as "SimpleClassName.key", in the bundle
 * lang/messages of the current locale (uk, ru or en).
 */
public class ResourceHelper {

    private static final String BUNDLE = "lang/messages";

    private static final ResourceHelper INSTANCE = new ResourceHelper();

    private final PropertyChangeSupport localeChange = new PropertyChangeSupport(this);

    private volatile Locale locale = new Locale("uk", "UA");

    public static ResourceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Throws MissingResourceException for an unknown key.
     */
    public String getLocalizedString(Class<?> aClass, String aKey) {
        return ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))
                .getString(aClass.getSimpleName() + "." + aKey);
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Listeners hear of the change after the new locale is in force.
     */
    public void setLocale(Locale aLocale) {
        Locale old = locale;
        locale = aLocale;
        localeChange.firePropertyChange("locale", old, aLocale);
    }

    public void addLocaleChangeListener(PropertyChangeListener aListener) {
        localeChange.addPropertyChangeListener(aListener);
    }
}
