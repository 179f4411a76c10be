package com.jalrero.cloud.barscryptor.client.ui;

import lombok.Generated;

public final class UIConst {
    public static final String APP_NAME = "BarsCryptor.Cloud Client";
    public static final String TRAY_HEADER = "BarsCryptor.Cloud";
    public static final String TRAY_MESSAGE = "BarsCryptor.Cloud все ще працює";
    
    @Generated
    private UIConst() {}
}
