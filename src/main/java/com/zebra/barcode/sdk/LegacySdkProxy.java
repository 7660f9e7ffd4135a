/*
 * Wraps one process-wide SDKHandler from the Zebra scanner control library, which every instance
 * and static caller shares. init creates it once, and every other call needs it to exist: the
 * instance methods throw NullPointerException when it is missing and getSdk throws AssertionError.
 * Each listing method first disables the handler's operational mode and then switches it to one
 * transport. It then reads the active and available scanner lists and maps each entry into a
 * BarcodeScannerInfo tagged with that transport. getScannerId turns a hardware serial into the
 * numeric id that connect and disconnect take, and any non-success SDK result listed in the shared
 * status switch is raised as BarcodeScannerSdkException.
 */
package com.zebra.barcode.sdk;

import android.content.Context;

import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.SDKHandler;

import java.util.ArrayList;
import java.util.List;

final class LegacySdkProxy {
    private Context context;

    /**
     * Static, so every LegacySdkProxy sees the same handler; it is set once by init and never
     * cleared here, so a later init with another Context still returns the first handler.
     */
    private static SDKHandler sdkHandler = null;


    LegacySdkProxy(Context context) {
        super();
        this.context = context;
    }

    //---------------INITIALIZATION---------------//

    public static SDKHandler getSdk() {
        // Does not create the handler. AssertionError is an Error, not an Exception, so a catch
        // (Exception) around this call will not catch it.
        if (null == sdkHandler) {
            throw new AssertionError("You have to initialize SDK first");
        }
        return sdkHandler;
    }

    /**
     * synchronized so two first callers cannot both see null and build two handlers; scanner
     * detection is turned on only at creation, not on later calls.
     */
    public static synchronized SDKHandler init(Context context) {
        if (sdkHandler == null) {
            sdkHandler = new SDKHandler(context);
            sdkHandler.dcssdkEnableAvailableScannersDetection(true);
        }
        return sdkHandler;
    }

    //---------------METHODS---------------//

    String getSdkVersion() {
        String sdkVersion = null;
        // When the handler is missing this throws instead of returning, so the null start value is
        // never returned.
        if (sdkHandler != null) {
            sdkVersion = sdkHandler.dcssdkGetVersion();

        } else {
            throw new NullPointerException("You have to initialize SDK first");
        }
        return sdkVersion;
    }

    ArrayList<BarcodeScannerInfo> getBluetoothScanners() throws BarcodeScannerSdkException {
        ArrayList<BarcodeScannerInfo> bluetoothScannerInfoArr = null;
        if (sdkHandler != null) {

            // Every listing method disables the mode before switching, so the mode set last
            // decides which scanners the lists below report.
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_NORMAL);

            bluetoothScannerInfoArr = new ArrayList<>();
            // Active scanners come first, then available ones; for example, two active and one
            // available give three ScannerInfo entries in that order, each tagged BLUETOOTH.
            List<DCSScannerInfo> avlScannerArray = getActiveAvailableScanners();


            for (DCSScannerInfo scannerinfo : avlScannerArray) {
                ScannerInfo scannerFact = new ScannerInfo();
                scannerFact.setHardwareId(scannerinfo.getScannerHWSerialNumber());
                scannerFact.setName(scannerinfo.getScannerName());
                scannerFact.setId(scannerinfo.getScannerID());
                scannerFact.setBarcodeScannerType(BarcodeScannerType.BLUETOOTH);
                bluetoothScannerInfoArr.add(scannerFact);
            }

        } else {
            throw new NullPointerException("You have to initialize SDK first");
        }
        return bluetoothScannerInfoArr;

    }


    /**
     * The mode steps match the Bluetooth listing, with the Bluetooth LE mode in place of the
     * Bluetooth one.
     */
    ArrayList<BarcodeScannerInfo> getBluetoothLeScanners() throws BarcodeScannerSdkException {
        ArrayList<BarcodeScannerInfo> bluetoothLeScannerInfoArr = null;
        if (sdkHandler != null) {

            //first you need to disable both mode
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);

            //Set Bluetooth LE Operation Mode
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_BT_LE);

            bluetoothLeScannerInfoArr = new ArrayList<>();
            List<DCSScannerInfo> avlScannerArray = getActiveAvailableScanners();


            for (DCSScannerInfo scannerinfo : avlScannerArray) {
                ScannerInfo scannerFact = new ScannerInfo();
                scannerFact.setHardwareId(scannerinfo.getScannerHWSerialNumber());
                scannerFact.setName(scannerinfo.getScannerName());
                scannerFact.setId(scannerinfo.getScannerID());
                // Entries are still ScannerInfo; only this tag tells them apart from the plain
                // Bluetooth listing.
                scannerFact.setBarcodeScannerType(BarcodeScannerType.BLUETOOTH_LE);
                bluetoothLeScannerInfoArr.add(scannerFact);
            }

        } else {
            throw new NullPointerException("You have to initialize SDK first");
        }
        return bluetoothLeScannerInfoArr;

    }

    ArrayList<BarcodeScannerInfo> getUsbScanners() throws BarcodeScannerSdkException {
        ArrayList<BarcodeScannerInfo> usbBarcodeScannerInfoArr = null;
        if (sdkHandler != null) {

            //first you need to disable both mode
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED);

            //Set USB Operation Mode
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_SNAPI);
            // SNAPI and USB CDC are set one after the other with no disable between them, unlike
            // the single mode of the Bluetooth listings.
            sdkHandler.dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_USB_CDC);

            usbBarcodeScannerInfoArr = new ArrayList<>();
            List<DCSScannerInfo> avlScannerArray = getActiveAvailableScanners();


            for (DCSScannerInfo scannerinfo : avlScannerArray) {
                // USB entries use UsbScannerInfo, whose equals accepts only UsbScannerInfo, so a
                // USB entry never equals a ScannerInfo with the same id.
                UsbScannerInfo scannerFact = new UsbScannerInfo();
                scannerFact.setHardwareId(scannerinfo.getScannerHWSerialNumber());
                scannerFact.setName(scannerinfo.getScannerName());
                scannerFact.setId(scannerinfo.getScannerID());
                scannerFact.setBarcodeScannerType(BarcodeScannerType.USB);
                usbBarcodeScannerInfoArr.add(scannerFact);
            }

        } else {
            throw new NullPointerException("You have to initialize SDK first");
        }

        return usbBarcodeScannerInfoArr;

    }

    /**
     * Reads sdkHandler with no null check of its own, so callers must run init first.
     */
    private List<DCSScannerInfo> getActiveAvailableScanners() throws BarcodeScannerSdkException {
        ArrayList<DCSScannerInfo> activeScanners = new ArrayList<>();
        DCSSDKDefs.DCSSDK_RESULT sdkResult = sdkHandler.dcssdkGetActiveScannersList(activeScanners);
        // Each SDK result is checked right away, so a failed active-list call throws before the
        // available list is queried.
        throwExceptionsForStatusCodes(sdkResult);

        ArrayList<DCSScannerInfo> availableScanners = new ArrayList<>();
        sdkResult = sdkHandler.dcssdkGetAvailableScannersList(availableScanners);
        throwExceptionsForStatusCodes(sdkResult);

        // The returned list is the activeScanners list itself, extended in place with the
        // available entries, not a copy.
        List<DCSScannerInfo> ScannerInfoList = activeScanners;
        ScannerInfoList.addAll(availableScanners);

        return ScannerInfoList;
    }

    int getScannerId(String hardwareId) throws BarcodeScannerSdkException {
        // Stays -1 when no entry's serial matches, and that -1 is what the caller would then pass
        // on to connect.
        int scannerId = -1;
        try {
            List<DCSScannerInfo> avlScannerArray = getActiveAvailableScanners();

            for (DCSScannerInfo dcsScannerInfo : avlScannerArray) {
                // The loop breaks on the first match, so if two entries share a serial the earlier
                // one wins, and active scanners come before available ones.
                if (dcsScannerInfo.getScannerHWSerialNumber().equals(hardwareId)) {
                    scannerId = dcsScannerInfo.getScannerID();
                    break;
                }
            }
        } catch (Exception e) {
            // Rethrows the same exception unchanged, so errors reach the caller exactly as if
            // there were no try block.
            throw e;
        }
        return scannerId;
    }

    void connect(int scannerId) throws BarcodeScannerSdkException {
        if (sdkHandler != null) {
            // scannerId is the SDK's numeric id, as returned by getScannerId or the listings; any
            // listed non-success result becomes an exception.
            DCSSDKDefs.DCSSDK_RESULT sdkResult = sdkHandler.dcssdkEstablishCommunicationSession(scannerId);
            throwExceptionsForStatusCodes(sdkResult);
        } else {
            throw new NullPointerException("You have to initialize SDK first");
        }
    }

    void disconnect(int scannerId) throws BarcodeScannerSdkException {
        if (sdkHandler != null) {
            // Same checks as connect; the session is ended by numeric id, not by hardware serial.
            DCSSDKDefs.DCSSDK_RESULT sdkResult = sdkHandler.dcssdkTerminateCommunicationSession(scannerId);
            throwExceptionsForStatusCodes(sdkResult);
        } else {
            throw new NullPointerException("You have to initialize SDK first");
        }
    }

    //Helper function to throw exception
    private void throwExceptionsForStatusCodes(DCSSDKDefs.DCSSDK_RESULT apiResult) throws BarcodeScannerSdkException {
        // Each listed failure code throws with its own message; success and any code not listed
        // reach default and return normally.
        switch (apiResult) {
            case DCSSDK_RESULT_FAILURE:
                throw new BarcodeScannerSdkException("Failure");
            case DCSSDK_RESULT_SCANNER_NOT_AVAILABLE:
                throw new BarcodeScannerSdkException("Scanner Not Available");
            case DCSSDK_RESULT_SCANNER_NOT_ACTIVE:
                throw new BarcodeScannerSdkException("Scanner Not Active");
            case DCSSDK_RESULT_INVALID_PARAMS:
                throw new BarcodeScannerSdkException("Invalid Params");
            case DCSSDK_RESULT_RESPONSE_TIMEOUT:
                throw new BarcodeScannerSdkException("Response Timeout");
            case DCSSDK_RESULT_OPCODE_NOT_SUPPORTED:
                throw new BarcodeScannerSdkException("Opcode Not Supported");
            case DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE:
                throw new BarcodeScannerSdkException("Scanner Already Active");
            case DCSSDK_RESULT_FIRMWARE_UPDATE_IN_PROGRESS:
                throw new BarcodeScannerSdkException("Firmware Update In Progress");
            case DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED:
                throw new BarcodeScannerSdkException("Firmware Update Aborted");
            case DCSSDK_RESULT_SCALE_NOT_PRESENT:
                throw new BarcodeScannerSdkException("Scale Not Present");
            case DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOW_BATTERY_LEVEL:
                throw new BarcodeScannerSdkException("Firmware update is not allowed when the battery percentage is below 20%");
            case DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_COMMANDS_ARE_OUT_OF_SYNC:
                throw new BarcodeScannerSdkException("Firmware update is failed due to commands are out of sync");
                case DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_HAS_OVERLAPPING_ADDRESS:
                    throw new BarcodeScannerSdkException("Firmware update is failed due to firmware has overlapping address");
            case DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR:
                throw new BarcodeScannerSdkException("Firmware update is failed due to a load count error");
            case DCSSDK_RESULT_INVALID_CONFIG_FILE:
                throw new BarcodeScannerSdkException("Invalid configuration file");
            case DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE:
                throw new BarcodeScannerSdkException("Incompatible configuration file");
            default:
                break;
        }
    }

}
