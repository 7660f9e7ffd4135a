package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;

import standin.StandInScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothScannerTest {

    private static final int MULTI_PACKET = 0x73;
    private static final int DECODE_DATA = 0xF3;

    private final RecordedEvents events = new RecordedEvents();
    /**
     * Used directly rather than through BarcodeScannerSdk, so commands take scanner ids and return
     * DCSSDK_RESULT values.
     */
    private SDKHandler sdk;

    @Before
    public void setUp() {
        sdk = new SDKHandler(new TestApp());
        sdk.dcssdkSetDelegate(events);
    }

    @Test
    public void multiPacketBarcodeIsJoined() throws Exception {
        StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
        Devices.connectBluetooth(sdk, standIn);

        standIn.send(StandInScanner.frame(MULTI_PACKET, 0, bytes(0, DECODE_DATA, 0, 0, 0, 7, 11, 'A', 'B', 'C', 'D')));
        standIn.send(StandInScanner.frame(MULTI_PACKET, 0, bytes(1, 'E', 'F', 'G')));
        // Barcode type 11 comes from the first frame; the second frame only adds data.
        assertBarcode("ABCDEFG", 11);
    }

    @Test
    public void ssiPlusBarcodesKeepTheirAsciiRecordsInDecodeMode() throws Exception {
        StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", true);
        int id = Devices.connectBluetooth(sdk, standIn);

        // A header (format, length) then ADF records: ASCII "HELLO" and a keystroke record.
        byte[] decode = StandInScanner.frame(DECODE_DATA, 0, bytes(5, 0, 0, 12, 1, 0, 5, 'H', 'E', 'L', 'L', 'O', 2, 0, 1, 13));
        standIn.send(decode);
        assertBarcode("HELLO", 5);

        standIn.send(StandInScanner.frame(MULTI_PACKET, 0, bytes(0, DECODE_DATA, 0, 0, 0, 10, 9, 0, 0, 7, 1, 0, 4, 'W')));
        standIn.send(StandInScanner.frame(MULTI_PACKET, 0, bytes(1, 'X', 'Y', 'Z')));
        // The record's bytes are split across both frames and still come out as one barcode.
        assertBarcode("WXYZ", 9);

        // Out of decode mode every record is kept.
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(
                DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_IMAGE_MODE, "<inArgs/>", null, id));
        standIn.send(decode);
        assertBarcode("HELLO\r", 5);
    }

    @Test
    public void imageArrivesInMultiPacketFrames() throws Exception {
        StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
        Devices.connectBluetooth(sdk, standIn);

        // Total 10 preamble bytes (the image type at the ninth) and 6 image bytes. An image cut
        // short by a missed packet leaves nothing in the next one.
        standIn.send(StandInScanner.frame(MULTI_PACKET, 0, bytes(0, 0xB1, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, '1', 0, 9, 9, 9)));
        standIn.send(StandInScanner.frame(MULTI_PACKET, 0, bytes(2, 9, 9, 9)));
        standIn.send(StandInScanner.frame(MULTI_PACKET, 0, bytes(0, 0xB1, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, '1', 0, 1, 2, 3)));
        standIn.send(StandInScanner.frame(MULTI_PACKET, 0, bytes(1, 4, 5, 6)));
        // Only the second image arrives, with its six bytes joined from both frames; the first
        // leaves neither an event nor bytes behind.
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6), events.await("image").data);
    }

    @Test
    public void retransmittedBarcodeIsDroppedOnlyWhenItRepeatsTheOneBefore() throws Exception {
        StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
        Devices.connectBluetooth(sdk, standIn);

        for (String barcode : new String[]{"0X", "1Y", "1Y", "0Z"}) {
            standIn.send(StandInScanner.frame(DECODE_DATA, barcode.charAt(0) - '0', bytes(3, barcode.charAt(1))));
        }
        assertBarcode("X", 3);
        assertBarcode("Y", 3);
        assertBarcode("Z", 3);
    }

    @Test
    public void twoPairedScannersEachAnswerTheirOwnCommands() throws Exception {
        int first = Devices.connectBluetooth(sdk, new StandInScanner("FIRST-MODEL", "S1", false));
        // A second scanner on a socket of its own.
        ShadowBluetoothDevice.reset();
        Devices.pairBluetooth(new StandInScanner("SECOND-MODEL", "S2", false), "00:11:22:33:44:66", "Second scanner");
        // Switching the mode lists the newly paired scanner so that idOf can find it.
        sdk.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);
        assertEquals(DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS, sdk.dcssdkEstablishCommunicationSession(Devices.idOf(sdk, "00:11:22:33:44:66")));

        StringBuilder outXml = new StringBuilder();
        sdk.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET,
                "<inArgs><cmdArgs><arg-xml><attrib_list>533</attrib_list></arg-xml></cmdArgs></inArgs>", outXml, first);
        // The answer names the first scanner's model, so its command went out on the first socket,
        // not the one opened last.
        assertTrue(outXml.toString(), outXml.toString().contains("FIRST-MODEL"));
    }

    private void assertBarcode(String data, int type) throws InterruptedException {
        // Awaits the next barcode event; its number carries the barcode type.
        RecordedEvents.Event barcode = events.await("barcode");
        assertEquals(data, new String(barcode.data));
        assertEquals(type, barcode.number);
    }

    static byte[] bytes(int... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int value : values) {
            // ByteArrayOutputStream.write keeps the low 8 bits, so values such as 0xF3 and chars
            // fit in one byte each.
            out.write(value);
        }
        return out.toByteArray();
    }
}
