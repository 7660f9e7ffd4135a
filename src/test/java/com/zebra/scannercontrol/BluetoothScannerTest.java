package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import standin.StandInScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {

    private final StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
    private final RecordedEvents events = new RecordedEvents();
    private SDKHandler sdk;

    @Before
    public void setUp() {
        sdk = new SDKHandler(new TestApp());
        sdk.dcssdkSetDelegate(events);
    }

    @Test
    public void barcodeFromAConnectedScannerReachesTheDelegate() throws Exception {
        int id = Devices.connectBluetooth(sdk, standIn);
        standIn.sendDecode(3, "012345".getBytes(StandardCharsets.US_ASCII));
        RecordedEvents.Event barcode = events.await("barcode");
        assertArrayEquals("012345".getBytes(StandardCharsets.US_ASCII), barcode.data);
        assertEquals(3, barcode.number);
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkTerminateCommunicationSession(id));
    }
}
