/*
 * An immutable value built inside this package and passed to onFirmwareUpdate. It bundles the
 * scanner, stage, record position and result, so one type serves all three stages.
 */
package com.zebra.scannercontrol;

/**
 * A step of a firmware update: its start, each record written, and its end with the result.
 */
public class FirmwareUpdateEvent {

    private final DCSScannerInfo scannerInfo;
    private final DCSSDKDefs.DCSSDK_FIRMWARE_UPDATE_EVENT eventType;
    private final int currentRecord;
    private final int maxRecords;
    /**
     * The outcome carried with the event; DCSSDKDefs lists the firmware update failures it can
     * hold, such as a low battery level.
     */
    private final DCSSDKDefs.DCSSDK_RESULT status;

    FirmwareUpdateEvent(DCSScannerInfo scannerInfo, DCSSDKDefs.DCSSDK_FIRMWARE_UPDATE_EVENT eventType,
                        int currentRecord, int maxRecords, DCSSDKDefs.DCSSDK_RESULT status) {
        this.scannerInfo = scannerInfo;
        this.eventType = eventType;
        this.currentRecord = currentRecord;
        this.maxRecords = maxRecords;
        this.status = status;
    }

    public DCSScannerInfo getScannerInfo() {
        return scannerInfo;
    }

    public DCSSDKDefs.DCSSDK_FIRMWARE_UPDATE_EVENT getEventType() {
        return eventType;
    }

    public int getCurrentRecord() {
        return currentRecord;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public DCSSDKDefs.DCSSDK_RESULT getStatus() {
        return status;
    }
}
