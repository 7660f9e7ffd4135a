/*
 * One static step between a transport and the barcode event. SSI bytes are returned unchanged. For
 * SSI+, the header is stripped and the records go to BluetoothLEScanner.SSIDecodeDataPlus, with
 * operationMode choosing ASCII or ADF extraction.
 */
package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;

/**
 * Turns the decode data a transport collected into the barcode data of the event. Plain SSI data
 * is the barcode itself. SSI+ data starts with a 3-byte header (a format byte and the 2-byte
 * length of what follows), then ADF records: in decode mode only their ASCII records form the
 * barcode, in the other modes every record but pauses does.
 */
class DecodeDataProcessor {

    private static final int SSI_PLUS_HEADER_SIZE = 3;

    static byte[] getDecodeDataForBarcodeEvent(ByteArrayOutputStream rawData, boolean ssiPlus, int operationMode) {
        byte[] raw = rawData.toByteArray();
        if (!ssiPlus) {
            return raw;
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // Capped at the array length, so data shorter than the header yields an empty record
        // stream instead of an exception; with 10 bytes, bytes 3 to 9 are kept.
        int start = Math.min(SSI_PLUS_HEADER_SIZE, raw.length);
        records.write(raw, start, raw.length - start);
        if (operationMode == Scanner.DECODE_MODE) {
            return BluetoothLEScanner.SSIDecodeDataPlus.getASCIIDataFromRawData(records).toByteArray();
        }
        return BluetoothLEScanner.SSIDecodeDataPlus.getADFDataFromRawData(records).toByteArray();
    }
}
