/*
 * A ContextWrapper around the Robolectric application that the SDK uses as its Context and that
 * receives its relaunch callbacks. It records each device reported as the last connected one,
 * answers with connectToLastConnected, and counts disconnects for tests to check.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothDevice;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's Context in the tests, taking the LE manager's relaunch calls.
 */
public class TestApp extends ContextWrapper implements IDcsScannerEventsOnReLaunch {

    /**
     * Thread-safe collections, since the callbacks can run off the test thread while the test
     * reads them.
     */
    public final List<BluetoothDevice> lastConnectedSeen = new CopyOnWriteArrayList<>();
    public final AtomicInteger disconnects = new AtomicInteger();
    /** The app's answer when the last connected scanner is seen again. */
    public volatile boolean connectToLastConnected;

    public TestApp() {
        super(RuntimeEnvironment.getApplication());
    }

    @Override
    public boolean onLastConnectedScannerDetect(BluetoothDevice device) {
        lastConnectedSeen.add(device);
        // The flag defaults to false, so unless a test sets it, every relaunch is declined.
        return connectToLastConnected;
    }

    @Override
    public void onConnectingToLastConnectedScanner(BluetoothDevice device) {
    }

    @Override
    public void onScannerDisconnect() {
        disconnects.incrementAndGet();
    }
}
