package com.lorrivel.x509.rest.common.impl.util;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service log. It is written to a file of this process under ${java.io.tmpdir}/sjwsa, which
 * the log window shows.
 */
public class LoggerHelper {

    private static final Path LOG_FILE = Paths.get(System.getProperty("java.io.tmpdir"), "sjwsa",
            "service-" + ProcessHandle.current().pid() + ".log");

    private static final Logger LOGGER;

    static {
        LOG_FILE.getParent().toFile().mkdirs();
        System.setProperty("org.slf4j.simpleLogger.logFile", LOG_FILE.toString());
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        LOGGER = LoggerFactory.getLogger("sjwsa");
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Path getLogFile() {
        return LOG_FILE;
    }
}
