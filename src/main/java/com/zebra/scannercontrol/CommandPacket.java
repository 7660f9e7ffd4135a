/*
 * Carries one command for a scanner and is built by one of three package-private constructors. The
 * first takes attributes. The second takes a ready management payload and gets an empty attribute
 * list. The third takes an SMS package path with opcode 0 and an empty list, and keeps the handler
 * and scanner the package is applied through. After construction only the payload and the response
 * timeout can change.
 */
package com.zebra.scannercontrol;

import java.util.ArrayList;

/**
 * A command for a scanner: its opcode with either attributes or a ready management payload, or,
 * for an SMS package, the package path with the handler and scanner it is applied through.
 */
public class CommandPacket {

    private final short opcode;
    private final ArrayList<RSMAttribute> params;
    private byte[] managementPayload;
    /**
     * No setter exists here, so isWaitForResponse always returns true.
     */
    private boolean waitForResponse = true;
    private int responseWaitingTimeout = 5000;
    private String smsPackagePath;
    private SDKHandler sdkHandler;
    private DCSScannerInfo scannerInfo;

    CommandPacket(short opcode, ArrayList<RSMAttribute> params) {
        this.opcode = opcode;
        this.params = params;
    }

    CommandPacket(short opcode, byte[] managementPayload) {
        // Chaining to the attribute constructor gives payload and package commands an empty list
        // rather than null, so params can always be iterated.
        this(opcode, new ArrayList<>());
        this.managementPayload = managementPayload;
    }

    CommandPacket(String smsPackagePath, SDKHandler sdkHandler, DCSScannerInfo scannerInfo) {
        this((short) 0, new ArrayList<>());
        this.smsPackagePath = smsPackagePath;
        this.sdkHandler = sdkHandler;
        this.scannerInfo = scannerInfo;
    }

    short getOpcode() {
        return opcode;
    }

    ArrayList<RSMAttribute> getParams() {
        return params;
    }

    byte[] getManagementPayload() {
        return managementPayload;
    }

    void setManagementPayload(byte[] managementPayload) {
        this.managementPayload = managementPayload;
    }

    boolean isWaitForResponse() {
        return waitForResponse;
    }

    int getResponseWaitingTimeout() {
        return responseWaitingTimeout;
    }

    void setResponseWaitingTimeout(int responseWaitingTimeout) {
        this.responseWaitingTimeout = responseWaitingTimeout;
    }

    public String getSmsPackagePath() {
        return smsPackagePath;
    }

    public SDKHandler getSdkHandler() {
        return sdkHandler;
    }

    public DCSScannerInfo getScannerInfo() {
        return scannerInfo;
    }
}
