/*
 * Finds advertising scanner peripherals over Bluetooth LE, decides for each whether to connect it
 * automatically or offer it for manual connection, and runs a credit-based serial link over GATT
 * once connected. Scan callbacks filter advertisements and pass them to processScanRecord, which
 * posts GATT_DEV_FOUND to LEEventHandler. That handler runs on the thread that called start and
 * drives connectGATT, service discovery, descriptor writes and the connection request, then hands
 * the resulting BluetoothLEScanner to SDKHandler. INFO_INPUT notifications are reassembled into
 * whole messages using a two-byte length prefix, and a credit counter triggers background top-ups.
 * The notifier, the device being connected, the reassembly state and the credits are static, so
 * all instances share them, and setNotifier must be called before scanning.
 */
package com.zebra.scannercontrol;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * BluetoothLEManager scans for Zebra Bluetooth LE peripherals and manages their GATT connection.
 */
class BluetoothLEManager {

    private static final String TAG = "BluetoothLEManager";

    /**
     * Two alternative manufacturer-ID strings; isBlePeripheralMadeByZebra accepts a record whose
     * manufacturer-specific entry contains either one of them.
     */
    private static final String ADVERTISE_PKT_MANUFACT_ID_ZEBRA_DEVICE_BYTE_ORDER_1 = "";
    private static final String ADVERTISE_PKT_MANUFACT_ID_ZEBRA_DEVICE_BYTE_ORDER_2 = "";
    /**
     * Key of the manufacturer-specific entry in the map built by extractAdvertisementDataPacket;
     * keys there are masked to 0..255, so a type byte read as -1 matches this 0xFF.
     */
    private static final int ADVERTISE_PKT_MANUFACTURER_SPECIFIC_AD_TYPE = 0xFF;

    /**
     * Service and characteristic UUID strings; enumerateServicesAndCharacteristics compares them
     * with lower-cased UUID text, while the GATT callback and LEEventHandler use equalsIgnoreCase.
     */
    private static final String LE_SERIAL_SERVICE = "";
    private static final String UUID_CONNECTION_REQUEST = "";
    private static final String UUID_CONNECTION_RESPONSE = "";
    private static final String UUID_CREDIT_INPUT = "";
    private static final String UUID_CREDIT_OUTPUT = "";
    private static final String UUID_INFO_INPUT = "";
    private static final String UUID_INFO_OUTPUT = "";

    private static final int PERMISSIONS_ACCESS_COARSE_LOCATION = 10;

    /**
     * Credit accounting: localCredits is set to 60 when the connection request is sent and drops
     * by one per INFO_INPUT notification. At 30 or below a top-up of 60 minus the current count is
     * requested, so 30 left asks for 30.
     */
    static final int LE_SERIAL_CLIENT_INITIAL_CREDITS = 60;
    static final int LE_SERIAL_CLIENT_CREDIT_THRESHOLD = 30;

    /**
     * Minimum size of the first notification of a message, which carries the message length in its
     * first two bytes, low byte first.
     */
    private final int LE_SERIAL_SDU_LENGTH_LEN = 2;
    private final int LE_SERIAL_SDU_LENGTH_MAX = 329;
    private final int LE_SERIAL_CLIENT_MTU = 331;
    /**
     * Default reassembly buffer size; a first packet announcing a longer message gets a buffer of
     * the announced length instead.
     */
    private final int LE_SERIAL_CLIENT_MPS = 20;

    byte[] readBuffer = new byte[257];
    /**
     * Reassembly buffer for INFO_INPUT notifications; it is replaced by a fresh 20-byte array
     * after each completed message is passed to connectedScanner.
     */
    private byte[] tmpBuffer = new byte[LE_SERIAL_CLIENT_MPS];

    private android.bluetooth.BluetoothManager mBluetoothManager;
    private BluetoothAdapter mAdapter;
    private BluetoothLeScanner mScanner;
    private BluetoothGatt mBluetoothGatt;
    private String btAddress;

    private Context context;

    private static final int GATT_DEV_FOUND = 0;
    private static final int GATT_CONNECTED = 1;
    private static final int GATT_DISCONNECTED = 2;
    private static final int GATT_SERVICES_DISCOVERED = 3;
    private static final int GATT_CHARACTERISTICS_CHANGED = 4;
    private static final int GATT_CHARACTERISTICS_WRITE = 5;
    private static final int GATT_DESCRIPTOR_WRITE = 6;
    private static final String EXTRA_DEVICE = "connected_or_disconnected_device";
    private static final String EXTRA_CHARACTERISTICS = "characteristics_uuid";
    private static final String EXTRA_CHARACTERISTICS_DATA = "characteristics_data";
    private static final String EXTRA_DESCRIPTOR = "descriptor_uuid";
    private LEEventHandler leEventHandler;

    /**
     * Static, so the notifier, the device being connected and the auto-connect scanner are shared
     * by every BluetoothLEManager instance.
     */
    private static SDKHandler sdkHandler = null;
    /**
     * Device with a GATT_DEV_FOUND posted but no connect or disconnect result yet; it stops
     * repeated advertisements from posting duplicate connects and is cleared by the GATT_CONNECTED
     * and GATT_DISCONNECTED handlers.
     */
    private static BluetoothDevice connectingDevice = null;
    private static BluetoothLEScanner autoConnectingScanner = null;

    /**
     * Application callback taken from the constructor's Context, which must implement
     * IDcsScannerEventsOnReLaunch or the cast throws ClassCastException.
     */
    private IDcsScannerEventsOnReLaunch scannerEventsCallback;

    public static final String PREFERENCES_FILE = "Prefs";
    public static final String HW_SERIAL_NUMBER = "hwSerialNumber";
    /**
     * Holds, under HW_SERIAL_NUMBER, the value compared with device addresses during the launch
     * window; "0" means none, and disconnectGATT resets it to that.
     */
    SharedPreferences sharedPreferences;
    /**
     * True only during the window opened by launch; while set, an advertisement from the stored
     * device can trigger a direct reconnect.
     */
    private boolean flagOnLaunch;

    private ScanCallback leScanCallbackAndroidLOrAbove;
    private BluetoothAdapter.LeScanCallback leScanCallbackBelowAndroidL;

    /**
     * Handles found by enumerateServicesAndCharacteristics on the LE serial service; each stays
     * null when the service does not offer that characteristic.
     */
    private BluetoothGattCharacteristic btGCConnectionRequest;
    private BluetoothGattCharacteristic btGCConnectionResponse;
    private BluetoothGattCharacteristic btGCCreditOutput;
    private BluetoothGattCharacteristic btGCCreditInput;

    private BluetoothGattCharacteristic btGCInfoInput;
    private BluetoothGattCharacteristic btGCInfoOutput;

    /**
     * Notification descriptors of the three input-side characteristics; for each characteristic
     * only the last descriptor in its list is kept, and writeDescriptors writes these three again.
     */
    private BluetoothGattDescriptor btGDConnectionResponse;
    private BluetoothGattDescriptor btGDCreditInput;
    private BluetoothGattDescriptor btGDInfoInput;

    /**
     * Scanner object for the current GATT link, created on GATT_CONNECTED and cleared on
     * GATT_DISCONNECTED; reassembled messages and credit top-ups go through it.
     */
    BluetoothLEScanner connectedScanner;
    private AsyncTaskCreditSender asyncTaskCreditSender;

    /**
     * Static credit counter, written by the GATT callback thread and by sendConnectionRequest and
     * read by the credit task.
     */
    static int localCredits;

    /**
     * Blocks the calling thread, polling once a second, until Bluetooth reports enabled after
     * enable() is accepted. Returns early, with context and mScanner still null, when the device
     * has no adapter or the wait is interrupted.
     */
    BluetoothLEManager(Context context) {
        this.scannerEventsCallback =  (IDcsScannerEventsOnReLaunch) context;
        sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mAdapter == null) {
            Log.w("Bluetooth", "Initializing bluetooth device failed: Bluetooth not supported.");
            return;
        } else {
            if (mAdapter.isEnabled()) {
                // continue flow
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothLEManager: Bluetooth not enabled. Enable and wait until it enabled.");
                // enable() gives false when Bluetooth can't be turned on here; then nothing is waited for.
                boolean enabling = mAdapter.enable();
                while (enabling && !mAdapter.isEnabled()) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothLEManager: Bluetooth not enabled. Wait until enable");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and abandons construction, so context and
                        // mScanner stay null.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothLEManager: Bluetooth Enabled. Continue.");
        this.context = context;

        // Only logged: construction continues even without LE support.
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothLEManager: Support BLUETOOTH_LE");
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothLEManager: NOT Support BLUETOOTH_LE");
        }
        mBluetoothManager = (android.bluetooth.BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);

        // The LE scanner object exists from Lollipop on; older versions scan through the adapter
        // with leScanCallbackBelowAndroidL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mScanner = mAdapter.getBluetoothLeScanner();
        }
    }

    /**
     * Stores the address without colons and in upper case, the form processScanRecord compares
     * advertised addresses against; null keeps the previous value.
     */
    public void setBtAddress(String macAddress) {

        if(macAddress != null) {
            btAddress = macAddress.replace(":", "").toUpperCase();
        }
    }

    /**
     * Must be set before scanning, because processScanRecord and LEEventHandler call the notifier
     * without a null check; the field is static and shared.
     */
    public void setNotifier(SDKHandler _sdkHandler) {
        sdkHandler = _sdkHandler;
    }

    /**
     * launch the Scanner search.
     */
    public void launch() {
        // Stored value, default "0", compared with device addresses; a bonded device that is
        // connected and has that address is un-paired before scanning starts.
        String hwSerialNumber = sharedPreferences.getString(HW_SERIAL_NUMBER, "0");

        mAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mAdapter == null) {
            Log.w("Bluetooth", "Initializing bluetooth device failed: Bluetooth not supported.");
            return;
        }
        try{
            // If this reflective lookup throws, control jumps to the catch and the bonded-device
            // loop below is skipped entirely.
            Method method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState");
            method.setAccessible(true);

            Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
            for(BluetoothDevice device : pairedDevices){
                // The hidden isConnected method is called by reflection for each bonded device;
                // only a device that reports connected and whose address equals the stored value
                // loses its bond.
                Method isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                boolean connected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                if(connected && device.getAddress().equals(hwSerialNumber)) {
                    unpairScanner(device);
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }

        // Scanning starts before the launch flag is set; the flag then stays true for 21 seconds
        // unless a launch reconnect clears it earlier.
        start();

        flagOnLaunch = true;

        // 21000 ms launch window; the timer task clears flagOnLaunch once and cancels its own
        // Timer thread.
        int launchWait = 21000;
        Timer timer = new Timer();
        TimerTask launchWaitTask = new TimerTask() {
            @Override
            public void run() {
                flagOnLaunch = false;
                timer.cancel();
            }
        };

        // clear the launch flag once after the launch wait period
        timer.schedule(launchWaitTask , launchWait);
    }

    /**
     * start Scanner searching for bluetooth peripherals.
     */
    public void start() {
        // Without fine location permission nothing is scanned and no event handler is created.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "start: Cannot continue. ACCESS_FINE_LOCATION Permission required. ");
            return;
        }
        // A new handler per start; its no-argument Handler constructor binds it to the current
        // thread's Looper, so start must run on a thread that has one, and all GATT events are
        // then handled there.
        leEventHandler = new LEEventHandler(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Both callbacks filter with isBlePeripheralMadeByZebra and pass the raw advertisement
            // bytes to processScanRecord; only this Lollipop-or-above callback handles the
            // launch-window reconnect.
            leScanCallbackAndroidLOrAbove = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        super.onScanResult(callbackType, result);

                        byte[] scanRecord;
                        // A result without a scan record is treated as an empty record, which
                        // yields no manufacturer-specific entry and so fails the filter below.
                        ScanRecord scanRecordObj = result.getScanRecord();
                        if (scanRecordObj != null) {
                            scanRecord = scanRecordObj.getBytes();
                        } else {
                            scanRecord = new byte[0];
                        }

                        if (isBlePeripheralMadeByZebra(scanRecord)) {
                            // Launch window: when the advertiser's address equals the stored
                            // value, the application decides whether to reconnect to it.
                            if (flagOnLaunch) {
                                String hwSerialNumber = sharedPreferences.getString(HW_SERIAL_NUMBER, "0");
                                if (!hwSerialNumber.equals("0")) {
                                    if(hwSerialNumber.equals(result.getDevice().getAddress())) {
                                        // Found the last connected device. Notify the application
                                       boolean isConnectToLastConnectedScanner = scannerEventsCallback.onLastConnectedScannerDetect(result.getDevice());
                                       if(isConnectToLastConnectedScanner) {
                                           // Connected once: later advertisements in the launch window open no other GATT client.
                                           flagOnLaunch = false;
                                           // Connects directly rather than through GATT_DEV_FOUND,
                                           // so connectingDevice is not set on this path.
                                           connectGATT(result.getDevice());
                                           scannerEventsCallback.onConnectingToLastConnectedScanner(result.getDevice());
                                       }
                                    }
                                }

                            }
                            // Runs even after a launch reconnect, so the same advertisement also
                            // goes through the address and auto-connect checks.
                            processScanRecord(scanRecord, result.getDevice());
                        }
                    }
                }
            };
        } else {
            leScanCallbackBelowAndroidL = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                    // Below Lollipop there is no launch-window reconnect; every filtered
                    // advertisement goes straight to processScanRecord.
                    if (isBlePeripheralMadeByZebra(scanRecord)) {
                        processScanRecord(scanRecord, device);
                    }
                }
            };
        }

        startLEScan();
    }

    /**
     * True only when the record has a manufacturer-specific entry whose converted text contains
     * either manufacturer-ID string; a record without that entry is false.
     */
    private boolean isBlePeripheralMadeByZebra(byte[] scanRecord) {
        HashMap<Integer, String> advertisementDataSet = extractAdvertisementDataPacket(scanRecord);
        if (advertisementDataSet.containsKey(ADVERTISE_PKT_MANUFACTURER_SPECIFIC_AD_TYPE)) {
            String manufactureSpecificData = advertisementDataSet.get(ADVERTISE_PKT_MANUFACTURER_SPECIFIC_AD_TYPE);
            if (manufactureSpecificData.contains(ADVERTISE_PKT_MANUFACT_ID_ZEBRA_DEVICE_BYTE_ORDER_1) || manufactureSpecificData.contains(ADVERTISE_PKT_MANUFACT_ID_ZEBRA_DEVICE_BYTE_ORDER_2)) {

                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Concatenates the formatted text of each byte in record order; an empty array gives an empty
     * string.
     */
    private String convertByteArrayToString(byte[] byteArray) {
        String bytesAsString = "";
        for (byte singlebyte : byteArray) {
            bytesAsString += String.format("", singlebyte);
        }
        return bytesAsString;
    }

    /**
     * Walks length-type-data structures, where each length byte counts the type byte plus the
     * data. For bytes 2, 1, 6 the length is 2, the type 1 and the data the single byte 6, and
     * index then moves to the next length byte at offset 3.
     */
    private HashMap<Integer, String> extractAdvertisementDataPacket(byte[] scanRecord) {
        HashMap<Integer, String> records = new HashMap<Integer, String>();
        int index = 0;
        while (index < scanRecord.length) {
            // The length is a signed byte, so a value above 127 reads as negative and ends parsing
            // on the next check.
            int length = scanRecord[index++];
            //Zero value indicates that we are done with the record now
            if (length == 0) break;
            // Stops on a negative length or when the record ends right after a length byte, so the
            // type byte is never read past the end.
            if (length < 0 || index >= scanRecord.length) break;

            int type = scanRecord[index];
            //if the type is zero, then we are past the significant section of the data,
            // and we are thus done
            if (type == 0) break;

            // copyOfRange zero-pads when a structure runs past the end of the record, so a
            // truncated final entry still yields length minus one bytes.
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

            // The type is masked to 0..255 so 0xFF, read as -1, matches the manufacturer-specific
            // key; a repeated type overwrites the earlier entry.
            records.put(type & 0xFF, convertByteArrayToString(data));
            //advance
            index += length;
        }
        return records;
    }

    /**
     * Stops the Scanner searching for Bluetooth Peripherals
     */
    public void stop() {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "stop: BLE Scan stopping ");
        stopLEScan();
    }

    /**
     * start Low Energy searching for bluetooth peripherals.
     */
    private void startLEScan() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "startLEScan: LOLLIPOP or above scanning starts. ");
                // Stopping first keeps a single scan on this callback; because stopLEScan sleeps a
                // second, every start takes at least that long.
                stopLEScan();
                mScanner.startScan(leScanCallbackAndroidLOrAbove);
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "startLEScan: Below LOLLIPOP scanning starts. ");
                stopLEScan();
                mAdapter.startLeScan(leScanCallbackBelowAndroidL);
            }
        } catch (Exception ex) {
            // Failures, including a null mScanner when construction returned early, are only
            // logged, and no scan runs.
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "startLEScan: Exception " + ex.getMessage());
        }
    }

    /**
     * Stops the Low Energy scan
     */
    private void stopLEScan() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "stopLEScan: LOLLIPOP or above Scan stopping ");
                mScanner.stopScan(leScanCallbackAndroidLOrAbove);
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "stopLEScan: Below LOLLIPOP Scan stopping ");
                mAdapter.stopLeScan(leScanCallbackBelowAndroidL);
            }
            // One-second pause after every stop, taken on the caller's thread.
            sleep(1000);
        } catch (Exception e) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "stopLEScan: Exception " + e.toString());
        }
    }

    /**
     * Routes a filtered advertisement down one of three paths: its advertised address equals
     * btAddress, it carries the auto-connect marker and belongs to autoConnectingScanner, or it is
     * offered to the notifier for manual connection. Records failing isZebraDeviceRecord are
     * dropped without a log entry.
     */
    private void processScanRecord(byte[] scanRecord, BluetoothDevice device) {
        if(isZebraDeviceRecord(scanRecord)) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult it is a Zebra device " + DebugConfig.GetLogHexString(scanRecord));

            //This function returns the MAC address in colon separated format
            String advertisingBTAddress = getBTAddressFromAdvertisedData(scanRecord);

            // Colons removed to match the form setBtAddress stores; while btAddress is null the
            // comparison below never matches.
            String advertisedBtAddress = advertisingBTAddress.replace(":", "");

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult My MAC = " + btAddress + " advertised MAC= " + advertisedBtAddress);

            if (advertisedBtAddress.equalsIgnoreCase(btAddress)) {
                // Any device on the GATT profile counts as already connected, so no second link is
                // started while one exists.
                if(mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0) {
                    // It is already connected.
                    BluetoothDevice btDev = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).get(0);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult  Device already connected " + btDev.getName());
                } else {
                    // The first sighting posts GATT_DEV_FOUND and records the device; repeats of
                    // the same device are ignored until connect or disconnect clears
                    // connectingDevice, while a different device replaces it and posts its own
                    // connect.
                    if (connectingDevice == null) {
                        //Connect the device
                        Intent remoteEvent = new Intent();
                        remoteEvent.putExtra(EXTRA_DEVICE, device);
                        leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DEV_FOUND, remoteEvent));

                        connectingDevice = device;
                    } else {
                        if (connectingDevice.getAddress().equals(device.getAddress())) {
                            // It is in connecting state.
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult  Device; Address = " + device.getAddress() + " is in connecting state.");
                        } else {
                            // It is connecting to another device.
                            Intent remoteEvent = new Intent();
                            remoteEvent.putExtra(EXTRA_DEVICE, device);
                            leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DEV_FOUND, remoteEvent));

                            connectingDevice = device;
                        }
                    }
                }
            } else {
                // Reached only when the advertised address differs from btAddress.
                boolean isAutoConnect = isAutoConnect(scanRecord);
                //check if this is an auto connect device
                if(isAutoConnect) {
                    // Matches the advertiser against the scanner registered through
                    // setAutoConnectingScanner, comparing addresses case-insensitively; the
                    // connect logic below mirrors the btAddress path, and a match returns without
                    // offering the device for manual connection.
                    if(autoConnectingScanner != null &&
                            autoConnectingScanner.hwDevice.getAddress().equalsIgnoreCase(device.getAddress())) {
                        if(mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0) {
                            // It is already connected.
                            BluetoothDevice btDev = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).get(0);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult  Device already connected " + btDev.getName());
                        } else {
                            if (connectingDevice == null) {
                                //Connect the device
                                Intent remoteEvent = new Intent();
                                remoteEvent.putExtra(EXTRA_DEVICE, device);
                                leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DEV_FOUND, remoteEvent));

                                connectingDevice = device;
                            } else {
                                if (connectingDevice.getAddress().equals(device.getAddress())) {
                                    // It is in connecting state.
                                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult  Device; Address = " + device.getAddress() + " is in connecting state.");
                                } else {
                                    // It is connecting to another device.
                                    Intent remoteEvent = new Intent();
                                    remoteEvent.putExtra(EXTRA_DEVICE, device);
                                    leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DEV_FOUND, remoteEvent));

                                    connectingDevice = device;
                                }
                            }
                        }
                        // Since auto connect it doesn't have to go to mainform.
                        return;
                    }
                }

                // BT Address is not found; make the device available for manual connection.
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult MAC address NOT found. Making it available for manual connection");
                // A device the notifier already reports as available is only logged, so repeated
                // advertisements do not announce it again.
                if (!sdkHandler.isAlreadyAvailable(device)) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult Device is not available. Making it available.");
                    sdkHandler.bluetoothLEDeviceAppeared(device);
                } else {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult Device is already available");
                }
            }
        }
    }

    /**
     * It validates if scan record is of a Zebra BT device
     */
    private boolean isZebraDeviceRecord(byte[] scanRecord) {
        // Records shorter than 16 bytes are rejected before any fixed index is read.
        if(scanRecord.length < 16) {
            return false;
        }

        // Two layouts are accepted, with bytes 3 then 25 either at offsets 3 and 4 or at offsets 0
        // and 1; in the second, the fields checked later sit three bytes earlier.
        if(!(((scanRecord[3] & 0xFF) == 3 && (scanRecord[4] & 0xFF) == 25) ||
                ((scanRecord[0] & 0xFF) == 3 && (scanRecord[1] & 0xFF) == 25))) {
            return false;
        }

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ScanCallback: onScanResult found a matching record");
        // Either index pair may match, whichever header was found above.
        if(((scanRecord[9] & 0xFF) == 241 && (scanRecord[10] & 0xFF) == 1) ||
                ((scanRecord[6] & 0xFF) == 241 && (scanRecord[7] & 0xFF) == 1)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same header test to pick the layout; the marker is 128 at index 17 in the offset-3
     * layout or 32 at index 14 in the offset-0 layout. Its only caller runs it after
     * isZebraDeviceRecord has required at least 16 bytes, so the header indices are in range.
     */
    private boolean isAutoConnect(byte[] scanRecord){
        if ((scanRecord[3] & 0xFF) == 3 && (scanRecord[4] & 0xFF) == 25) {
            if(scanRecord.length > 17 && (scanRecord[17] & 0xFF) == 128) {
                return true;
            }
        } else if((scanRecord[0] & 0xFF) == 3 && (scanRecord[1] & 0xFF) == 25) {
            if(scanRecord.length >= 14 && (scanRecord[14] & 0xFF) == 32) {
                return true;
            }
        }
        return false;
    }

    /**
     * function to retrieve the Bluetooth Address from the advertised response data.
     */
    private String getBTAddressFromAdvertisedData(byte[] scanRecord) {
        // Formats six address bytes in reverse order, indices 16 down to 11 or 13 down to 8, with
        // a colon after each and the last colon dropped; a record matching neither layout, or too
        // short, yields an empty string.
        StringBuilder btaddress =  new StringBuilder();
        if ((scanRecord[3] & 0xFF) == 3 && (scanRecord[4] & 0xFF) == 25) {
            // Copy the Bluetooth address from the response.
            if(scanRecord.length > 16) {
                for (int i = 16; i > 10; i--) {
                    btaddress.append(String.format("", scanRecord[i]));
                    btaddress.append(":");
                }
                if (btaddress.length() > 1) {
                    btaddress.deleteCharAt(btaddress.length() - 1);
                }
            }
        } else if((scanRecord[0] & 0xFF) == 3 && (scanRecord[1] & 0xFF) == 25) {
            // Copy the Bluetooth address from the response.
            if(scanRecord.length >= 13) {
                for (int i = 13; i > 7; i--) {
                    btaddress.append(String.format("", scanRecord[i]));
                    btaddress.append(":");
                }
                if (btaddress.length() > 1) {
                    btaddress.deleteCharAt(btaddress.length() - 1);
                }
            }
        }
        return btaddress.toString().toUpperCase();
    }

    /**
     * Connects the Scanner using GATT
     */
    public boolean connectGATT(BluetoothDevice device) {
        // Connects with autoConnect true and keeps the client in mBluetoothGatt; true means only
        // that a connect was started for a non-null device, and the outcome arrives later in
        // onConnectionStateChange.
        if(device != null) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGATT: connecting to " + device.getName());
            // From Marshmallow the LE transport is requested directly, on Lollipop through
            // reflection, and earlier versions use the call without a transport.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGATT: Marshmallow or above. Use TRANSPORT_LE");
                mBluetoothGatt = device.connectGatt(context, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGATT: Lollipop. Use TRANSPORT_LE using reflection");
                mBluetoothGatt = connectGattUsingReflection(device, context, true, mGattCallback);
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGATT: below Lollipop. Use connectGatt with no transport.");
                mBluetoothGatt = device.connectGatt(context, true, mGattCallback);
            }
            return true;
        }
        return false;
    }

    private BluetoothGatt connectGattUsingReflection(BluetoothDevice btDevice, Context context, boolean autoConnect
            , BluetoothGattCallback mGattCallback){
        Method method = null;
        BluetoothGatt bluetoothGatt = null;
        try {
            // Looks up the four-argument connectGatt by reflection; a lookup or invoke failure, or
            // a null result, falls back to the three-argument call without a transport.
            Class[] paramTypes = new Class[] { Context.class, boolean.class, BluetoothGattCallback.class,int.class};
             method = btDevice.getClass().getMethod("connectGatt", paramTypes);
        }catch (NoSuchMethodException e){
            e.printStackTrace();
        }
        if(method != null) {
            try {
                bluetoothGatt = (BluetoothGatt) method.invoke(btDevice,
                        context, autoConnect, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } catch (IllegalAccessException | NullPointerException | InvocationTargetException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if(bluetoothGatt == null){
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connectGattUsingReflection: Reflection method didn't work. Use the generic one.");
            bluetoothGatt = btDevice.connectGatt(context, autoConnect, mGattCallback);
        }
        return bluetoothGatt;
    }

    /**
     * function to disconnect the GATT
     */
    private void disconnectGATT() {
        // A message cut short by the drop is not continued by the next connection's data.
        firstPacket = true;
        // Clearing the stored value to "0" means a later launch window finds no device to
        // reconnect to.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(HW_SERIAL_NUMBER, "0");
        editor.apply();
        if(mBluetoothGatt != null) {
            // Only requests the disconnect; the client is closed in the GATT_DISCONNECTED handler
            // once the callback reports the state change.
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Bluetooth GATT callback functionality to handle the scanner connect, disconnect, services found etc.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Runs on a Binder thread; connect and disconnect are forwarded to leEventHandler, so
        // connection setup happens on the handler's thread.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onConnectionStateChange status = " + status + " newState = " + newState);
            if(newState == BluetoothGatt.STATE_CONNECTED) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onConnectionStateChange STATE_CONNECTED");
                Intent remoteEvent = new Intent();
                remoteEvent.putExtra(EXTRA_DEVICE, gatt.getDevice());
                leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_CONNECTED, remoteEvent));
            } else if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onConnectionStateChange STATE_DISCONNECTED");
                // On disconnect the stored value is cleared, the bond removed and the application
                // told before the handler closes the GATT client.
                disconnectGATT();
                unpairScanner(gatt.getDevice());
                scannerEventsCallback.onScannerDisconnect();
                Intent remoteEvent = new Intent();
                remoteEvent.putExtra(EXTRA_DEVICE, gatt.getDevice());
                leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_DISCONNECTED, remoteEvent));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onServicesDiscovered");
            Intent remoteEvent = new Intent();
            // Posted whatever the discovery status, so enumeration runs on whatever services
            // getServices then reports.
            leEventHandler.sendMessage(leEventHandler.obtainMessage(GATT_SERVICES_DISCOVERED, remoteEvent));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicRead");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicChanged: UUID = " + characteristic.getUuid() + " Data = " + DebugConfig.GetLogHexString(characteristic.getValue()));
            // Only INFO_INPUT notifications are processed; every other characteristic change is
            // just logged.
            String characteristicUUID = characteristic.getUuid().toString();
            byte[] data = characteristic.getValue();
            if (UUID_INFO_INPUT.equalsIgnoreCase(characteristicUUID)) {
                //Process the data.
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "GATT_CHARACTERISTICS_CHANGED UUID_INFO_INPUT received");
                // A null value, or a first packet too short to hold the two length bytes, is
                // dropped without changing the reassembly state, though it still uses up a credit
                // below.
                if (data == null || (firstPacket && data.length < LE_SERIAL_SDU_LENGTH_LEN)) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "UUID_INFO_INPUT: Incomplete packet ignored.");
                } else if (firstPacket) {
                    // The first two bytes hold the packet length, low byte first
                    packetLength = 0;
                    // Example: first bytes 0x2C and 0x01 give 0x01 << 8 | 0x2C = 300, so a
                    // 300-byte buffer is allocated because 300 exceeds 20.
                    int byte0 = data[0] & 0xFF;
                    int byte1 = data[1] & 0xFF;
                    packetLength = byte1 << 8;
                    packetLength |= byte0;
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "UUID_INFO_INPUT: First packet. Length=" + packetLength);
                    firstPacket = false;
                    if (packetLength > LE_SERIAL_CLIENT_MPS) {
                        tmpBuffer = new byte[packetLength];
                    }
                    currentLength = 0;
                    tmpBuffer = ensureBufferCapacity(tmpBuffer, data.length);

                    // The two length bytes are copied along with the payload and counted in
                    // currentLength.
                    System.arraycopy(data, 0, tmpBuffer, 0, data.length);
                    currentLength += data.length;
                } else {
                    tmpBuffer = ensureBufferCapacity(tmpBuffer, currentLength + data.length);
                    System.arraycopy(data, 0, tmpBuffer, currentLength, data.length);
                    currentLength += data.length;
                }
                // With packetLength 45 and notifications of 20, 20 and 5 bytes, currentLength
                // reaches 20, 40 and then 45, and the third call passes all 45 bytes on. A message
                // that fits in its first notification is passed on at once.
                if (!firstPacket && currentLength >= packetLength) {
                    //Send the message only when it reached full packet length is met.
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "tmpBuffer ", DebugConfig.GetLogHexString(tmpBuffer));

                    connectedScanner.readDataFromScanner(tmpBuffer, currentLength);

                    // Fresh state so the next notification is read as the first packet of a new
                    // message.
                    tmpBuffer = new byte[LE_SERIAL_CLIENT_MPS];
                    currentLength = 0;
                    packetLength = 0;
                    firstPacket = true;
                }

                // Every INFO_INPUT notification costs one credit; no top-up is requested while the
                // scanner reports a firmware update in progress.
                localCredits--;
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicChanged: " + "localCredits = " + localCredits);
                if(!connectedScanner.isFirmwareUpdateInProgress()) {
                    if (localCredits <= LE_SERIAL_CLIENT_CREDIT_THRESHOLD) {
                        requestCredits();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicWrite");
            // Completion of the connection-request write is reported to the handler two seconds
            // later; other writes count down connectedScanner's signalCharacteristicWrite latch,
            // whatever their status.
            if (UUID_CONNECTION_REQUEST.equalsIgnoreCase(characteristic.getUuid().toString())) {
                Intent remoteEvent = new Intent();
                remoteEvent.putExtra(EXTRA_CHARACTERISTICS, characteristic.getUuid().toString());
                remoteEvent.putExtra(EXTRA_CHARACTERISTICS_DATA, characteristic.getValue());
                leEventHandler.sendMessageDelayed(leEventHandler.obtainMessage(GATT_CHARACTERISTICS_WRITE, remoteEvent), 2000);
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onCharacteristicWrite  characteristic = " + characteristic.getUuid() + " data = " + DebugConfig.GetLogHexString(characteristic.getValue()));

                if(connectedScanner != null) {
                    connectedScanner.signalCharacteristicWrite.countDown();
                }

            }

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onDescriptorWrite. UUID = " + descriptor.getUuid().toString() + " status = " + status);
            // Wakes writeDescriptors, which issues each write while holding this lock and then
            // waits on it; this block cannot enter until wait releases the lock, so the wakeup is
            // not missed. Completions with no waiter, such as the writes made during enumeration,
            // wake nobody.
            synchronized (WAIT_OBJECT_DESCRIPTOR_WRITE) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onDescriptorWrite. notify WAIT_OBJECT_DESCRIPTOR_WRITE");
                WAIT_OBJECT_DESCRIPTOR_WRITE.notify();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onMtuChanged");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "BluetoothGattCallback: onReadRemoteRssi");
        }
    };

    /**
     * Lock and wait object shared by writeDescriptors and onDescriptorWrite.
     */
    private static final Object WAIT_OBJECT_DESCRIPTOR_WRITE = new Object();

    /**
     * Returns the same array when it is big enough, otherwise a copy of the required length
     * keeping the old contents; a 20-byte buffer with 24 required gives a 24-byte copy.
     */
    private static byte[] ensureBufferCapacity(byte[] buffer, int required) {
        if (required > buffer.length) {
            return Arrays.copyOf(buffer, required);
        }
        return buffer;
    }

    /**
     * Enumerates the Services and characteristics of the connected scanner.
     */
    private void enumerateServicesAndCharacteristics() {
        // Runs on the handler thread. In the LE serial service each expected characteristic is
        // stored with local notification turned on, and for the three input-side ones every
        // descriptor is written with the enable value and followed by a pause of 2 s up to
        // Marshmallow or 1 s after.
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: Started");
        List<BluetoothGattService> gattServices;
        gattServices = mBluetoothGatt.getServices();

        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().toLowerCase().equals(LE_SERIAL_SERVICE)) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: LE_SERIAL_SERVICE found. Enumerating Characteristics");
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {

                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_CONNECTION_REQUEST)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CONNECTION_REQUEST found.");
                        btGCConnectionRequest = gattCharacteristic;
                        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                    }
                    if (gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_CONNECTION_RESPONSE)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CONNECTION_RESPONSE found.");
                        btGCConnectionResponse = gattCharacteristic;
                        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                        for (BluetoothGattDescriptor bluetoothGattDescriptor : btGCConnectionResponse.getDescriptors()) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDConnectionResponse initiated.");
                            btGDConnectionResponse = bluetoothGattDescriptor;
                            btGDConnectionResponse.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean ret = mBluetoothGatt.writeDescriptor(btGDConnectionResponse);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + DebugConfig.GetLogHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + " UUID = " + btGDConnectionResponse.getUuid() + " returns " + ret);
                            // Android's GATT client handles one request at a time, so the pause
                            // gives each descriptor write time to finish before the next is
                            // issued.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                sleep(2000);
                            } else {
                                sleep(1000);
                            }
                        }
                    }
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_CREDIT_OUTPUT)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CREDIT_OUTPUT found.");
                        btGCCreditOutput = gattCharacteristic;
                        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                    }

                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_CREDIT_INPUT)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_CREDIT_INPUT found.");
                        btGCCreditInput = gattCharacteristic;
                        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                        for (BluetoothGattDescriptor bluetoothGattDescriptor : btGCCreditInput.getDescriptors()) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDCreditInput initiated.");
                            btGDCreditInput = bluetoothGattDescriptor;
                            btGDCreditInput.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean ret = mBluetoothGatt.writeDescriptor(btGDCreditInput);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + DebugConfig.GetLogHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + " UUID = " + btGDCreditInput.getUuid() + " returns " + ret);
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                sleep(2000);
                            } else {
                                sleep(1000);
                            }
                        }
                    }
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_INFO_OUTPUT)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_INFO_OUTPUT found.");
                        btGCInfoOutput = gattCharacteristic;
                        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                    }
                    if(gattCharacteristic.getUuid().toString().toLowerCase().equals(UUID_INFO_INPUT)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: UUID_INFO_INPUT found.");
                        btGCInfoInput = gattCharacteristic;
                        mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
                        for (BluetoothGattDescriptor bluetoothGattDescriptor : btGCInfoInput.getDescriptors()) {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics: btGDInfoInput initiated.");
                            btGDInfoInput = bluetoothGattDescriptor;
                            btGDInfoInput.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean ret = mBluetoothGatt.writeDescriptor(btGDInfoInput);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateServicesAndCharacteristics writeDescriptors:" + DebugConfig.GetLogHexString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + " UUID = " + btGDInfoInput.getUuid() + " returns " + ret);
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                sleep(2000);
                            } else {
                                sleep(1000);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the interrupt flag instead of clearing it, so a later sleep or wait on the same
     * thread returns at once.
     */
    private void sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * writes descriptors of the selected characteristics.
     */
    private synchronized void writeDescriptors() {
        // Write the data for notifying the characteristics

        char[] value = new char[2];
        // Chars 1 and 0 encoded through ISO-8859-1, where each char below 256 becomes one byte,
        // give the same two bytes as ENABLE_NOTIFICATION_VALUE.
        value[0] = (char) (1);
        value[1] = (char) (0);

        byte[] valueArry = null;
        boolean ret;

        try {
            valueArry = String.valueOf(value, 0, 2).getBytes("ISO-8859-1");

            // The three descriptors are written in turn, each waiting up to 30 s for
            // onDescriptorWrite; a missing descriptor is logged and skipped. The method is
            // synchronized on the manager, as is sendConnectionRequest.
            if (btGDConnectionResponse != null) {
                ret = btGDConnectionResponse.setValue(valueArry);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "btGDConnectionResponse.setValue returns:" + ret);
                synchronized (WAIT_OBJECT_DESCRIPTOR_WRITE) {
                    ret = mBluetoothGatt.writeDescriptor(btGDConnectionResponse);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + DebugConfig.GetLogHexString(valueArry) + " UUID = " + btGDConnectionResponse.getUuid() + " returns " + ret);
                    try {
                        WAIT_OBJECT_DESCRIPTOR_WRITE.wait(STATUS_WAITING_TIMEOUT);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "writeDescriptors btGDConnectionResponse is null");
            }

            if (btGDCreditInput != null) {
                btGDCreditInput.setValue(valueArry);
                synchronized (WAIT_OBJECT_DESCRIPTOR_WRITE) {
                    ret = mBluetoothGatt.writeDescriptor(btGDCreditInput);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + DebugConfig.GetLogHexString(valueArry) + " UUID = " + btGDCreditInput.getUuid() + " returns " + ret);
                    try {
                        WAIT_OBJECT_DESCRIPTOR_WRITE.wait(STATUS_WAITING_TIMEOUT);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "writeDescriptors btGDCreditInput is null");
            }

            if (btGDInfoInput != null) {
                btGDInfoInput.setValue(valueArry);
                synchronized (WAIT_OBJECT_DESCRIPTOR_WRITE) {
                    ret = mBluetoothGatt.writeDescriptor(btGDInfoInput);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDescriptors:" + DebugConfig.GetLogHexString(valueArry) + " UUID = " + btGDInfoInput.getUuid() + " returns " + ret);
                    try {
                        WAIT_OBJECT_DESCRIPTOR_WRITE.wait(STATUS_WAITING_TIMEOUT);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            } else {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "writeDescriptors btGDInfoInput is null");
            }
            // One more second after the last write, before the caller sends the connection
            // request.
            sleep(1000);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reassembly state, static and so shared by all instances; firstPacket is set back to true by
     * disconnectGATT and after each completed message.
     */
    private static final long STATUS_WAITING_TIMEOUT = 30000L;
    private static int currentLength = 0;
    private static int packetLength = 0;
    private static boolean firstPacket = true;

    /**
     * Sends the Connection Request from host to the scanner to enable the data transmission
     */
    private synchronized void sendConnectionRequest() {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendConnectionRequest: Started.");

        // Skipped when the service had no request characteristic; the GATT_SERVICES_DISCOVERED
        // handler checks the same before calling.
        if (btGCConnectionRequest != null) {
            char[] creditBasedConnectReq = {};
            try {
                // Six chars of the request encoded through ISO-8859-1, one byte each, become the
                // characteristic value.
                btGCConnectionRequest.setValue(String.valueOf(creditBasedConnectReq, 0, 6).getBytes("ISO-8859-1"));
                //Perform the connection Request here

                boolean ret = mBluetoothGatt.writeCharacteristic(btGCConnectionRequest);
                // Credits return to the initial 60 as soon as the write is issued, before it
                // completes.
                localCredits = LE_SERIAL_CLIENT_INITIAL_CREDITS;
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendConnectionRequest: writeCharacteristic Data = " + DebugConfig.GetLogHexString(String.valueOf(creditBasedConnectReq, 0, 6).getBytes("ISO-8859-1")) + " UUID = " + btGCConnectionRequest.getUuid() + " returns " + ret + ".");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs disconnectGATT for whatever link this manager holds; the scanner argument is not read.
     */
    public void disconnect(BluetoothLEScanner btleScanner){
        disconnectGATT();
    }

    /**
     * Static nested Handler that reaches the manager through an explicit reference; every message
     * posted in this class carries an Intent in obj.
     */
    static class LEEventHandler extends Handler {
        private final BluetoothLEManager bluetoothLEManager;

        LEEventHandler(BluetoothLEManager _bluetoothLEManager) {
            bluetoothLEManager = _bluetoothLEManager;
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            switch (msg.what) {
                // Posted by processScanRecord; connects from the handler's thread.
                case GATT_DEV_FOUND: {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_DEV_FOUND received");
                    BluetoothDevice btDevice = intent.getParcelableExtra(EXTRA_DEVICE);
                    if (btDevice != null) {
                        bluetoothLEManager.connectGATT(btDevice);
                    }
                    break;
                }
                // connectedScanner is created once per link through the notifier, and
                // discoverServices then leads to GATT_SERVICES_DISCOVERED; a repeated connected
                // event with a scanner already set only clears connectingDevice.
                case GATT_CONNECTED: {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_CONNECTED received");
                    connectingDevice = null;
                    BluetoothDevice btDevice = intent.getParcelableExtra(EXTRA_DEVICE);
                    if(bluetoothLEManager.connectedScanner == null) {
                        if (bluetoothLEManager.mBluetoothGatt != null) {
                            bluetoothLEManager.connectedScanner = sdkHandler.bluetoothLEDeviceAppeared(btDevice);
                            bluetoothLEManager.mBluetoothGatt.discoverServices(); //This will discover services and call gatt callback onServicesDiscovered.
                        }
                    }
                    break;
                }
                // Closing the client and clearing connectedScanner lets the next GATT_CONNECTED
                // build a new scanner object.
                case GATT_DISCONNECTED: {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_DISCONNECTED received");
                    connectingDevice = null;
                    sdkHandler.btleDeviceDisconnected();
                    if (bluetoothLEManager.mBluetoothGatt != null) {
                        bluetoothLEManager.mBluetoothGatt.close();
                    }
                    bluetoothLEManager.connectedScanner = null;
                    break;
                }
                // Enumeration runs on this thread; descriptor writes and the connection request
                // run on a new thread because writeDescriptors blocks in wait, and the request
                // goes out only after all three writes complete or time out.
                case GATT_SERVICES_DISCOVERED:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_SERVICES_DISCOVERED received");
                    bluetoothLEManager.enumerateServicesAndCharacteristics();
                    //Writing the Descriptors for notification purposes. Do it in the background.
                    new Thread() {
                        @Override
                        public void run() {
                            bluetoothLEManager.writeDescriptors();
                            if (bluetoothLEManager.btGCConnectionRequest != null) {
                                bluetoothLEManager.sendConnectionRequest();
                            }
                        }
                    }.start();
                    break;
                // Only a CONNECTION_RESPONSE change wires the characteristics and client into
                // connectedScanner and reports it connected to the notifier.
                case GATT_CHARACTERISTICS_CHANGED: {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_CHARACTERISTICS_CHANGED received");
                    String characteristics = intent.getStringExtra(EXTRA_CHARACTERISTICS);
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "GATT_CHARACTERISTICS_CHANGED: UUID = " + characteristics);
                    if (UUID_CONNECTION_RESPONSE.equalsIgnoreCase(characteristics)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "GATT_CHARACTERISTICS_CHANGED UUID_CONNECTION_RESPONSE received");
                        bluetoothLEManager.connectedScanner.setOutCharacteristic(bluetoothLEManager.btGCInfoOutput);
                        bluetoothLEManager.connectedScanner.setBTGatt(bluetoothLEManager.mBluetoothGatt);
                        bluetoothLEManager.connectedScanner.setOutCharacteristicCredit(bluetoothLEManager.btGCCreditOutput);
                        sdkHandler.makeConnected(bluetoothLEManager.connectedScanner);
                    }
                    break;
                }
                // Arrives two seconds after the connection-request write completes;
                // connectedScanner gets the info-output and credit-output characteristics and the
                // GATT client, and the notifier then marks it connected.
                case GATT_CHARACTERISTICS_WRITE:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_CHARACTERISTICS_WRITE received");
                    String characteristics = intent.getStringExtra(EXTRA_CHARACTERISTICS);
                    if (UUID_CONNECTION_REQUEST.equalsIgnoreCase(characteristics)) {
                        if(bluetoothLEManager.connectedScanner != null) {
                            bluetoothLEManager.connectedScanner.setOutCharacteristic(bluetoothLEManager.btGCInfoOutput);
                            bluetoothLEManager.connectedScanner.setBTGatt(bluetoothLEManager.mBluetoothGatt);
                            bluetoothLEManager.connectedScanner.setOutCharacteristicCredit(bluetoothLEManager.btGCCreditOutput);
                            sdkHandler.makeConnected(bluetoothLEManager.connectedScanner);
                        }
                    }
                    break;
                // Only logged.
                case GATT_DESCRIPTOR_WRITE:
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "LEEventHandler GATT_DESCRIPTOR_WRITE received");
                    break;
            }
        }
    }

    /**
     * Starts a new credit task unless the previous one is still RUNNING, so these calls never
     * overlap two top-ups; a finished task is replaced because an AsyncTask can execute only once.
     */
    private void requestCredits() {
        if(asyncTaskCreditSender != null) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "requestCredits: asyncTaskCreditSender is not null status = " + asyncTaskCreditSender.getStatus());
            if (asyncTaskCreditSender.getStatus() != AsyncTask.Status.RUNNING) {
                asyncTaskCreditSender = new AsyncTaskCreditSender(this);
                asyncTaskCreditSender.execute(this);
            }
        } else {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "requestCredits: asyncTaskCreditSender is null. Create a new one.");
            asyncTaskCreditSender = new AsyncTaskCreditSender(this);
            asyncTaskCreditSender.execute(this);
        }
    }

    /**
     * Inner class that still receives the manager explicitly and works only through that
     * reference.
     */
    private class AsyncTaskCreditSender extends AsyncTask<BluetoothLEManager, Boolean, Boolean> {
        BluetoothLEManager bluetoothLEManager;

        AsyncTaskCreditSender(BluetoothLEManager bluetoothLEManager) {
            this.bluetoothLEManager = bluetoothLEManager;
        }

        @Override
        protected Boolean doInBackground(BluetoothLEManager... params) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "AsyncTaskCreditSender: doInBackground requesting credit");
            // Asks for the shortfall from 60, so 28 credits left requests 32; localCredits is read
            // when the task runs, so notifications arriving after the request enlarge it.
            int requiredCredits = LE_SERIAL_CLIENT_INITIAL_CREDITS - localCredits;
            return bluetoothLEManager.connectedScanner.sendConnectionCredits(requiredCredits);
        }
    }

    /**
     * Static field, so the registered auto-connect scanner applies to every instance.
     */
    public void setAutoConnectingScanner(BluetoothLEScanner _autoConnectingScanner){
        autoConnectingScanner = _autoConnectingScanner;
    }

    /**
     * Removes the bond by calling the hidden removeBond method through reflection; any failure is
     * only logged, and a null device does nothing.
     */
    private void unpairScanner(BluetoothDevice device) {
        if (device != null) {
            try {
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
            } catch (Exception e) {
                Log.e(TAG, "**************************************** unpairDevice Exception occurred");
            }
        }
    }
}
