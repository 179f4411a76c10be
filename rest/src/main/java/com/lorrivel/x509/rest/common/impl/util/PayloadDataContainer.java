package com.lorrivel.x509.rest.common.impl.util;

/**
 * The data of a ticket with its metadata (a file name or the client's description).
 */
public class PayloadDataContainer {

    private final UploadDataOutputStream binaryData;

    private volatile String metaData = "";

    public PayloadDataContainer(UploadDataOutputStream aBinaryData) {
        binaryData = aBinaryData;
    }

    public UploadDataOutputStream getBinaryData() {
        return binaryData;
    }

    public void setMetaData(String aMetaData) {
        metaData = aMetaData;
    }
}
