/*
 * Builds USB scanner descriptors for the two product kinds, registers them with Robolectric's
 * UsbManager, and installs in UsbShadows.device the handler for the host's outgoing transfers.
 * Replies go back through UsbShadows.feed onto an IN endpoint, where the SDK's reads pick them up.
 * UsbShadows.device is a single static slot, so only the most recently attached device answers the
 * host. For SNAPI the handler answers HID reports itself and passes management payloads to the
 * StandInScanner; for CDC all host bytes are piped to the StandInScanner and its output becomes
 * transfers on cdcIn.
 */
package com.zebra.scannercontrol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

import standin.StandInScanner;

/**
 * Stand-in scanners attached over USB: a SNAPI scanner speaking HID reports and a CDC one speaking
 * SSI over its bulk endpoints.
 */
public class UsbDevices {

    /**
     * Vendor and product ids given to every device built here; the product picks SNAPI or CDC.
     */
    static final int VENDOR = 0x05e0;
    static final int SNAPI = 0x1900;
    static final int CDC = 0x1701;

    // SNAPI: HID reports in, bulk image and video data in; CDC: SSI frames both ways.
    final UsbEndpoint hidIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 32, 1);
    /**
     * Per USB, addresses with bit 0x80 set are IN endpoints; bulkOut at 0x04 is the only OUT one
     * on the SNAPI device.
     */
    final UsbEndpoint imageIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    final UsbEndpoint videoIn = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    final UsbEndpoint bulkOut = new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    final UsbEndpoint cdcIn = new UsbEndpoint(0x85, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);

    private final StandInScanner standIn;
    /**
     * Collects the payload of a management message across several reports until its last report
     * arrives; it is reset after each answer.
     */
    private final ByteArrayOutputStream managementPayload = new ByteArrayOutputStream();
    /**
     * Set by attachCdc; the CDC handler writes the host's bytes into it.
     */
    private PipedOutputStream toStandIn;

    UsbDevices(StandInScanner standIn) {
        this.standIn = standIn;
    }

    static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * A SNAPI scanner: a HID interface and a vendor interface with the image, video and OUT bulk
     * endpoints, the stand-in answering its management reports.
     */
    UsbDevice attachSnapi(String name, String serial, boolean permitted) {
        // Replaces any handler installed earlier, so a device attached before this one no longer
        // answers.
        UsbShadows.device = this::onSnapiReport;
        UsbDevice device = device(name, SNAPI, serial,
                usbInterface(0, UsbConstants.USB_CLASS_HID, hidIn),
                usbInterface(1, UsbConstants.USB_CLASS_VENDOR_SPEC, imageIn, videoIn, bulkOut));
        // With permitted false the device is registered without permission, which the permission
        // test relies on.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /**
     * A CDC scanner: a communication interface and a data interface whose bulk endpoints carry the
     * stand-in's SSI frames.
     */
    UsbDevice attachCdc(String name, String serial) throws IOException {
        PipedInputStream fromHost = new PipedInputStream();
        toStandIn = new PipedOutputStream(fromHost);
        // Each write by the StandInScanner becomes exactly one transfer on cdcIn, carrying a copy
        // of just the written range.
        standIn.serve(fromHost, new OutputStream() {
            @Override
            public void write(int b) {
                // A single byte goes through the array write, so it becomes a transfer of its own.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                UsbShadows.feed(cdcIn, Arrays.copyOfRange(b, off, off + len));
            }
        });
        // Every OUT transfer, whatever its endpoint, goes to the StandInScanner; the flush lets
        // the reading end see the bytes at once rather than at the pipe's next poll.
        UsbShadows.device = (endpoint, data) -> {
            try {
                toStandIn.write(data);
                toStandIn.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        // The communication interface gets its own interrupt endpoint object; cdcIn and an OUT
        // bulk endpoint make up the data interface. A CDC device is always permitted.
        UsbDevice device = device(name, CDC, serial,
                usbInterface(0, UsbConstants.USB_CLASS_COMM, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1)),
                usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, cdcIn, new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)));
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
        // Alternate setting, subclass and protocol are 0 and the interface has no name.
        UsbInterface usbInterface = new UsbInterface(id, 0, null, usbClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static UsbDevice device(String name, int product, String serial, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        // The product string is "Scanner " followed by the serial, which is the name the CDC test
        // expects; the serial reader returns the same serial for any package asking.
        return new UsbDevice.Builder(name, VENDOR, product, 0, 0, 0, "Maker", "Scanner " + serial, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /**
     * A SNAPI report from the host: each gets a status report; a management payload, once its
     * last report is in, gets the stand-in's answer in management reports a little later.
     */
    private void onSnapiReport(UsbEndpoint endpoint, byte[] report) {
        // Only transfers with no endpoint are answered, and of those any starting with 0x01 is
        // ignored; everything else gets no reply.
        if (endpoint != null || report[0] == 0x01) {
            return;
        }
        // The status report echoes the incoming report's first byte as its second byte.
        UsbShadows.feed(hidIn, report(0x21, report[0], 0x01));
        if (report[0] == 0x0D) {
            // Byte 3 gives the payload length, read unsigned, and the payload starts at byte 4, so
            // a 32-byte report holds at most 28. A 32-byte get goes as 28 bytes with bit 0x80 of
            // byte 1 set, then 4 bytes with it clear.
            managementPayload.write(report, 4, report[3] & 0xFF);
            if ((report[1] & 0x80) == 0) {
                // The buffer is reset before the reply thread starts, so the next message begins
                // empty.
                byte[] answer = standIn.rsm(managementPayload.toByteArray());
                managementPayload.reset();
                // The answer comes on another thread after 50 ms, so it follows the status report
                // instead of being fed inside the host's write.
                new Thread(() -> {
                    sleep(50);
                    // Up to 29 answer bytes go into each reply, after a three-byte header of 0x27,
                    // a flag and the length: a 70-byte answer gives 29, 29 and 12, flagged 0x10,
                    // 0x10 and 0x00, so 0x00 marks the last.
                    for (int start = 0; start < answer.length; start += 29) {
                        int length = Math.min(29, answer.length - start);
                        byte[] reply = report(0x27, start + length < answer.length ? 0x10 : 0x00, length);
                        System.arraycopy(answer, start, reply, 3, length);
                        UsbShadows.feed(hidIn, reply);
                    }
                }).start();
            }
        }
    }

    /**
     * A 32-byte input report starting with the given bytes.
     */
    static byte[] report(int... start) {
        // The bytes after those given stay zero, and each value keeps only its low byte, so 1500
        // is stored as 0xDC.
        byte[] report = new byte[32];
        for (int i = 0; i < start.length; i++) {
            report[i] = (byte) start[i];
        }
        return report;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so a caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
