/*
 * Stands in for Android's USB connection and request classes under Robolectric, so that the
 * library's USB reading and writing run against a test's device. A request's queue adds it, under
 * the shared LOCK, to the list of the connection it was initialized with. The test's feed puts
 * bytes on a per-endpoint queue and wakes every waiter, and requestWait then fills the first
 * listed request whose endpoint has bytes. Control and bulk writes go straight to the static
 * device, and the fed data, device and claimRefused are shared by every connection.
 */
package com.zebra.scannercontrol;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * USB connections as a device gives them: a queued request completes when data comes for its
 * endpoint (requestWait hands back whichever did), and what the library writes (control and bulk
 * OUT transfers) goes to the test's device.
 */
@Implements(UsbDeviceConnection.class)
public class UsbShadows extends ShadowUsbDeviceConnection {

    /** Takes each OUT transfer: its endpoint (null for a control transfer) and its bytes. */
    public interface Device {
        void onOut(UsbEndpoint endpoint, byte[] data);
    }

    private static final Object LOCK = new Object();
    /**
     * One FIFO of chunks per endpoint, so data fed before any request is queued waits here in
     * order.
     */
    private static final Map<UsbEndpoint, BlockingQueue<byte[]>> incoming = new ConcurrentHashMap<>();
    /**
     * Must be set before the library writes anything, as both transfer methods call it without a
     * null check.
     */
    static volatile Device device;
    /** Whether interface claims are refused, as when another driver holds the device. */
    static volatile boolean claimRefused;

    @RealObject
    private UsbDeviceConnection realConnection;
    /**
     * Guarded by LOCK; kept in queue order, so when two requests both have data the earlier one is
     * completed first.
     */
    private final List<Request> queued = new ArrayList<>();
    private boolean closed;

    /**
     * Data from the device on an IN endpoint, for the next request queued there.
     */
    public static void feed(UsbEndpoint endpoint, byte[] data) {
        synchronized (LOCK) {
            incoming.computeIfAbsent(endpoint, e -> new LinkedBlockingQueue<>()).add(data);
            LOCK.notifyAll();
        }
    }

    @Implementation
    protected String getSerial() {
        // Reads the hidden mDevice field of the real connection, the device it was opened for.
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        return usbDevice.getSerialNumber();
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // When claims are refused, the superclass is never asked.
        return !claimRefused && super.claimInterface(usbInterface, force);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // Only the first length bytes are passed on, and the full length is always reported as
        // written; the other arguments are ignored.
        device.onOut(null, Arrays.copyOf(buffer, length));
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        device.onOut(endpoint, Arrays.copyOf(buffer, length));
        return length;
    }

    /** A closed connection's waits end with no request. */
    @Implementation
    protected void close() {
        synchronized (LOCK) {
            closed = true;
            LOCK.notifyAll();
        }
    }

    @Implementation
    protected UsbRequest requestWait() {
        synchronized (LOCK) {
            while (!closed) {
                for (Request request : queued) {
                    BlockingQueue<byte[]> data = incoming.get(request.realRequest.getEndpoint());
                    // poll takes one chunk, so each feed completes at most one request.
                    byte[] chunk = data == null ? null : data.poll();
                    if (chunk != null) {
                        queued.remove(request);
                        // A chunk longer than the space left is cut short, e.g. 20 bytes into 16
                        // remaining puts 16 and drops 4; the request leaves the list and must be
                        // queued again for more.
                        request.buffer.put(chunk, 0, Math.min(chunk.length, request.buffer.remaining()));
                        return request.realRequest;
                    }
                }
                try {
                    // wait releases LOCK so that feed, queue and close can run; feed and close
                    // wake it with notifyAll.
                    LOCK.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with no request, as closing does.
                    return null;
                }
            }
            return null;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {

        @RealObject
        private UsbRequest realRequest;
        private UsbDeviceConnection connection;
        private ByteBuffer buffer;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            // Sets the hidden field so that getEndpoint on the real request gives the endpoint
            // requestWait looks up.
            ReflectionHelpers.setField(realRequest, "mEndpoint", endpoint);
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            this.buffer = buffer;
            // Needs initialize first, since it supplies the connection whose list this request
            // joins.
            UsbShadows shadow = Shadow.extract(connection);
            synchronized (LOCK) {
                shadow.queued.add(this);
            }
            return true;
        }

        /**
         * Closing a request does nothing here; if it is still queued, it stays in its connection's
         * list.
         */
        @Implementation
        protected void close() {
        }
    }
}
