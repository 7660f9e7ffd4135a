/*
 * Copies a Scanner's id, name, hardware serial number and model into final fields at construction.
 * Later changes to that Scanner are therefore not seen here, and only code in this package can
 * create one.
 */
package com.zebra.scannercontrol;

/**
 * What the SDK tells the app about a scanner it has found.
 */
public class DCSScannerInfo {

    private final int scannerID;
    private final String scannerName;
    private final String scannerHWSerialNumber;
    private final String scannerModel;

    DCSScannerInfo(Scanner scanner) {
        scannerID = scanner.getScannerID();
        scannerName = scanner.getScannerName();
        scannerHWSerialNumber = scanner.getScannerHWSerialNumber();
        scannerModel = scanner.getScannerModel();
    }

    public int getScannerID() {
        return scannerID;
    }

    public String getScannerName() {
        return scannerName;
    }

    public String getScannerHWSerialNumber() {
        return scannerHWSerialNumber;
    }

    public String getScannerModel() {
        return scannerModel;
    }
}
