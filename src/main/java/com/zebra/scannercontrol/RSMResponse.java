/*
 * Reads the fields of a management payload. Each reader checks the array length first, so a short
 * payload gives -1 or an empty list instead of an exception.
 */
package com.zebra.scannercontrol;

import java.util.ArrayList;

/**
 * Reads a management (RSM) payload: [length high][length low][opcode][status][body], the length
 * counting the whole payload. Opcode 0x30 marks an event the scanner sends on its own.
 */
class RSMResponse {

    /**
     * -1 when the payload is too short to hold an opcode.
     */
    static int getOpcode(byte[] managementData) {
        return managementData.length > 2 ? managementData[2] & 0xFF : -1;
    }

    static int getStatus(byte[] managementData) {
        return managementData.length > 3 ? managementData[3] & 0xFF : -1;
    }

    /**
     * The attributes in the body, read up to the payload's own length.
     */
    static ArrayList<RSMAttribute> getAttributes(byte[] managementData) {
        ArrayList<RSMAttribute> attributes = new ArrayList<>();
        if (managementData.length < 4) {
            return attributes;
        }
        // The declared length is used only as far as the array reaches. Length bytes 0x00 0x0A in
        // a 20-byte array give end 10, and the last ten bytes are ignored; in an 8-byte array they
        // give end 8.
        int end = Math.min(managementData.length, ((managementData[0] & 0xFF) << 8) | (managementData[1] & 0xFF));
        int offset = 4;
        // readFrom returns the next offset. A negative offset ends the loop, as does reaching end.
        while (offset >= 0 && offset < end) {
            offset = RSMAttribute.readFrom(managementData, offset, end, attributes);
        }
        return attributes;
    }
}
