/*
 * Stores NBU certificate settings as JSON in nbu-settings.json under the directory returned by
 * FileUtils.getHomeDir(), using Gson both to read and to write. Loading returns an empty
 * NbuCertificate from the builder when the file is missing or cannot be opened. Saving replaces
 * the file's content and then copies the private key name and public key path into the current
 * user's in-memory certificate, if that user has one.
 */
package com.jalrero.cloud.barscryptor.client.service.impl;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.dto.NbuCertificate;
import com.jalrero.cloud.barscryptor.client.service.NbuPropertiesService;
import com.jalrero.cloud.barscryptor.client.ui.utils.DialogUtils;
import com.jalrero.cloud.barscryptor.client.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class NbuPropertiesServiceImpl implements NbuPropertiesService {

    public static final String NBU_SETTINGS_JSON = "nbu-settings.json";
    /**
     * The directory and file name are joined directly, so getHomeDir must end with a separator for
     * the file to land inside that directory.
     */
    private static final String JSON_FILE_NAME = FileUtils.getHomeDir() + NBU_SETTINGS_JSON;

    @Override
    public boolean isConfigFileExists() {
        return new File(JSON_FILE_NAME).exists();
    }

    @Override
    public NbuCertificate loadProperties() {
        // A missing file is not an error, and defaults come from an empty builder.
        if (!isConfigFileExists()) {
            log.info("NBU certificate config not found");
            return NbuCertificate.builder().build();
        }
        try {
            // FileNotFoundException covers a file that disappears or cannot be opened between the
            // exists check and this open. Gson's JSON syntax errors are unchecked and reach the
            // caller.
            JsonReader reader = new JsonReader(new FileReader(JSON_FILE_NAME));
            return new Gson().fromJson(reader, NbuCertificate.class);
        } catch (FileNotFoundException e) {
            log.warn("Problem with reading NBU certificate config file");
            return NbuCertificate.builder().build();
        }
    }

    @Override
    public void saveProperties(NbuCertificate params) {
        Gson gson = new Gson();
        String json = gson.toJson(params, NbuCertificate.class);
        String folder = FileUtils.getHomeDir();
        try {
            // Builds the same path as JSON_FILE_NAME, from a fresh getHomeDir call.
            File file = new File(folder + NBU_SETTINGS_JSON);
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileWriter without append mode truncates the file, so the new JSON fully replaces
            // older settings, and try-with-resources flushes and closes the writer.
            try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
                bufferedWriter.write(json);
            }
            // The user id becomes the private key name, so the in-memory user picks up the new key
            // name and path at once. With no certificate loaded, only the file changes.
            if (CurrentUser.INSTANCE.get().getCertificate() != null) {
                CurrentUser.INSTANCE.get().setUserId(params.getPrivateKeyName());
                CurrentUser.INSTANCE.get().getCertificate().getNbuCertificate().setPrivateKeyName(params.getPrivateKeyName());
                CurrentUser.INSTANCE.get().getCertificate().getNbuCertificate().setPublicKeyPath(params.getPublicKeyPath());
            }
        } catch (FileNotFoundException e) {
            // Opening the writer throws FileNotFoundException when the folder is missing or not
            // writable. The user then sees a dialog naming the folder, while other I/O errors are
            // only printed.
            DialogUtils.errorDialog("Неможливо зберегти файл конфігурації у каталог" + folder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
