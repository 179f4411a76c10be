/*
 * Shared constants for config file and directory names, map and message keys, a tooltip style, and
 * integer format codes.
 */
package com.jalrero.cloud.barscryptor.client;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Const {
    public static final String CFG_FILE_NAME = "client.cfg";
    public static final String CLIENT_DIR_NAME = "BarsCryptorClient";
    public static final String OPT_DIR = "opt";
    /**
     * Name of the environment variable that FileConfig reads on Windows to find the config
     * directory.
     */
    public static final String APP_DATA = "LOCALAPPDATA";
    public static final String USER_ID = "userId";
    public static final String USER_CERT = "userCert";
    public static final String TOOLTIP_STYLE = "-fx-text-fill: #000000; -fx-background-color: #e6e9ee; -fx-font-size: 12; -fx-font-family: Roboto;";
    public static final String CLOSE_MESSAGE = "NEED_CLOSE";
    public static final String USER_CONNECTED = "USER_CONNECTED";
    public static final String HAZELCAST_SIGN_INFO_MAP = "signInfo";
    /**
     * Three distinct integer codes (0, 1, 2); compare against these constants rather than raw
     * numbers.
     */
    public static final int NBU = 0, PKCS7 = 1, CADES = 2;
}
