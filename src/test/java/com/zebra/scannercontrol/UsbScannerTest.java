package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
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

import java.util.Arrays;
import java.util.List;
import java.util.Random;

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
        UsbShadows.feed(usb.imageIn, header(image.length, 49));
        UsbShadows.feed(usb.imageIn, Arrays.copyOf(image, 1024));
        UsbShadows.feed(usb.imageIn, Arrays.copyOfRange(image, 1024, image.length));
        assertArrayEquals(image, events.await("image").data);

        byte[] frame = Arrays.copyOf(image, 300);
        UsbShadows.feed(usb.videoIn, header(frame.length, 49));
        UsbShadows.feed(usb.videoIn, frame);
        assertArrayEquals(frame, events.await("video").data);

        sdk.init().dcssdkGetIDCConfig().setSendIDCDataAsBinaryEventEnabledFlag(true);
        UsbShadows.feed(usb.imageIn, header(image.length, 181));
        UsbShadows.feed(usb.imageIn, Arrays.copyOf(image, 1024));
        UsbShadows.feed(usb.imageIn, Arrays.copyOfRange(image, 1024, image.length));
        assertArrayEquals(image, events.await("binary").data);
    }

    private static byte[] header(int length, int type) {
        return UsbDevices.report(length, length >> 8, length >> 16, length >> 24, 0, 0, 0, 0, type);
    }

    @Test
    public void snapiScannerWithoutPermissionIsListedOnceGranted() throws Exception {
        UsbDevice device = usb.attachSnapi("/dev/bus/usb/001/003", "HW-LATER", false);
        assertTrue(sdk.getUsbScanners().isEmpty());

        shadowOf(UsbDevices.usbManager()).addOrUpdateUsbDevice(device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("HW-LATER", ((DCSScannerInfo) events.await("appeared").detail).getScannerHWSerialNumber());
        assertEquals(1, sdk.getUsbScanners().size());
    }

    @Test
    public void cdcScannerIsListedConnectedAndSendsBarcodes() throws Exception {
        usb.attachCdc("/dev/bus/usb/001/004", "HW-CDC");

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
        sdk.disconnect(id);
    }
}
