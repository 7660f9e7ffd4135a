/*
 * The three values BarcodeScannerInfo.getBarcodeScannerType reports; the example prints one beside
 * each listed scanner.
 */
package com.zebra.barcode.sdk;

/**
 * The transport a listed scanner was found on.
 */
public enum BarcodeScannerType {
    BLUETOOTH,
    BLUETOOTH_LE,
    USB
}
