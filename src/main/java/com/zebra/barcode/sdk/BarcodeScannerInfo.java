/*
 * A read-only view of one listed scanner: its hardware id, name and the transport it was found on.
 */
package com.zebra.barcode.sdk;

/**
 * A scanner as the listing calls report it.
 */
public interface BarcodeScannerInfo {

    String getHardwareId();

    String getName();

    BarcodeScannerType getBarcodeScannerType();
}
