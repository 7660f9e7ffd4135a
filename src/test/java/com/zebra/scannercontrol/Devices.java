/*
 * Test helpers that build a fresh SDK, grant the runtime permissions, and pair a Bluetooth device
 * whose RFCOMM socket is wired to a StandInScanner. pairBluetooth pipes the host's socket writes
 * into the StandInScanner and its replies back into the socket's input feeder, so the SDK talks to
 * it as to real hardware. connectBluetooth pairs first, then switches the SDK to Bluetooth mode,
 * looks up the scanner id by hardware serial and opens a session. The static state touched here
 * (the proxy's handler, the adapter's bonded set) is shared by every test in the process.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zebra.barcode.sdk.BarcodeScannerSdk;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import standin.StandInScanner;

/**
 * Puts stand-in scanners where the SDK looks for them.
 */
public class Devices {

    public static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The app's entry to the SDK, initialised afresh (the proxy keeps its handler in a static
     * field), with events going to events.
     */
    public static BarcodeScannerSdk initSdk(TestApp app, RecordedEvents events) throws ClassNotFoundException {
        // Clearing the static field makes the new BarcodeScannerSdk build its own handler rather
        // than pick up the one left by an earlier test.
        ReflectionHelpers.setStaticField(Class.forName("com.zebra.barcode.sdk.LegacySdkProxy"), "sdkHandler", null);
        BarcodeScannerSdk sdk = new BarcodeScannerSdk(app);
        sdk.init().dcssdkSetDelegate(events);
        return sdk;
    }

    public static void grantPermissions() {
        // Granted on the Robolectric application's shadow, so permission checks made through any
        // context of that application succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * A paired Bluetooth device that standIn plays over its RFCOMM socket.
     */
    public static BluetoothDevice pairBluetooth(StandInScanner standIn, String address, String name) throws IOException {
        grantPermissions();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The bonded set is replaced, not added to, so after each call only this device is paired.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        // Every device here hands out the same socket. Its output is flushed on each write, so the
        // stand-in reads it at once and not at the pipe's next one-second poll.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The host's writes land in this pipe, and the StandInScanner reads them from here.
        PipedInputStream fromHost = new PipedInputStream();
        shadowOf(socket).setOutputStream(new PipedOutputStream(fromHost) {
            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                super.write(data, offset, length);
                flush();
            }
        });
        // The StandInScanner reads host bytes from fromHost and writes its replies into the
        // socket's input feeder, which the SDK's socket reads then return.
        standIn.serve(fromHost, shadowOf(socket).getInputStreamFeeder());
        return device;
    }

    /**
     * A session with a paired stand-in, through the SDK's Bluetooth mode; its scanner id.
     */
    public static int connectBluetooth(SDKHandler sdk, StandInScanner standIn) throws IOException {
        pairBluetooth(standIn, ADDRESS, "Bluetooth scanner");
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
        int id = idOf(sdk, ADDRESS);
        // A failed session fails the test here, so callers only ever get the id of a connected
        // scanner.
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(id));
        return id;
    }

    /**
     * Both lists are appended into the same array, active scanners first, and the first entry
     * whose hardware serial equals hardwareId gives the id; -1 if neither list has it.
     */
    public static int idOf(SDKHandler sdk, String hardwareId) {
        ArrayList<DCSScannerInfo> scanners = new ArrayList<>();
        sdk.dcssdkGetActiveScannersList(scanners);
        sdk.dcssdkGetAvailableScannersList(scanners);
        for (DCSScannerInfo scanner : scanners) {
            if (hardwareId.equals(scanner.getScannerHWSerialNumber())) {
                return scanner.getScannerID();
            }
        }
        return -1;
    }
}
