/*
 * Holds one scanner's numeric id, hardware serial, name and transport type for the Bluetooth and
 * Bluetooth LE listings. Setters are package-private, so only this package fills it. Equality and
 * hashCode depend only on the numeric id, so two entries with the same id but different names
 * count as equal.
 */
package com.zebra.barcode.sdk;

public final class ScannerInfo implements BarcodeScannerInfo {

    private int id;
    private String hardwareId;
    private String name;

    private BarcodeScannerType barcodeScannerType;

    void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    void setHardwareId(String serialNumber) {
        this.hardwareId = serialNumber;
    }

    @Override
    public String getHardwareId() {
        return hardwareId;
    }

    void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    void setBarcodeScannerType(BarcodeScannerType barcodeScannerType) {
        this.barcodeScannerType = barcodeScannerType;
    }

    @Override
    public BarcodeScannerType getBarcodeScannerType() {
        return barcodeScannerType;
    }

    @Override
    public boolean equals(Object deviceInfo) {
        if (deviceInfo == this) {
            return true;
        }

        if (!(deviceInfo instanceof ScannerInfo)) {
            return false;
        }

        ScannerInfo scanner = (ScannerInfo) deviceInfo;
        // Both ints widen exactly to double, so this is 0 only when the ids are equal, matching
        // hashCode returning id.
        return Double.compare(id, scanner.id) == 0;
    }

    @Override
    public int hashCode() {
        return id;
    }

}
