/*
 * Finds or creates the client's directory, holds a file lock on its configuration file to detect a
 * second running instance, opens the log file in the desktop viewer and checks paths and file
 * extensions. isAnotherInstanceRunning stores the lock in a static field, so the lock lives as
 * long as the process.
 */
package com.jalrero.cloud.barscryptor.client.utils;

import static com.jalrero.cloud.barscryptor.client.Const.CFG_FILE_NAME;
import static com.jalrero.cloud.barscryptor.client.Const.CLIENT_DIR_NAME;

import com.jalrero.cloud.barscryptor.client.config.FileConfig;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import lombok.extern.slf4j.Slf4j;

/**
 * The client's own directory (FileConfig's directory + BarsCryptorClient) and its files.
 */
@Slf4j
public class FileUtils {
    /**
     * Spring Boot names the log file it writes in this system property.
     */
    private static final String LOG_FILE = "LOG_FILE";

    /**
     * Held while the client runs; the operating system frees it when the process ends.
     */
    private static FileLock instanceLock;

    /**
     * The client's directory, created when missing, with a trailing separator.
     */
    public static String getHomeDir() {
        File dir = new File(FileConfig.getConfigDirectoryPath(), CLIENT_DIR_NAME);
        // mkdirs runs only when the directory is missing. Its failure is only logged, and the path
        // is still returned.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            log.error("Unable to create directory " + dir);
        }
        return dir.getPath() + File.separator;
    }

    /**
     * Locks the client's configuration file. Another client that holds the lock means another
     * instance runs.
     */
    public static boolean isAnotherInstanceRunning() {
        File cfg = new File(getHomeDir(), CFG_FILE_NAME);
        try {
            // The channel is left open on purpose, because closing it would release the lock.
            FileChannel channel = FileChannel.open(cfg.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null at once when another process holds the lock, instead of
            // waiting.
            instanceLock = channel.tryLock();
            return instanceLock == null;
        } catch (OverlappingFileLockException e) {
            // Thrown when this same JVM already holds the lock, e.g. on a second call.
            return true;
        } catch (IOException e) {
            log.error("Unable to lock " + cfg, e);
            // An I/O failure is logged and does not block the start.
            return false;
        }
    }

    /**
     * Opens the log file in the desktop's viewer.
     */
    public static void openLogFile() throws IOException {
        String logFile = System.getProperty(LOG_FILE);
        if (logFile == null) {
            // Spring Boot sets this property only when file logging is configured.
            throw new IOException("No log file is written (logging.file.name / logging.file.path)");
        }
        Desktop.getDesktop().open(new File(logFile));
    }

    public static boolean isPathValid(String path) {
        try {
            // The empty check matters because Paths.get("") resolves to the working directory,
            // which always exists. A null path throws NullPointerException.
            return !path.isEmpty() && Paths.get(path).toFile().exists();
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * The text after the last dot of the file's name, or "" when it has none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz", ".profile" gives "profile", and "name" gives "".
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
