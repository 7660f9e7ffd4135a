/*
 * Wraps one LegacySdkProxy built from the app's Context and forwards each listing, lookup, connect
 * and disconnect to it. init instead goes to the proxy's static init with the same Context.
 */
package com.zebra.barcode.sdk;

import android.content.Context;

import com.zebra.scannercontrol.SDKHandler;

import java.util.ArrayList;

/**
 * The entry an app uses: each call is handed on to the SDK proxy made with the app's Context.
 * The Context must implement IDcsScannerEventsOnReLaunch.
 */
public final class BarcodeScannerSdk {

    /**
     * Kept for init, which builds its handler from the Context rather than from the proxy field.
     */
    private final Context context;
    /**
     * Created once in the constructor, so every instance call on this object goes to the same
     * proxy instance.
     */
    private final LegacySdkProxy proxy;

    public BarcodeScannerSdk(Context context) {
        this.context = context;
        proxy = new LegacySdkProxy(context);
    }

    /**
     * The handler gives the app the delegate for events and the XML commands.
     */
    public SDKHandler init() {
        // A static call given the Context, not a call on the proxy field.
        return LegacySdkProxy.init(context);
    }

    public String getSdkVersion() {
        return proxy.getSdkVersion();
    }

    public ArrayList<BarcodeScannerInfo> getBluetoothScanners() throws BarcodeScannerSdkException {
        return proxy.getBluetoothScanners();
    }

    public ArrayList<BarcodeScannerInfo> getBluetoothLeScanners() throws BarcodeScannerSdkException {
        return proxy.getBluetoothLeScanners();
    }

    public ArrayList<BarcodeScannerInfo> getUsbScanners() throws BarcodeScannerSdkException {
        return proxy.getUsbScanners();
    }

    /**
     * -1 when no listed scanner has that hardware id.
     */
    public int getScannerId(String hardwareId) throws BarcodeScannerSdkException {
        return proxy.getScannerId(hardwareId);
    }

    public void connect(int scannerId) throws BarcodeScannerSdkException {
        proxy.connect(scannerId);
    }

    public void disconnect(int scannerId) throws BarcodeScannerSdkException {
        proxy.disconnect(scannerId);
    }
}
