package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.zebra.barcode.sdk.BarcodeScannerInfo;
import com.zebra.barcode.sdk.BarcodeScannerSdk;
import com.zebra.barcode.sdk.BarcodeScannerType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInScanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbShadows.class, UsbShadows.Request.class})
public class UsbScannerTest {

    private final StandInScanner standIn = new StandInScanner("STANDIN-USB", "SERIAL9", false);
    private final UsbDevices usb = new UsbDevices(standIn);
    private final RecordedEvents events = new RecordedEvents();
    private BarcodeScannerSdk sdk;

    @Before
    public void setUp() throws Exception {
        sdk = Devices.initSdk(new TestApp(), events);
    }

    @Test
    public void snapiScannerIsListedConnectedAndSendsBarcodes() throws Exception {
        usb.attachSnapi("/dev/bus/usb/001/002", "HW-SNAPI", true);

        List<BarcodeScannerInfo> scanners = sdk.getUsbScanners();
        assertEquals(1, scanners.size());
        assertEquals(BarcodeScannerType.USB, scanners.get(0).getBarcodeScannerType());
        assertEquals("HW-SNAPI", scanners.get(0).getHardwareId());
        assertEquals("STANDI:SERIAL9", scanners.get(0).getName());

        int id = sdk.getScannerId("HW-SNAPI");
        sdk.connect(id);
        UsbShadows.feed(usb.hidIn, UsbDevices.report(0x22, 1, 0, 4, 8, 0, 'A', 'B', 'C', 'D'));
        RecordedEvents.Event barcode = events.await("barcode");
        assertArrayEquals("ABCD".getBytes(), barcode.data);
        assertEquals(8, barcode.number);

        // An attribute get of 32 bytes goes in a management report of 28 and one of the 4 left.
        List<byte[]> reports = new CopyOnWriteArrayList<>();
        UsbShadows.Device snapi = UsbShadows.device;
        UsbShadows.device = (endpoint, report) -> {
            if (report[0] == 0x0D) {
                reports.add(report);
            }
            snapi.onOut(endpoint, report);
        };
        StringBuilder outXml = new StringBuilder();
        sdk.init().dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET,
                "<inArgs><cmdArgs><arg-xml><attrib_list>533,1,2,3,4,5,6,7,8,9,10,11,12,534</attrib_list></arg-xml></cmdArgs></inArgs>", outXml, id);
        assertTrue(outXml.toString(), outXml.toString().contains("STANDIN-USB"));
        assertEquals(4, reports.get(reports.size() - 1)[3]);
        sdk.disconnect(id);
    }

    @Test
    public void imagesVideoAndDocumentDataArriveOverTheBulkEndpoints() throws Exception {
        usb.attachSnapi("/dev/bus/usb/001/005", "HW-BULK", true);
        sdk.getUsbScanners();
        sdk.connect(sdk.getScannerId("HW-BULK"));

        // A 32-byte header (length, little-endian, and the type at byte 8), then the data in
        // pieces of at most 1024 bytes.
        byte[] image = new byte[1500];
        new Random(1).nextBytes(image);
        feed(usb.imageIn, 49, image);
        assertArrayEquals(image, events.await("image").data);
        byte[] small = Arrays.copyOf(image, 300);
        feed(usb.imageIn, 49, small);
        assertArrayEquals(small, events.await("image").data);
        feed(usb.videoIn, 49, small);
        assertArrayEquals(small, events.await("video").data);

        // An ISO 15434 document: an envelope of a format passed over, then a barcode and a signature
        // image after its transmission id, each in a 09 envelope (file type, compression, byte
        // count, data). One with an envelope of an unknown format before it is dropped.
        feed(usb.imageIn, 181, document("[)>\u001e99\u001d\u001e\u0004".getBytes()));
        ByteArrayOutputStream envelopes = new ByteArrayOutputStream();
        envelopes.write("[)>\u001e06\u001dS\u001e09\u001dBarCode\u001d0\u001d4\u001d".getBytes());
        envelopes.write(new byte[]{17, 'D', 'L', '1', 0x1e});
        envelopes.write("09\u001dSig\u001d0\u001d14\u001d]Z3".getBytes());
        envelopes.write(new byte[]{1, 0, 0, 0, 0, 5, 10, 20, 30, 40, 50, 0x1e, 0x04});
        byte[] document = document(envelopes.toByteArray());
        feed(usb.imageIn, 181, document);
        RecordedEvents.Event barcode = events.await("barcode");
        assertEquals("DL1", new String(barcode.data));
        assertEquals(17, barcode.number);
        assertArrayEquals(new byte[]{10, 20, 30, 40, 50}, events.await("image").data);

        sdk.init().dcssdkGetIDCConfig().setSendIDCDataAsBinaryEventEnabledFlag(true);
        feed(usb.imageIn, 181, document);
        assertArrayEquals(document, events.await("binary").data);
    }

    /**
     * A document capture message: its length, message type 0 and the envelopes.
     */
    private static byte[] document(byte[] envelopes) {
        ByteArrayOutputStream document = new ByteArrayOutputStream();
        document.write(new byte[]{0, 0, 0, (byte) (envelopes.length + 1), 0}, 0, 5);
        document.write(envelopes, 0, envelopes.length);
        return document.toByteArray();
    }

    private static void feed(UsbEndpoint endpoint, int type, byte[] data) {
        UsbShadows.feed(endpoint, UsbDevices.report(data.length, data.length >> 8, data.length >> 16, data.length >> 24, 0, 0, 0, 0, type));
        for (int start = 0; start < data.length; start += 1024) {
            UsbShadows.feed(endpoint, Arrays.copyOfRange(data, start, Math.min(data.length, start + 1024)));
        }
    }

    @Test
    public void snapiScannerWithoutPermissionIsListedOnceGranted() throws Exception {
        UsbDevice device = usb.attachSnapi("/dev/bus/usb/001/003", "HW-LATER", false);
        assertTrue(sdk.getUsbScanners().isEmpty());

        // The system answers through the request's PendingIntent, filling in the device and the grant.
        shadowOf(UsbDevices.usbManager()).addOrUpdateUsbDevice(device, true);
        Context app = RuntimeEnvironment.getApplication();
        PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION").setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE).send(app, 0,
                new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("HW-LATER", ((DCSScannerInfo) events.await("appeared").detail).getScannerHWSerialNumber());
        assertEquals(1, sdk.getUsbScanners().size());
    }

    @Test
    public void cdcScannerIsListedConnectedAndSendsBarcodes() throws Exception {
        usb.attachCdc("/dev/bus/usb/001/004", "HW-CDC");
        // Not while its interface can't be claimed.
        UsbShadows.claimRefused = true;
        assertTrue(sdk.getUsbScanners().isEmpty());
        UsbShadows.claimRefused = false;

        List<BarcodeScannerInfo> scanners = sdk.getUsbScanners();
        assertEquals(1, scanners.size());
        assertEquals("Scanner HW-CDC", scanners.get(0).getName());
        assertEquals(BarcodeScannerType.USB, scanners.get(0).getBarcodeScannerType());

        int id = sdk.getScannerId("HW-CDC");
        sdk.connect(id);
        standIn.sendDecode(1, "CDC-1".getBytes());
        RecordedEvents.Event barcode = events.await("barcode");
        assertArrayEquals("CDC-1".getBytes(), barcode.data);
        assertEquals(1, barcode.number);
        // A retransmitted barcode that differs from the one before is kept.
        standIn.send(StandInScanner.frame(0xF3, 1, BluetoothScannerTest.bytes(1, 'C', 'D', 'C', '-', '2')));
        assertArrayEquals("CDC-2".getBytes(), events.await("barcode").data);

        // A session ended and begun again at once has one reader.
        sdk.disconnect(id);
        sdk.connect(id);
        Thread.sleep(300);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(USBCDCScanner.class.getName() + "$"))).count());
        sdk.disconnect(id);
    }
}
