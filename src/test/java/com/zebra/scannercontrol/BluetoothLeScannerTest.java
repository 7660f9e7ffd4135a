/*
 * Exercises the Bluetooth LE path under Robolectric by handing a fixed advertisement straight to
 * the running LE scan callback. The tests cover listing, connecting, disconnecting and a dropped
 * link, and the report to the app when the last connected scanner advertises again. They also feed
 * frames directly to a BluetoothLEScanner to check that barcodes are joined and that repeats are
 * dropped. TestApp records what the app side is told: disconnects, last-connected sightings, and
 * whether it accepts the connection.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.zebra.barcode.sdk.BarcodeScannerInfo;
import com.zebra.barcode.sdk.BarcodeScannerSdk;
import com.zebra.barcode.sdk.BarcodeScannerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import standin.StandInScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeScannerTest {

    private static final String ADDRESS = "11:22:33:44:55:66";

    /**
     * Flags, a 2-byte AD structure of type 0x19 at byte 3, then a manufacturer-specific structure
     * (type 0xFF) whose bytes 9-10 and 11-17 are placed as the LE manager's record checks read
     * them: the address last byte first, and byte 17 not marking auto connect.
     */
    private static final byte[] ADVERTISEMENT = {
            0x02, 0x01, 0x06,
            0x03, 0x19, (byte) 0xC8, 0x03,
            0x0A, (byte) 0xFF, (byte) 0xF1, 0x01, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x00};

    private final TestApp app = new TestApp();
    private final RecordedEvents events = new RecordedEvents();
    private BarcodeScannerSdk sdk;
    private BluetoothDevice device;

    @Before
    public void setUp() throws Exception {
        Devices.grantPermissions();
        sdk = Devices.initSdk(app, events);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("LE scanner");
    }

    /**
     * The advertisement, given to the callback of the LE scan that is running.
     */
    private void advertise() {
        // Takes the first registered scan callback, so a scan must already be running; with none,
        // next() throws NoSuchElementException.
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
        // Signal strength -50 and timestamp 0; the scan record is parsed from the advertisement
        // bytes.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, ScanRecord.parseFromBytes(ADVERTISEMENT), -50, 0));
    }

    @Test
    public void advertisingScannerIsListedConnectedAndDisconnected() throws Exception {
        // A paired and connected classic device is neither listed as an LE scanner nor unpaired.
        BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Devices.ADDRESS);
        shadowOf(paired).setCreatedBond(true);
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(paired).setConnected(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        // This listing starts the LE scan that advertise() needs.
        assertTrue(sdk.getBluetoothLeScanners().isEmpty());
        assertEquals(BluetoothDevice.BOND_BONDED, paired.getBondState());
        advertise();

        List<BarcodeScannerInfo> scanners = sdk.getBluetoothLeScanners();
        assertEquals(1, scanners.size());
        assertEquals(BarcodeScannerType.BLUETOOTH_LE, scanners.get(0).getBarcodeScannerType());
        assertEquals(ADDRESS, scanners.get(0).getHardwareId());
        assertEquals("LE scanner", scanners.get(0).getName());

        int id = sdk.getScannerId(ADDRESS);
        sdk.connect(id);
        // Connecting opens exactly one GATT to the device.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());

        // The shadow GATT never connected, so its disconnect calls back nothing; the session ends
        // and the scanner stays listed.
        sdk.disconnect(id);
        assertEquals(id, events.await("terminated").number);
        // Ending the session writes "0" under this key, unlike the address that the next test
        // stores to have the scanner reported as last connected.
        assertEquals("0", app.getSharedPreferences(BluetoothLEManager.PREFERENCES_FILE, 0)
                .getString(BluetoothLEManager.HW_SERIAL_NUMBER, null));
        assertEquals(id, sdk.getScannerId(ADDRESS));

        // The link of a connected scanner drops: the app is told, and the scanner is gone.
        sdk.connect(id);
        // Index 1 is the GATT of the second connect; the first one stays in the shadow's list.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        // The app hears of the disconnect at once, during the callback.
        assertEquals(1, app.disconnects.get());
        shadowOf(Looper.getMainLooper()).idle();
        // The terminated and disappeared events come only after the main looper has run what was
        // posted to it.
        assertEquals(id, events.await("terminated").number);
        assertEquals(id, events.await("disappeared").number);
        assertTrue(shadowOf(gatt).isClosed());
        // Once the scanner has disappeared, its address has no id.
        assertEquals(-1, sdk.getScannerId(ADDRESS));
    }

    @Test
    public void lastConnectedScannerSeenAgainIsReportedToTheApp() throws Exception {
        // commit() writes synchronously, so the address is stored before the LE mode starts
        // scanning.
        app.getSharedPreferences(BluetoothLEManager.PREFERENCES_FILE, 0).edit()
                .putString(BluetoothLEManager.HW_SERIAL_NUMBER, ADDRESS).commit();
        sdk.init().dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);
        advertise();

        // The app is told that the stored device was seen.
        assertEquals(Collections.singletonList(device), app.lastConnectedSeen);
        // The app declined the connection.
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());

        // Once the app takes it, one connection is opened however often the scanner advertises.
        app.connectToLastConnected = true;
        advertise();
        advertise();
        // Two more sightings after the app accepts still lead to only one GATT.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void barcodesReachTheAppOnceEach() throws Exception {
        // Takes the scanner straight from the appearance callback, with no listing or connect, so
        // frames can be fed to it directly.
        BluetoothLEScanner scanner = sdk.init().bluetoothLEDeviceAppeared(device);
        // The same two multi-packet frames as the classic Bluetooth test, joined into one barcode.
        receive(scanner, StandInScanner.frame(0x73, 0, BluetoothScannerTest.bytes(0, 0xF3, 0, 0, 0, 7, 11, 'A', 'B', 'C', 'D')));
        receive(scanner, StandInScanner.frame(0x73, 0, BluetoothScannerTest.bytes(1, 'E', 'F', 'G')));
        assertEquals("ABCDEFG", new String(events.await("barcode").data));

        // A retransmitted barcode is dropped only when it repeats the one before.
        for (String barcode : new String[]{"0X", "1Y", "1Y", "0Z"}) {
            // The digit becomes frame's second argument. The second 1Y repeats the frame before it
            // and is dropped; Z, after the value goes back to 0, passes, so three barcodes arrive.
            receive(scanner, StandInScanner.frame(0xF3, barcode.charAt(0) - '0', BluetoothScannerTest.bytes(3, barcode.charAt(1))));
        }
        assertEquals("X", new String(events.await("barcode").data));
        assertEquals("Y", new String(events.await("barcode").data));
        assertEquals("Z", new String(events.await("barcode").data));
    }

    /**
     * A frame as the LE link hands it on, after two bytes of its own.
     */
    private static void receive(BluetoothLEScanner scanner, byte[] frame) {
        // The two leading bytes stay 0, and the length handed on counts them.
        byte[] buffer = new byte[frame.length + 2];
        System.arraycopy(frame, 0, buffer, 2, frame.length);
        scanner.readDataFromScanner(buffer, buffer.length);
    }
}
