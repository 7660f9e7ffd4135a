package com.zebra.scannercontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.zebra.barcode.sdk.BarcodeScannerInfo;
import com.zebra.barcode.sdk.BarcodeScannerSdk;
import com.zebra.barcode.sdk.BarcodeScannerSdkException;
import com.zebra.barcode.sdk.BarcodeScannerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

import standin.StandInScanner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerSdkTest {

    private final StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
    private final RecordedEvents events = new RecordedEvents();
    private BarcodeScannerSdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = Devices.initSdk(new TestApp(), events);
    }

    @Test
    public void initialisedSdkGivesItsVersion() {
        assertEquals("1.0.0", sdk.getSdkVersion());
    }

    @Test
    public void pairedScannerIsListedFoundByItsSerialConnectedAndDisconnected() throws Exception {
        Devices.pairBluetooth(standIn, Devices.ADDRESS, "Bluetooth scanner");

        List<BarcodeScannerInfo> scanners = sdk.getBluetoothScanners();
        assertEquals(1, scanners.size());
        assertEquals(BarcodeScannerType.BLUETOOTH, scanners.get(0).getBarcodeScannerType());
        assertEquals("Bluetooth scanner", scanners.get(0).getName());
        assertEquals(Devices.ADDRESS, scanners.get(0).getHardwareId());
        // An address that was never listed gives -1.
        assertEquals(-1, sdk.getScannerId("00:00:00:00:00:00"));

        int id = sdk.getScannerId(Devices.ADDRESS);
        sdk.connect(id);
        assertEquals("STANDIN-BT", ((DCSScannerInfo) events.await("established").detail).getScannerModel());
        // A second connect to a scanner already in a session throws instead of opening another
        // one.
        assertEquals("Scanner Already Active", assertThrows(BarcodeScannerSdkException.class, () -> sdk.connect(id)).getMessage());
        standIn.sendDecode(2, "BT-1".getBytes());
        assertEquals("BT-1", new String(events.await("barcode").data));
        sdk.disconnect(id);
        assertEquals(id, events.await("terminated").number);
        // Disconnecting a scanner that has no session throws as well.
        assertEquals("Scanner Not Active", assertThrows(BarcodeScannerSdkException.class, () -> sdk.disconnect(id)).getMessage());
        // Each listing shows the scanners of its own transport.
        assertTrue(sdk.getUsbScanners().isEmpty());
    }

    @Test
    public void failedConnectionsReachTheCallerWithTheirMessage() throws Exception {
        // No scanner has been listed, so id 42 is unknown.
        assertEquals("Scanner Not Available", assertThrows(BarcodeScannerSdkException.class, () -> sdk.connect(42)).getMessage());

        BluetoothDevice device = Devices.pairBluetooth(standIn, Devices.ADDRESS, "Bluetooth scanner");
        // A closed socket refuses to connect.
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        // Listed first, as in the test above, so the address has an id.
        sdk.getBluetoothScanners();
        int id = sdk.getScannerId(Devices.ADDRESS);
        assertEquals("Failure", assertThrows(BarcodeScannerSdkException.class, () -> sdk.connect(id)).getMessage());
        // The failed connect leaves the scanner listed under the same id.
        assertEquals(id, sdk.getScannerId(Devices.ADDRESS));
    }
}
