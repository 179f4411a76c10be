/*
 * ResourceBundle control that decodes .properties bundles as UTF-8 instead of the default
 * ISO-8859-1.
 */
package com.jalrero.cloud.barscryptor.client.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Reads the properties bundles as UTF-8.
 */
public class Utf8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException {
        // Base name "messages" with a Ukrainian locale gives "messages_uk.properties". The
        // requested format is ignored, so only properties files are looked up.
        String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
        try (InputStream stream = loader.getResourceAsStream(resourceName)) {
            // Returning null for a missing file lets ResourceBundle try the next candidate locale.
            // The reader consumes the stream before try-with-resources closes it.
            return stream == null ? null : new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
    }
}
