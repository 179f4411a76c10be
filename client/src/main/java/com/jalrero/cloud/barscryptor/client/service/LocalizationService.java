/*
 * Supplies localized message bundles, for the default locale or a given one.
 */
package com.jalrero.cloud.barscryptor.client.service;

import java.util.Locale;
import java.util.ResourceBundle;

public interface LocalizationService {

    ResourceBundle getResourceBundle();

    ResourceBundle getResourceBundle(Locale locale);
}
