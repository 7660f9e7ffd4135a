/*
 * Checked exception thrown by the BarcodeScannerSdk calls when one fails; it carries only a
 * message.
 */
package com.zebra.barcode.sdk;

/**
 * An SDK call that failed, with the message of its result.
 */
public class BarcodeScannerSdkException extends Exception {

    public BarcodeScannerSdkException(String message) {
        super(message);
    }
}
