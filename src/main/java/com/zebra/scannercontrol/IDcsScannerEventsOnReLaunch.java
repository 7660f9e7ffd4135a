/*
 * Three callbacks from the Bluetooth LE manager to the app's Context, which BarcodeScannerSdk
 * requires to implement this interface. The detect callback's boolean decides whether a connection
 * follows.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothDevice;

/**
 * Implemented by the app's Context: the Bluetooth LE manager tells it when the last connected
 * scanner is seen again after a launch, and when a scanner disconnects.
 */
public interface IDcsScannerEventsOnReLaunch {

    /**
     * Returns true to have the SDK connect to the device.
     */
    boolean onLastConnectedScannerDetect(BluetoothDevice device);

    void onConnectingToLastConnectedScanner(BluetoothDevice device);

    void onScannerDisconnect();
}
