/*
 * Loads the "locales" resource bundle through a Utf8Control, either for a locale the caller passes
 * or for a fixed default locale built from the language code "ua". A private helper builds a
 * locale from the JVM's user.language and user.country system properties on first use, keeps it in
 * the locale field and logs both values.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.utils.Utf8Control;

import java.util.Locale;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class LocalizationServiceImpl implements LocalizationService {

    public static final String USER_LANGUAGE = "user.language";
    public static final String USER_COUNTRY = "user.country";
    public static final String LOCALES = "locales";
    private Locale locale;

    @Override
    public ResourceBundle getResourceBundle() {
        // The no-argument overload ignores the cached and system locale and always asks for a
        // locale whose language is "ua" and whose country is empty.
        return getResourceBundle(new Locale("ua"));
    }

    @Override
    public ResourceBundle getResourceBundle(Locale locale) {
        // ResourceBundle.getBundle caches bundles by base name and locale, and the Utf8Control
        // passed here decides how the bundle files are read.
        return ResourceBundle.getBundle(LOCALES, locale, new Utf8Control());
    }
    private Locale getCurrentLocale() {
        // The locale is built only once, so later calls return the cached instance even if the
        // system properties change afterwards.
        if (null == this.locale) {
            this.locale = new Locale(System.getProperty(USER_LANGUAGE), System.getProperty(USER_COUNTRY));
            log.info(String.format("User language: %s", System.getProperty(USER_LANGUAGE)));
            log.info(String.format("User country: %s", System.getProperty(USER_COUNTRY)));
        }
        return this.locale;
    }


}
