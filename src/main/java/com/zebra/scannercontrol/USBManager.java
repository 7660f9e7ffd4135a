/*
 * Finds attached USB scanners through the system UsbManager and turns each one this app may
 * already talk to into a scanner object added to a caller's set, with one scan for SNAPI devices
 * and one for CDC devices. Both scans match devices by vendor and product ID, skip any device the
 * SDKHandler already tracks, and add a device only after its initialize call succeeds. A matching
 * device without permission is not added; instead a permission request goes out, and a shared
 * receiver later hands a granted device to SDKHandler.usbDeviceAppeared. The handler, context and
 * UsbManager are static, so the constructor and setNotifier must run before a scan meets a
 * permitted device or a grant comes back.
 */
package com.zebra.scannercontrol;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class USBManager {

    /**
     * Static even though the constructor sets it, so all instances share the class's simple name.
     */
    private static String TAG;
    /**
     * Null until setNotifier runs; both scans and the permission receiver call it directly, so it
     * must be set before a permitted matching device is scanned or a permission grant arrives.
     */
    private static SDKHandler sdkHandler = null;
    /**
     * Fetched again from the system service at the start of each scan and read by the receiver
     * when it passes a granted device to the handler.
     */
    private static UsbManager mUSBManager = null;
    private static Context context = null ;

    /**
     * The context is static, so building another instance replaces the context every instance uses
     * for scanner objects, pending intents and receiver registration.
     */
    public USBManager(Context _context){
        this.TAG = this.getClass().getSimpleName();
        context = _context;
    }

    /**
     * Adds to the given set and never removes from it, so a reused set keeps earlier entries and
     * the size logged at the end counts them too. If the system returns no UsbManager the set is
     * left untouched.
     */
    public void getAvailableScannersList(Set<USBScanner> scannersList ){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Started");
        mUSBManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if(mUSBManager != null) {
            HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() System has " + deviceList.size() + " USB devices");
            UsbDevice device = null;
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Device "
                        + device.getDeviceName() + " vendorID is "
                        + device.getVendorId() + " productID is "
                        + device.getProductId());
                // Both IDs must match; a device with this vendor ID but the CDC product ID is left
                // to getAvailableCdcScannersList.
                if (device.getVendorId() == SYMBOL_VENDOR_ID && device.getProductId() == SNAPI_PRODUCT_ID) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Matching device found");
                    if (mUSBManager.hasPermission(device)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() manager has permissions to communicate with the device");
                        // Skipping devices the handler already tracks keeps a repeated scan from
                        // building a second scanner object for the same hardware.
                        if(sdkHandler.isAlreadyAvailable(device)){
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Device is already available");
                        }else {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Creating a new USB device object");
                            USBScanner usbScanner = new USBScanner(context);
                            // Here both the display name and the internal name are the system
                            // device path, unlike the CDC scan, which prefers the product name.
                            usbScanner.setScannerName(device.getDeviceName());
                            usbScanner.setInternalName(device.getDeviceName());
                            usbScanner.setProductID(device.getProductId());
                            usbScanner.setVendorID( device.getVendorId());
                            usbScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_SNAPI);
                            usbScanner.setmUSBManager(mUSBManager);
                            usbScanner.setmHWDevice(device);
                            // Runs after every setter; if it returns false the object is dropped
                            // and the device is tried again only on a later scan.
                            if(usbScanner.initialize(sdkHandler)){
                                scannersList.add(usbScanner);
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() " + usbScanner.getScannerName()+" has added in to the scannerList");
                            }else{
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() "+usbScanner.getScannerName()+" Unable to initialize. Ignore that. ");
                            }
                        }
                    } else {
                        // A device without permission is not added in this pass; it reaches the
                        // handler only through the receiver once access is granted.
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Matching device found and permission requested");
                        PendingIntent mPermissionIntent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // Request code 0 and one fixed action give the same PendingIntent for
                            // every device, so the receiver tells devices apart only by
                            // EXTRA_DEVICE. From Android 12 (S) a mutability flag must be given:
                            // FLAG_MUTABLE, so that the system can fill in the device and the
                            // grant, with the intent kept to this app's package.
                            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                        } else {
                            // Before Android 12 no mutability flag is required, so flags 0 is
                            // passed and the intent is not limited to this package.
                            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        }
                        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                        // Registering before requestPermission means the result broadcast cannot
                        // arrive while no receiver is listening. It is registered once, for both scans.
                        registerPermissionReceiver(filter);
                        // The call returns at once; the answer comes later as an
                        // ACTION_USB_PERMISSION broadcast to mUsbPermissionReceiverInit.
                        mUSBManager.requestPermission(device, mPermissionIntent);
                    }
                }
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Completed and found " + scannersList.size() + " USB Scanners that has permissions");
        }
    }



    /**
     * Follows the same steps as getAvailableScannersList but matches USB_CDC_PRODUCT_ID and builds
     * USBCDCScanner objects with the CDC connection type. Its log lines carry the
     * getAvailableScannersList() prefix, so logs alone do not tell the two scans apart.
     */
    public  void getAvailableCdcScannersList(Set<USBCDCScanner> scannersList ){
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() Started");
        mUSBManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if(mUSBManager != null){
            HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() System has "+deviceList.size()+" USB devices");
            UsbDevice device = null;
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() Device "
                        +device.getDeviceName()+" vendorID is "
                        +device.getVendorId()+" productID is "
                        +device.getProductId());
                if(device.getVendorId() == SYMBOL_VENDOR_ID && device.getProductId() == USB_CDC_PRODUCT_ID ) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() Matching device found") ;
                    if (mUSBManager.hasPermission(device)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() manager has permissions to communicate with the device");
                        if(sdkHandler.isAlreadyAvailable(device)){
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() Device is already available");
                        }else {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() Creating a new USB device object");
                            USBCDCScanner usbScanner = new USBCDCScanner(context);
                            usbScanner.setInternalName(device.getDeviceName());
                            usbScanner.setProductID(device.getProductId());
                            usbScanner.setVendorID( device.getVendorId());
                            // getProductName exists only from API 21 (Lollipop), so older releases
                            // fall back to the device path; the product name comes from the
                            // device's descriptor and can be null.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                usbScanner.setScannerName(device.getProductName());
                            }else{
                                usbScanner.setScannerName(device.getDeviceName());
                            }
                            usbScanner.setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_USB_CDC);
                            usbScanner.setmUSBManager(mUSBManager);
                            usbScanner.setmHWDevice(device);

                            if(usbScanner.initialize(sdkHandler)){
                                scannersList.add(usbScanner);
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() " + usbScanner.getScannerName()+" has added in to the scannerList");
                            }else{
                                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() "+usbScanner.getScannerName()+" Unable to initialize. Ignore that. ");
                            }
                        }
                    } else {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() Matching device found and permission requested");
                        PendingIntent mPermissionIntent;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                        } else {
                            mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        }
                        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                        registerPermissionReceiver(filter);
                        mUSBManager.requestPermission(device, mPermissionIntent);
                    }
                }
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"getAvailableScannersList() Completed and found "+scannersList.size()+" USB Scanners that has permissions");
        }
    }


    //region# Usage
    public void setNotifier(SDKHandler _sdkHandler){
        // The receiver reads the same static field, so replacing the handler also redirects later
        // permission grants to the new one.
        sdkHandler =_sdkHandler ;
    }
    //endregion



    //region# Private Utils
    private boolean permissionReceiverRegistered = false;

    /**
     * The flag is per instance while the context is static, so each USBManager instance registers
     * its own receiver the first time one of its scans requests permission. RECEIVER_NOT_EXPORTED
     * keeps broadcasts from other apps from reaching it.
     */
    private void registerPermissionReceiver(IntentFilter filter) {
        if (!permissionReceiverRegistered) {
            ContextCompat.registerReceiver(context, mUsbPermissionReceiverInit, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            permissionReceiverRegistered = true;
        }
    }

    /**
     * One receiver serves both scans and cannot tell which scan asked; every granted device goes
     * to usbDeviceAppeared with whatever UsbManager the last scan fetched.
     */
    private final BroadcastReceiver mUsbPermissionReceiverInit = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action check keeps any other broadcast that reaches this receiver from being
            // handled as a permission result.
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself, so handling of one result on this receiver
                // finishes before another starts.
                synchronized (this) {
                    UsbDevice device  = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing grant extra counts as denied; a denial is only logged, and the
                    // next scan that finds the device asks again.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A grant that carries no device extra is dropped without a log line.
                        if(device != null){
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"mUsbPermissionReceiverInit() Permission received. Scanner appeared event sent");
                            sdkHandler.usbDeviceAppeared(device, mUSBManager);
                        }
                    }
                    else {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"mUsbPermissionReceiverInit() Permission NOT received.");
                    }
                }
            }
        }
    };

    //endregion


    //region# Constants
    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Compared with UsbDevice vendor and product IDs; the SNAPI and CDC scans share the vendor ID
     * and differ only in product ID.
     */
    public final static int SNAPI_PRODUCT_ID = 0x1900;
    public final static int SYMBOL_VENDOR_ID = 0x05e0;
    public final static int USB_CDC_PRODUCT_ID = 0x1701;

    //endregion
}
