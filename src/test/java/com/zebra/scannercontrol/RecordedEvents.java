/*
 * A scanner-event delegate that stores every callback as an Event in a blocking queue, for tests
 * to wait on by kind. Each callback maps its arguments onto the same four fields: kind names the
 * callback, data holds any bytes, number holds the scanner id or, for barcodes, the barcode type
 * and, for firmware, the current record, and detail holds the scanner info, the barcode's scanner
 * id or the firmware event. await consumes the queue in order, so events read past are gone for
 * later calls.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The delegate of the tests: it keeps every event, for the test to wait for by kind.
 */
public class RecordedEvents implements IDcsScannerEvents {

    public static final class Event {
        public final String kind;
        public final byte[] data;
        public final int number;
        public final Object detail;

        Event(String kind, byte[] data, int number, Object detail) {
            this.kind = kind;
            this.data = data;
            this.number = number;
            this.detail = detail;
        }
    }

    /**
     * Unbounded and thread-safe, so callbacks on the SDK's threads can add while the test thread
     * polls.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    /**
     * The next event of that kind, the others before it dropped.
     */
    public Event await(String kind) throws InterruptedException {
        // One deadline covers the whole search, not each poll: if unrelated events keep arriving
        // for 10 s, only 5 s are left for the wanted kind.
        long end = System.currentTimeMillis() + 15000;
        Event event;
        // Once the deadline has passed the remaining wait is zero or negative, so poll returns
        // null at once and the loop ends.
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.kind.equals(kind)) {
                return event;
            }
        }
        fail("no " + kind + " event");
        // Never reached, since fail throws; it satisfies the compiler.
        return null;
    }

    private void add(String kind, byte[] data, int number, Object detail) {
        events.add(new Event(kind, data, number, detail));
    }

    @Override
    public void onScannerAppeared(DCSScannerInfo scanner) {
        add("appeared", null, scanner.getScannerID(), scanner);
    }

    @Override
    public void onScannerDisappeared(int scannerId) {
        add("disappeared", null, scannerId, null);
    }

    @Override
    public void onSessionEstablished(DCSScannerInfo scanner) {
        add("established", null, scanner.getScannerID(), scanner);
    }

    @Override
    public void onSessionTerminated(int scannerId) {
        add("terminated", null, scannerId, null);
    }

    @Override
    public void onBarcode(byte[] barcodeData, int barcodeType, int scannerId) {
        add("barcode", barcodeData, barcodeType, scannerId);
    }

    @Override
    public void onImage(byte[] imageData, int scannerId) {
        add("image", imageData, scannerId, null);
    }

    @Override
    public void onVideo(byte[] videoFrame, int scannerId) {
        add("video", videoFrame, scannerId, null);
    }

    @Override
    public void onBinaryData(byte[] binaryData, int scannerId) {
        add("binary", binaryData, scannerId, null);
    }

    @Override
    public void onRsmEvent(byte[] rsmData, int scannerId) {
        add("rsm", rsmData, scannerId, null);
    }

    @Override
    public void onFirmwareUpdate(FirmwareUpdateEvent event) {
        add("firmware", null, event.getCurrentRecord(), event);
    }
}
