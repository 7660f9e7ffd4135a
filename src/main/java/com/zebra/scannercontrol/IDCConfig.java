/*
 * A single flag, false unless set, so IDC data is split into barcode and image events by default;
 * setting it true asks for one binary data event instead.
 */
package com.zebra.scannercontrol;

/**
 * How ISO 15434 document capture (IDC) data reaches the app: as one binary data event, or, by
 * default, taken apart into its barcode and image events.
 */
public class IDCConfig {

    private boolean sendIDCDataAsBinaryEvent;

    public boolean getSendIDCDataAsBinaryEventEnabledFlag() {
        return sendIDCDataAsBinaryEvent;
    }

    public void setSendIDCDataAsBinaryEventEnabledFlag(boolean enabled) {
        sendIDCDataAsBinaryEvent = enabled;
    }
}
