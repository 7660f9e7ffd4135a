/*
 * Gathers the management data of one response, appending each chunk in arrival order, and returns
 * a copy of all bytes so far; the opcode is only stored.
 */
package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;

/**
 * What a scanner answered to a command: the management data collected for it and its opcode.
 */
class ResponsePacket {

    private final ByteArrayOutputStream response = new ByteArrayOutputStream();
    private short opcode;

    void addResponse(byte[] data) {
        response.write(data, 0, data.length);
    }

    byte[] getResponseBuffer() {
        return response.toByteArray();
    }

    void setOpcode(short opcode) {
        this.opcode = opcode;
    }
}
