package com.jalrero.cloud.barscryptor.client.dto.enums;

/**
 * Spinner state
 */
public enum SpinnerStates {

    /**
     * Trigger on need to show loading spinner
     */
    Show,

    /**
     * Trigger on need to hide loading spinner
     */
    Hide

}
