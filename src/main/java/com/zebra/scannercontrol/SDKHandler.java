/*
 * Tracks the SDK's scanners. Discovery for each operational mode fills availableScanners, a
 * session moves a scanner to activeScanners, and ending the session moves it back. Each scanner
 * gets an id from a counter when it becomes available, and every public call finds scanners by
 * that id in the list it needs. Commands parse their inXml fully before dispatching by opcode to
 * attribute, firmware, configuration or plain scanner commands. Transport callbacks come back
 * through the package-private methods, which move scanners between the lists and pass events on to
 * the delegate when one is set.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.zebra.barcode.sdk.sms.ConfigFileHandler;
import com.zebra.barcode.sdk.sms.SmsPackageUpdateManager;
import com.zebra.barcode.sdk.sms.entities.ScannerConfig;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigAttribute;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigMetaData;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigModel;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_COMMAND_OPCODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_MODE;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

/**
 * The SDK's API: it finds scanners on the transports of the modes that are on, keeps them as
 * available or active (in a communication session), runs commands on active ones and hands their
 * events to the app's delegate.
 */
public class SDKHandler {

    private static final String TAG = "SDKHandler";
    private static final String SDK_VERSION = "1.0.0";
    /** The Bluetooth serial port service, which scanners take RFCOMM connections on. */
    private static final UUID SERIAL_PORT_SERVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** A flash record's body starts with its record type; 5 carries firmware data. */
    private static final byte FLASH_RECORD_DATA = 5;
    /**
     * Set as each flash record's response waiting timeout, so the whole update fails if one record
     * is not answered within it.
     */
    private static final int FLASH_RECORD_TIMEOUT = 10000;

    private final Context context;
    private final USBManager usbManager;
    /** Made when Bluetooth LE is first asked for, as it waits for the adapter to be on. */
    private BluetoothLEManager bluetoothLEManager;
    private final IDCConfig idcConfig = new IDCConfig();
    /**
     * Lists only show scanners whose connection type maps to a mode in this set. Turning a mode
     * off therefore hides its scanners but leaves them in both lists.
     */
    private final EnumSet<DCSSDK_MODE> modes = EnumSet.noneOf(DCSSDK_MODE.class);
    /**
     * Copy-on-write, so transport threads can add or remove scanners while another thread
     * iterates. The session methods move a scanner from one list to the other.
     */
    private final List<Scanner> availableScanners = new CopyOnWriteArrayList<>();
    private final List<Scanner> activeScanners = new CopyOnWriteArrayList<>();
    /**
     * Sockets of BT_NORMAL sessions, kept so that ending the session or a failed host init can
     * close them.
     */
    private final Map<Scanner, BluetoothSocket> bluetoothSockets = new ConcurrentHashMap<>();
    private IDcsScannerEvents delegate;
    private boolean detectionEnabled;
    /**
     * The last id given out. The first scanner gets 1, and ids are never handed out again, even
     * after a scanner is dropped.
     */
    private int lastScannerId;

    /**
     * For Bluetooth LE, the context must implement IDcsScannerEventsOnReLaunch: the Bluetooth LE
     * manager reports to it.
     */
    public SDKHandler(Context context) {
        this.context = context;
        usbManager = new USBManager(context);
        usbManager.setNotifier(this);
    }

    public void dcssdkSetDelegate(IDcsScannerEvents delegate) {
        this.delegate = delegate;
    }

    /**
     * Turns the scanner appeared and disappeared events on or off.
     */
    public void dcssdkEnableAvailableScannersDetection(boolean enable) {
        detectionEnabled = enable;
    }

    public String dcssdkGetVersion() {
        return SDK_VERSION;
    }

    public IDCConfig dcssdkGetIDCConfig() {
        return idcConfig;
    }

    //region Modes and discovery
    /**
     * DISABLED turns every mode off. SNAPI and USB_CDC look for USB scanners, BT_NORMAL for paired
     * ones and BT_LE, through the LE scan, for advertising ones; what they find stays available,
     * and the lists show the scanners of the modes that are on.
     */
    public DCSSDK_RESULT dcssdkSetOperationalMode(DCSSDK_MODE mode) {
        switch (mode) {
            case DCSSDK_OPMODE_DISABLED:
                // The LE manager is created whenever BT_LE is turned on, so it exists here. The
                // other modes have nothing running to stop.
                if (modes.contains(DCSSDK_MODE.DCSSDK_OPMODE_BT_LE)) {
                    bluetoothLEManager.stop();
                }
                // Scanners stay in both lists and reappear in the list calls once their mode is
                // turned on again.
                modes.clear();
                break;
            case DCSSDK_OPMODE_SNAPI:
            case DCSSDK_OPMODE_USB_CDC:
                // Turning a mode on again runs its scan again; the EnumSet ignores the duplicate
                // add.
                modes.add(mode);
                scanUsb(mode);
                break;
            case DCSSDK_OPMODE_BT_NORMAL:
                modes.add(mode);
                // getDefaultAdapter returns null on a device without Bluetooth, so no paired
                // devices are read then.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The adapter gives no paired devices (null) while it is off.
                Set<BluetoothDevice> pairedDevices = adapter == null ? null : adapter.getBondedDevices();
                if (pairedDevices != null) {
                    for (BluetoothDevice device : pairedDevices) {
                        // Devices are matched by address against Bluetooth scanners in either
                        // list. Turning BT_NORMAL on again therefore does not add a second copy
                        // with a new id.
                        if (!isAlreadyAvailable(device)) {
                            makeAvailable(new BluetoothScanner(context).initAsBTDevice(device.getAddress(), device.getName(), null, this));
                        }
                    }
                }
                break;
            case DCSSDK_OPMODE_BT_LE:
                modes.add(mode);
                // Created once and kept after DISABLED, so each later BT_LE call launches the same
                // manager again.
                if (bluetoothLEManager == null) {
                    bluetoothLEManager = new BluetoothLEManager(context);
                    bluetoothLEManager.setNotifier(this);
                }
                bluetoothLEManager.launch();
                break;
        }
        // Every mode reports success, whether or not anything was found.
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * What the USB manager puts in the set is made available, each scanner with a fresh id; which
     * devices it leaves out is decided inside the USB manager.
     */
    private void scanUsb(DCSSDK_MODE mode) {
        if (mode == DCSSDK_MODE.DCSSDK_OPMODE_SNAPI) {
            HashSet<USBScanner> found = new HashSet<>();
            usbManager.getAvailableScannersList(found);
            found.forEach(this::makeAvailable);
        } else {
            HashSet<USBCDCScanner> found = new HashSet<>();
            usbManager.getAvailableCdcScannersList(found);
            found.forEach(this::makeAvailable);
        }
    }

    public DCSSDK_RESULT dcssdkGetAvailableScannersList(ArrayList<DCSScannerInfo> scanners) {
        return listScanners(availableScanners, scanners);
    }

    public DCSSDK_RESULT dcssdkGetActiveScannersList(ArrayList<DCSScannerInfo> scanners) {
        return listScanners(activeScanners, scanners);
    }

    /**
     * Appends to into without clearing it first, so the caller passes an empty list to get only
     * the current scanners.
     */
    private DCSSDK_RESULT listScanners(List<Scanner> scanners, ArrayList<DCSScannerInfo> into) {
        for (Scanner scanner : scanners) {
            if (modes.contains(modeOf(scanner))) {
                into.add(new DCSScannerInfo(scanner));
            }
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Any connection type not named here, BT_NORMAL included, counts as BT_NORMAL.
     */
    private static DCSSDK_MODE modeOf(Scanner scanner) {
        switch (scanner.getConnectionType()) {
            case DCSSDK_CONNTYPE_USB_SNAPI:
                return DCSSDK_MODE.DCSSDK_OPMODE_SNAPI;
            case DCSSDK_CONNTYPE_USB_CDC:
                return DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC;
            case DCSSDK_CONNTYPE_BT_LE:
                return DCSSDK_MODE.DCSSDK_OPMODE_BT_LE;
            default:
                return DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL;
        }
    }

    /**
     * Synchronized so that two transport threads cannot take the same id from the pre-increment.
     * The appeared event fires only while detection is on.
     */
    private synchronized void makeAvailable(Scanner scanner) {
        scanner.setScannerID(++lastScannerId);
        availableScanners.add(scanner);
        if (detectionEnabled && delegate != null) {
            delegate.onScannerAppeared(new DCSScannerInfo(scanner));
        }
    }

    private static Scanner find(List<Scanner> scanners, int scannerId) {
        for (Scanner scanner : scanners) {
            if (scanner.getScannerID() == scannerId) {
                return scanner;
            }
        }
        return null;
    }

    /**
     * Used after a lookup in activeScanners failed. An id still in availableScanners is known but
     * has no session; any other id is unknown.
     */
    private DCSSDK_RESULT notActiveResult(int scannerId) {
        return find(availableScanners, scannerId) != null ? DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE
                : DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
    }

    /**
     * A snapshot of both lists, so the duplicate checks find a scanner whether or not it is in a
     * session.
     */
    private List<Scanner> knownScanners() {
        List<Scanner> scanners = new ArrayList<>(availableScanners);
        scanners.addAll(activeScanners);
        return scanners;
    }

    boolean isAlreadyAvailable(UsbDevice device) {
        for (Scanner scanner : knownScanners()) {
            // Scanners that are not USB get a null name, and equals(null) is false, so they never
            // match.
            String internalName = scanner instanceof USBScanner ? ((USBScanner) scanner).getInternalName()
                    : scanner instanceof USBCDCScanner ? ((USBCDCScanner) scanner).getInternalName() : null;
            if (device.getDeviceName().equals(internalName)) {
                return true;
            }
        }
        return false;
    }

    boolean isAlreadyAvailable(BluetoothDevice device) {
        for (Scanner scanner : knownScanners()) {
            // Only Bluetooth scanners are compared. Their hardware serial number holds the device
            // address they were created with in initAsBTDevice.
            if (EnumSet.of(DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL, DCSSDK_MODE.DCSSDK_OPMODE_BT_LE).contains(modeOf(scanner)) && device.getAddress().equals(scanner.getScannerHWSerialNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A USB device the app was just given permission for: the scan of its kind runs again and
     * makes it available as a scan does.
     */
    void usbDeviceAppeared(UsbDevice device, UsbManager manager) {
        // The product id picks the scan: SNAPI_PRODUCT_ID runs the SNAPI scan, and any other id
        // runs the CDC scan.
        scanUsb(device.getProductId() == USBManager.SNAPI_PRODUCT_ID ? DCSSDK_MODE.DCSSDK_OPMODE_SNAPI : DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC);
    }

    /**
     * The LE scanner for the device, made available when it is new.
     */
    BluetoothLEScanner bluetoothLEDeviceAppeared(BluetoothDevice device) {
        // A device seen before returns its existing scanner, so repeated advertisements keep one
        // scanner with one id and any session it has.
        for (Scanner scanner : knownScanners()) {
            if (scanner instanceof BluetoothLEScanner && device.getAddress().equals(scanner.getScannerHWSerialNumber())) {
                return (BluetoothLEScanner) scanner;
            }
        }
        BluetoothLEScanner scanner = new BluetoothLEScanner(context, device).initAsBTDevice(device.getAddress(), device.getName(), null, this);
        makeAvailable(scanner);
        return scanner;
    }
    //endregion

    //region Sessions
    public DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerId) {
        // An id that already has a session is reported as such before the available list is
        // checked.
        if (find(activeScanners, scannerId) != null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE;
        }
        Scanner scanner = find(availableScanners, scannerId);
        if (scanner == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
        }
        // Active first: a USB SNAPI scanner processes what it reads only while it is active.
        scanner.setActive(true);
        DCSSDK_RESULT result = connect(scanner);
        if (result != DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
            // Undoing the early activation leaves a scanner whose connection failed just as it
            // was, still available.
            scanner.setActive(false);
            return result;
        }
        makeActive(scanner);
        // For BT_LE the SMS hook runs later, in makeConnected's setup thread, once the GATT
        // connection is ready.
        if (scanner.getConnectionType() != DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE) {
            // A scanner back after an SMS package's new firmware started gets the package's configuration.
            SmsPackageUpdateManager.getInstance().onScannerConnected();
        }
        return result;
    }

    private DCSSDK_RESULT connect(Scanner scanner) {
        switch (scanner.getConnectionType()) {
            case DCSSDK_CONNTYPE_USB_CDC:
                USBCDCScanner cdcScanner = (USBCDCScanner) scanner;
                if (!cdcScanner.connect()) {
                    return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
                // If host init fails, the connection just opened is closed, so a failed session
                // leaves no open port.
                if (cdcScanner.sendHostInit() != USBCDCScanner.SSI_STATUS_SUCCESS) {
                    cdcScanner.disconnect();
                    return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
                // Asset information and name are read only after a successful host init.
                cdcScanner.updateAssetInfo();
                cdcScanner.updateScannerName();
                return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            case DCSSDK_CONNTYPE_BT_NORMAL:
                if (!connectBluetooth((BluetoothScanner) scanner)) {
                    return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
                scanner.updateAssetInfo();
                return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            case DCSSDK_CONNTYPE_BT_LE:
                // The session is on once the GATT connection is asked for; makeConnected sets the
                // scanner up when the connection is ready.
                return bluetoothLEManager.connectGATT(((BluetoothLEScanner) scanner).hwDevice)
                        ? DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS : DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
            default:
                // A USB SNAPI scanner was set up and read its asset information when it was found.
                return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        }
    }

    private boolean connectBluetooth(BluetoothScanner scanner) {
        BluetoothSocket socket;
        try {
            // The scanner's hardware serial number serves as the remote device address. connect
            // blocks until the RFCOMM link is up or throws.
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scanner.getScannerHWSerialNumber())
                    .createRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE);
            socket.connect();
            InputStream in = socket.getInputStream();
            scanner.setOutStream(socket.getOutputStream());
            // The reader starts before sendHostInit, so everything the scanner sends from here on
            // goes to readDataFromScanner.
            new Thread(() -> readBluetooth(scanner, in), "BluetoothScannerReader").start();
        } catch (IOException | SecurityException e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "Bluetooth connection failed: " + e);
            return false;
        }
        // The socket is recorded only after the link and reader are running, so closeBluetooth can
        // find it.
        bluetoothSockets.put(scanner, socket);
        if (scanner.sendHostInit() != BluetoothScanner.SSI_STATUS_SUCCESS) {
            // Closing the socket also ends the reader thread, because its blocked read then
            // throws.
            closeBluetooth(scanner);
            return false;
        }
        scanner.setBTSupervisionTimeout();
        return true;
    }

    /**
     * Reads until the stream ends (read returns -1) or the socket is closed (read throws); either
     * way the thread ends and only a debug line is logged. The 1024-byte buffer is reused, so each
     * chunk is passed on with its count.
     */
    private static void readBluetooth(BluetoothScanner scanner, InputStream in) {
        byte[] buffer = new byte[1024];
        try {
            int count;
            while ((count = in.read(buffer)) > 0) {
                scanner.readDataFromScanner(buffer, count);
            }
        } catch (IOException e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Bluetooth reader stopped: " + e.getMessage());
        }
    }

    private void closeBluetooth(Scanner scanner) {
        // The socket is removed before closing, so a second call finds null and does nothing.
        BluetoothSocket socket = bluetoothSockets.remove(scanner);
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "Bluetooth close failed: " + e);
        }
    }

    private void makeActive(Scanner scanner) {
        scanner.setActive(true);
        availableScanners.remove(scanner);
        // Reached both from establishing a session and from makeConnected. For BT_LE the first
        // call adds the scanner and raises the event, and the second returns here, so the session
        // is announced once.
        if (activeScanners.contains(scanner)) {
            return;
        }
        activeScanners.add(scanner);
        if (delegate != null) {
            delegate.onSessionEstablished(new DCSScannerInfo(scanner));
        }
    }

    public DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerId) {
        Scanner scanner = find(activeScanners, scannerId);
        if (scanner == null) {
            return notActiveResult(scannerId);
        }
        switch (scanner.getConnectionType()) {
            case DCSSDK_CONNTYPE_USB_CDC:
                ((USBCDCScanner) scanner).disconnect();
                break;
            case DCSSDK_CONNTYPE_BT_NORMAL:
                closeBluetooth(scanner);
                break;
            case DCSSDK_CONNTYPE_BT_LE:
                bluetoothLEManager.disconnect((BluetoothLEScanner) scanner);
                break;
            // A USB SNAPI scanner has no connection to close; only its session state changes.
            default:
                break;
        }
        endSession(scanner);
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    private void endSession(Scanner scanner) {
        // Only a scanner that was active is moved and announced, so a second call for the same
        // scanner does nothing.
        if (activeScanners.remove(scanner)) {
            scanner.setActive(false);
            availableScanners.add(scanner);
            if (delegate != null) {
                delegate.onSessionTerminated(scanner.getScannerID());
            }
        }
    }

    /**
     * The LE scanner's GATT connection is ready: its session is on, it is set up as a Bluetooth
     * scanner is, and the device is kept as the last connected one for the next launch.
     */
    void makeConnected(BluetoothLEScanner scanner) {
        // Saving the address lets the LE manager find the last connected device on its next
        // launch.
        context.getSharedPreferences(BluetoothLEManager.PREFERENCES_FILE, Context.MODE_PRIVATE).edit()
                .putString(BluetoothLEManager.HW_SERIAL_NUMBER, scanner.hwDevice.getAddress()).apply();
        makeActive(scanner);
        // The setup calls run on their own thread so this callback returns at once; their results
        // are not checked.
        new Thread(() -> {
            scanner.sendHostInit();
            scanner.setBTSupervisionTimeout();
            scanner.updateAssetInfo();
            SmsPackageUpdateManager.getInstance().onScannerConnected();
        }, "BluetoothLEScannerSetup").start();
    }

    /**
     * The LE scanner in a session lost its GATT connection: its session ends and it is gone until
     * the LE scan sees it again.
     */
    void btleDeviceDisconnected() {
        // Every active BT_LE scanner is treated as disconnected. The copy-on-write iterator walks
        // a snapshot, so endSession can change activeScanners during the loop.
        for (Scanner scanner : activeScanners) {
            if (scanner.getConnectionType() == DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE) {
                endSession(scanner);
                // endSession has just put the scanner back in availableScanners; removing it here
                // drops it entirely, and a later sighting makes a new scanner with a new id.
                availableScanners.remove(scanner);
                scanner.cleanUp();
                if (detectionEnabled && delegate != null) {
                    delegate.onScannerDisappeared(scanner.getScannerID());
                }
            }
        }
    }
    //endregion

    //region Commands
    /**
     * Runs a command on an active scanner. inXml is
     * &lt;inArgs&gt;&lt;scannerID&gt;N&lt;/scannerID&gt;&lt;cmdArgs&gt;...&lt;/cmdArgs&gt;&lt;/inArgs&gt;, the
     * arguments being arg-string (a file path or package Uri), arg-int (an action code) or arg-xml
     * holding attrib_list: attribute numbers for a get, attribute elements (id, datatype, value) for a
     * set or store. An attribute get writes its values into outXml in the same element names.
     */
    public DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDK_COMMAND_OPCODE opcode, String inXml, StringBuilder outXml, int scannerId) {
        Scanner scanner = find(activeScanners, scannerId);
        if (scanner == null) {
            return notActiveResult(scannerId);
        }
        String argString;
        String argInt;
        ArrayList<RSMAttribute> attributes = new ArrayList<>();
        ArrayList<Integer> attributeIds = new ArrayList<>();
        try {
            // Any parse error, missing element or bad number in this block is caught below and
            // gives INVALID_PARAMS before anything goes to the scanner.
            Element inArgs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(inXml))).getDocumentElement();
            argString = text(inArgs, "arg-string");
            argInt = text(inArgs, "arg-int");
            NodeList attributeNodes = inArgs.getElementsByTagName("attribute");
            for (int i = 0; i < attributeNodes.getLength(); i++) {
                Element attribute = (Element) attributeNodes.item(i);
                // A missing id or datatype gives null and throws, as does an empty datatype at
                // charAt(0). For example, id 1, datatype B and value 1 become RSMAttribute(1, 'B',
                // "1", 0).
                attributes.add(new RSMAttribute(Integer.parseInt(text(attribute, "id")), text(attribute, "datatype").charAt(0),
                        text(attribute, "value"), (byte) 0));
            }
            String list = text(inArgs, "attrib_list");
            // The list text is read only when there are no attribute elements, because otherwise
            // the text of the attribute children would be mixed into it. Ids are split on commas
            // and whitespace, so "1, 2 3" gives 1, 2 and 3.
            if (attributeNodes.getLength() == 0 && list != null && !list.isEmpty()) {
                for (String id : list.split("[,\\s]+")) {
                    attributeIds.add(Integer.parseInt(id));
                }
            }
            if (opcode == DCSSDK_COMMAND_OPCODE.DCSSDK_SET_ACTION) {
                // Parsed only to check it: a missing or non-numeric arg-int throws here, and the
                // string itself is what gets sent.
                Integer.parseInt(argInt);
            } else if (argString == null && EnumSet.of(DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_FIRMWARE,
                    DCSSDK_COMMAND_OPCODE.DCSSDK_LOAD_CONFIGURATION, DCSSDK_COMMAND_OPCODE.DCSSDK_UPDATE_SMS_PACKAGE).contains(opcode)) {
                throw new IllegalArgumentException("no arg-string");
            }
        } catch (Exception e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "Invalid inXml: " + e);
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
        }
        switch (opcode) {
            case DCSSDK_ATTR_GET:
                return getAttributes(scanner, attributeIds, outXml);
            case DCSSDK_ATTR_SET:
            case DCSSDK_ATTR_STORE:
                try {
                    // A NumberFormatException raised while the set is built or sent is reported as
                    // invalid parameters instead of escaping to the caller.
                    return scanner.setStoreAttributes(new CommandPacket(opcode.value, attributes));
                } catch (NumberFormatException e) {
                    return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
                }
            case DCSSDK_SET_ACTION:
                ArrayList<RSMAttribute> action = new ArrayList<>();
                // The action code is sent as a single attribute whose id is the opcode's value.
                action.add(new RSMAttribute(opcode.value, 'X', argInt, (byte) 0));
                return scanner.processInterfaceCommand(new CommandPacket(opcode.value, action), new ResponsePacket(), true);
            case DCSSDK_UPDATE_FIRMWARE:
                return updateFirmware(scanner, argString);
            case DCSSDK_START_NEW_FIRMWARE:
                // The management payload has an empty body, and the response packet is not read
                // afterwards.
                return scanner.runManagementCommand(new CommandPacket(Scanner.RSM_START_NEW_FIRMWARE,
                        Scanner.managementPayload(Scanner.RSM_START_NEW_FIRMWARE, new byte[0])), new ResponsePacket());
            case DCSSDK_LOAD_CONFIGURATION:
                return loadConfiguration(scanner, argString);
            case DCSSDK_UPDATE_SMS_PACKAGE:
                return SmsPackageUpdateManager.getInstance().executeSmsPackage(context,
                        new CommandPacket(argString, this, new DCSScannerInfo(scanner)));
            case DCSSDK_VIDEO_MODE:
                if (!(scanner instanceof USBScanner)) {
                    return DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
                }
                // fall through: USB SNAPI scanners stream video
            default:
                // Every other opcode is sent with no attributes.
                DCSSDK_RESULT result = scanner.processInterfaceCommand(new CommandPacket(opcode.value, new ArrayList<>()), new ResponsePacket(), true);
                // The operation mode is recorded only when the scanner accepted the switch, so a
                // failed switch keeps the old mode.
                if (result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                    switch (opcode) {
                        case DCSSDK_IMAGE_MODE:
                            scanner.setOperationMode(Scanner.IMAGE_MODE);
                            break;
                        case DCSSDK_VIDEO_MODE:
                            scanner.setOperationMode(Scanner.VIDEO_MODE);
                            break;
                        case DCSSDK_BARCODE_MODE:
                            scanner.setOperationMode(Scanner.DECODE_MODE);
                            break;
                        default:
                            break;
                    }
                }
                return result;
        }
    }

    /**
     * The trimmed text of the first element of that name under parent, or null.
     */
    private static String text(Element parent, String name) {
        // getElementsByTagName searches all descendants, so the first match anywhere under parent
        // is used.
        NodeList nodes = parent == null ? null : parent.getElementsByTagName(name);
        return nodes == null || nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private DCSSDK_RESULT getAttributes(Scanner scanner, List<Integer> ids, StringBuilder outXml) {
        ArrayList<RSMAttribute> values = new ArrayList<>();
        DCSSDK_RESULT result = scanner.getAttributes(ids, values);
        // Nothing is written to outXml on failure. Values are HTML-escaped, so a value a<b is
        // written as a&lt;b and the XML stays well formed.
        if (result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
            outXml.append("<outArgs><scannerID>").append(scanner.getScannerID()).append("</scannerID><arg-xml><attrib_list>");
            for (RSMAttribute attribute : values) {
                outXml.append("<attribute><id>").append(attribute.getAttributeId())
                        .append("</id><datatype>").append(attribute.getDataType())
                        .append("</datatype><value>").append(TextUtils.htmlEncode(String.valueOf(attribute.getAttributeValue())))
                        .append("</value></attribute>");
            }
            outXml.append("</attrib_list></arg-xml></outArgs>");
        }
        return result;
    }

    /**
     * Sends the file as flash records, each one management payload of the scanner's packet size,
     * raising start, progress and end events; an update that ends well hands its end event on for
     * an SMS package's new firmware to start. (The Bluetooth bulk channel of a scanner that says it
     * takes faster updates is not used: nothing gives its capacity.)
     */
    private DCSSDK_RESULT updateFirmware(Scanner scanner, String path) {
        byte[] firmware;
        try {
            // The whole file is read into memory. A null or bad path throws a RuntimeException,
            // which is caught next to the IOException.
            firmware = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "Firmware file not read: " + e);
            return DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        DCSScannerInfo info = new DCSScannerInfo(scanner);
        // One byte of each record is its type byte, so with a packet size of 64 and a header of 4,
        // each record carries 59 firmware bytes.
        int recordSize = scanner.getPacketSize() - Scanner.MANAGEMENT_HEADER_SIZE - 1;
        // Rounds up: 1000 bytes at 59 per record give 17 records, the last holding 56 bytes. An
        // empty file gives 0 records, so only the start and end events are sent.
        int records = (firmware.length + recordSize - 1) / recordSize;
        scanner.setFirmwareUpdateInProgress(true);
        firmwareUpdateEvent(new FirmwareUpdateEvent(info, DCSSDKDefs.DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_START, 0, records, DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS));
        DCSSDK_RESULT result = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
        int written = 0;
        // Stops at the first record that fails. The flag below is cleared on every path after the
        // loop.
        for (int record = 0; record < records && result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS; record++) {
            int start = record * recordSize;
            /**
             * The last record is shorter: at offset 944 of 1000 it holds 56 bytes, so its body is
             * 57 bytes.
             */
            byte[] body = new byte[1 + Math.min(recordSize, firmware.length - start)];
            body[0] = FLASH_RECORD_DATA;
            System.arraycopy(firmware, start, body, 1, body.length - 1);
            CommandPacket command = new CommandPacket(Scanner.RSM_FLASH_RECORD, Scanner.managementPayload(Scanner.RSM_FLASH_RECORD, body));
            command.setResponseWaitingTimeout(FLASH_RECORD_TIMEOUT);
            result = scanner.runManagementCommand(command, new ResponsePacket());
            if (result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                written++;
                firmwareUpdateEvent(new FirmwareUpdateEvent(info, DCSSDKDefs.DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_PROGRESS, written, records, result));
            }
        }
        scanner.setFirmwareUpdateInProgress(false);
        // The end event carries how many records were written, showing how far a failed update
        // got.
        FirmwareUpdateEvent end = new FirmwareUpdateEvent(info, DCSSDKDefs.DCSSDK_FIRMWARE_UPDATE_EVENT.FIRMWARE_UPDATE_END, written, records, result);
        firmwareUpdateEvent(end);
        if (result == DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
            SmsPackageUpdateManager.getInstance().launchNewFirmware(end);
        }
        return result;
    }

    /**
     * Stores a .scncfg file's attributes and extended attributes, in batches of its
     * rsm-attribute-batch-size and leaving out the ids of its rsm-attribute-exception-list, once
     * its models name the scanner's.
     */
    private DCSSDK_RESULT loadConfiguration(Scanner scanner, String path) {
        ConfigFileHandler handler = new ConfigFileHandler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // External entities are turned off, so the parse reads only the given file.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.newSAXParser().parse(new File(path), handler);
        } catch (Exception e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "Configuration file not read: " + e);
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_CONFIG_FILE;
        }
        ScannerConfig config = handler.getScannerConfig();
        ScannerConfigMetaData metaData = config == null ? null : config.getSCNCNFGMetaData();
        if (metaData == null) {
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_CONFIG_FILE;
        }
        boolean compatible = false;
        // A metadata without models counts as incompatible. Models are compared with the scanner's
        // model by exact, case-sensitive equality.
        for (ScannerConfigModel model : metaData.getModels() == null ? new ArrayList<ScannerConfigModel>() : metaData.getModels()) {
            compatible |= model.getModelValue().equals(scanner.getScannerModel());
        }
        if (!compatible) {
            return DCSSDK_RESULT.DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE;
        }
        // Without an exception list, String.valueOf gives "null", which no numeric id matches. Ids
        // are compared as written, before trimming.
        List<String> excluded = Arrays.asList(String.valueOf(metaData.getRsmAttrExcList()).split("[,\\s]+"));
        try {
            ArrayList<RSMAttribute> attributes = new ArrayList<>();
            // Plain attributes come first, then extended ones, each in file order; a missing list
            // counts as empty.
            for (List<ScannerConfigAttribute> list : Arrays.asList(config.getAttrList(), config.getExtendedAttrList())) {
                for (ScannerConfigAttribute attribute : list == null ? new ArrayList<ScannerConfigAttribute>() : list) {
                    if (!excluded.contains(attribute.getId())) {
                        attributes.add(new RSMAttribute(Integer.parseInt(attribute.getId().trim()), attribute.getDataType().charAt(0), attribute.getValue(), (byte) 0));
                    }
                }
            }
            // No batch size means one batch of everything, and a zero or negative size becomes 1.
            // For example, 25 attributes with a batch size of 10 are sent as 10, 10 and 5.
            int batchSize = Math.max(1, metaData.getRsmAttrBatchSize() == null ? attributes.size() : Integer.parseInt(metaData.getRsmAttrBatchSize().trim()));
            for (int first = 0; first < attributes.size(); first += batchSize) {
                DCSSDK_RESULT result = scanner.setStoreAttributes(new CommandPacket(Scanner.RSM_ATTR_STORE,
                        new ArrayList<>(attributes.subList(first, Math.min(attributes.size(), first + batchSize)))));
                if (result != DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                    // Stops at the first failed batch. Batches already stored stay on the scanner.
                    return result;
                }
            }
        } catch (NumberFormatException | NullPointerException | StringIndexOutOfBoundsException e) {
            return DCSSDK_RESULT.DCSSDK_RESULT_INVALID_CONFIG_FILE;
        }
        return DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }
    //endregion

    //region Events from the scanners
    private void firmwareUpdateEvent(FirmwareUpdateEvent event) {
        // Like every forwarder below, this drops the event when no delegate is set and calls the
        // delegate on the caller's thread.
        if (delegate != null) {
            delegate.onFirmwareUpdate(event);
        }
    }

    void barcodeEvent(Scanner scanner, byte[] barcodeData, int barcodeType) {
        if (delegate != null) {
            delegate.onBarcode(barcodeData, barcodeType, scanner.getScannerID());
        }
    }

    void imageEvent(Scanner scanner, byte[] imageData) {
        if (delegate != null) {
            delegate.onImage(imageData, scanner.getScannerID());
        }
    }

    void videoEvent(Scanner scanner, byte[] videoFrame) {
        if (delegate != null) {
            delegate.onVideo(videoFrame, scanner.getScannerID());
        }
    }

    void binaryDataEvent(Scanner scanner, byte[] binaryData) {
        if (delegate != null) {
            delegate.onBinaryData(binaryData, scanner.getScannerID());
        }
    }

    /**
     * The raw management payload is passed on unparsed, together with the scanner's id.
     */
    void rsmEvent(Scanner scanner, byte[] rsmData) {
        if (delegate != null) {
            delegate.onRsmEvent(rsmData, scanner.getScannerID());
        }
    }
    //endregion
}
