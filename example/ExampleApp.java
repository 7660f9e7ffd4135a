/*
 * Runs the library end to end inside Robolectric as one JUnit test. An AppContext and a printing
 * Delegate are handed to BarcodeScannerSdk and its SDKHandler. A StandInScanner is then wired to
 * the shadow RFCOMM socket of a bonded BluetoothDevice. The test lists the scanners of each
 * transport, connects to one, reads two attributes with an XML command, waits for a decode and
 * disconnects. All steps share the sdk, handler and delegate objects created at the start of
 * run(). The CountDownLatch in Delegate lets run() wait for a barcode that arrives on another
 * thread.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContextWrapper;

import com.zebra.barcode.sdk.BarcodeScannerInfo;
import com.zebra.barcode.sdk.BarcodeScannerSdk;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.FirmwareUpdateEvent;
import com.zebra.scannercontrol.IDcsScannerEvents;
import com.zebra.scannercontrol.IDcsScannerEventsOnReLaunch;
import com.zebra.scannercontrol.SDKHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInScanner;

/**
 * The library's example: an app initialises the SDK, lists the scanners of each transport,
 * connects to a paired Bluetooth scanner (the stand-in, over Robolectric's Bluetooth shadows),
 * reads its model and serial number, prints a barcode it sends and disconnects. Robolectric hosts
 * it as a JUnit class: mvn -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * Used twice: as the address the adapter makes the remote device for, and as the hardware id
     * getScannerId looks up, so both uses must stay the same string.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** The app's Context, which the SDK tells when a Bluetooth LE scanner comes back or goes. */
    static class AppContext extends ContextWrapper implements IDcsScannerEventsOnReLaunch {
        /**
         * Wraps the Robolectric application, so the permissions granted on it in run() are the
         * ones this Context reports.
         */
        AppContext() {
            super(RuntimeEnvironment.getApplication());
        }

        /**
         * Returning false declines the offer to reconnect to a previously connected Bluetooth LE
         * scanner; the example connects over classic Bluetooth instead.
         */
        @Override
        public boolean onLastConnectedScannerDetect(BluetoothDevice device) {
            return false;
        }

        @Override
        public void onConnectingToLastConnectedScanner(BluetoothDevice device) {
        }

        @Override
        public void onScannerDisconnect() {
        }
    }

    /** The app's delegate: it prints the events it gets. */
    static class Delegate implements IDcsScannerEvents {
        /**
         * A count of one: the first onBarcode releases run(), which waits on it, and any later
         * barcodes only print.
         */
        final CountDownLatch barcode = new CountDownLatch(1);

        @Override
        public void onScannerAppeared(DCSScannerInfo scanner) {
            System.out.println("  event: scanner appeared, id " + scanner.getScannerID() + ", " + scanner.getScannerName());
        }

        @Override
        public void onScannerDisappeared(int scannerId) {
            System.out.println("  event: scanner disappeared, id " + scannerId);
        }

        @Override
        public void onSessionEstablished(DCSScannerInfo scanner) {
            System.out.println("  event: session established, id " + scanner.getScannerID());
        }

        @Override
        public void onSessionTerminated(int scannerId) {
            System.out.println("  event: session terminated, id " + scannerId);
        }

        @Override
        public void onBarcode(byte[] barcodeData, int barcodeType, int scannerId) {
            // Decoded as US-ASCII for printing only, so bytes above 127 show as replacement
            // characters.
            System.out.println("  event: barcode from id " + scannerId + ", type " + barcodeType + ": "
                    + new String(barcodeData, StandardCharsets.US_ASCII));
            // Counted down after printing, so the barcode line is written before run() resumes.
            barcode.countDown();
        }

        // The example asks for no images, video, binary data, management events or firmware.
        @Override
        public void onImage(byte[] imageData, int scannerId) {
        }

        @Override
        public void onVideo(byte[] videoFrame, int scannerId) {
        }

        @Override
        public void onBinaryData(byte[] binaryData, int scannerId) {
        }

        @Override
        public void onRsmEvent(byte[] rsmData, int scannerId) {
        }

        @Override
        public void onFirmwareUpdate(FirmwareUpdateEvent event) {
        }
    }

    /**
     * Any exception from the SDK calls, or the AssertionError for a missing barcode, fails the
     * test.
     */
    @Test
    public void run() throws Exception {
        System.out.println("1. App context and delegate");
        AppContext appContext = new AppContext();
        Delegate delegate = new Delegate();

        System.out.println("2. Initialise the SDK");
        // The proxy is built from appContext here; init then returns the handler through which the
        // delegate and the XML commands go.
        BarcodeScannerSdk sdk = new BarcodeScannerSdk(appContext);
        SDKHandler handler = sdk.init();
        // Set before any listing or connect, so events raised by those later steps reach the
        // delegate and are printed.
        handler.dcssdkSetDelegate(delegate);
        System.out.println("  SDK version " + sdk.getSdkVersion());

        System.out.println("3. Pair the stand-in Bluetooth scanner at " + ADDRESS);
        StandInScanner standIn = new StandInScanner("STANDIN-BT", "S1234", false);
        // Granted on the Robolectric application that AppContext wraps, before the adapter or the
        // SDK touch Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Bluetooth scanner");
        // Makes this device the adapter's only bonded device, so a query for paired devices sees
        // exactly one.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        // Robolectric hands out the same socket for every call, so the SDK gets this one too.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The output sink yields what the SDK writes to the socket and the input feeder pushes
        // bytes back into it, so StandInScanner reads the commands and answers over the same
        // socket.
        standIn.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        System.out.println("4. List the scanners of each transport");
        print("USB", sdk.getUsbScanners());
        print("Bluetooth LE", sdk.getBluetoothLeScanners());
        // Each listing turns on its own transport alone, and getScannerId looks among the scanners
        // it shows: Bluetooth goes last, as its scanner is the one connected to.
        print("Bluetooth", sdk.getBluetoothScanners());

        System.out.println("5. Connect");
        // The SDK's own number for the scanner, not its address; connect, the attribute command
        // and disconnect all take this id.
        int id = sdk.getScannerId(ADDRESS);
        sdk.connect(id);
        System.out.println("  connected to scanner id " + id);

        System.out.println("6. Get attributes 533 (model number) and 534 (serial number)");
        StringBuilder outXml = new StringBuilder();
        // The reply XML is appended to outXml, and the returned result tells how the command
        // ended; the scanner id goes both into the XML and into the last argument.
        DCSSDKDefs.DCSSDK_RESULT result = handler.dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_ATTR_GET,
                "<inArgs><scannerID>" + id + "</scannerID><cmdArgs><arg-xml><attrib_list>533,534</attrib_list></arg-xml></cmdArgs></inArgs>",
                outXml, id);
        System.out.println("  " + result + ": " + outXml);

        System.out.println("7. The scanner sends a barcode");
        standIn.sendDecode(3, "0123456789".getBytes(StandardCharsets.US_ASCII));
        // Waits at most 5 seconds for onBarcode, which runs on an SDK thread; a false return means
        // the latch was never counted down.
        if (!delegate.barcode.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("no barcode came within 5 seconds");
        }

        System.out.println("8. Disconnect");
        sdk.disconnect(id);
        System.out.println("  disconnected from scanner id " + id);
    }

    /**
     * Prints a header and then one line per scanner, so an empty listing prints only the header.
     */
    private static void print(String transport, Iterable<BarcodeScannerInfo> scanners) {
        System.out.println("  " + transport + ":");
        for (BarcodeScannerInfo scanner : scanners) {
            System.out.println("    " + scanner.getName() + ", " + scanner.getHardwareId() + ", " + scanner.getBarcodeScannerType());
        }
    }
}
