/*
 * Events come on SDK threads, so an implementation that passes data to other threads needs its own
 * synchronisation; the example uses a CountDownLatch for this.
 */
package com.zebra.scannercontrol;

/**
 * Implemented by the app and handed to SDKHandler.dcssdkSetDelegate: the SDK's events, each with
 * the id of the scanner it comes from. Events arrive on the SDK's own threads.
 */
public interface IDcsScannerEvents {

    void onScannerAppeared(DCSScannerInfo scanner);

    void onScannerDisappeared(int scannerId);

    void onSessionEstablished(DCSScannerInfo scanner);

    void onSessionTerminated(int scannerId);

    void onBarcode(byte[] barcodeData, int barcodeType, int scannerId);

    void onImage(byte[] imageData, int scannerId);

    void onVideo(byte[] videoFrame, int scannerId);

    void onBinaryData(byte[] binaryData, int scannerId);

    /**
     * A management event the scanner sent on its own, as its raw payload.
     */
    void onRsmEvent(byte[] rsmData, int scannerId);

    /**
     * The only event without a scanner id argument; the scanner comes inside the event.
     */
    void onFirmwareUpdate(FirmwareUpdateEvent event);
}
