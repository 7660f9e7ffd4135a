/*
 * A mutable holder that a transport's parser fills as a frame arrives: header bytes go into the
 * char fields and data bytes into the fixed array. bytesReceived and both checksums are kept
 * alongside, so the received and computed checksums can be compared.
 */
package com.zebra.scannercontrol;

/**
 * One SSI frame as the transports parse it: length, opcode (type), source and status bytes, the
 * data bytes (one per char) and the received and computed checksums.
 */
class Packet {

    /** Room for the largest frame's data and the image preamble the parsers read past it. */
    private static final int DATA_SIZE = 256 + 16;

    private char length;
    private char type;
    private char source;
    private char status;
    private int bytesReceived;
    private int checksum;
    private int computedChecksum;
    /**
     * Holds 272 chars. getData returns this array itself, not a copy, and a Packet keeps the same
     * array for its whole life.
     */
    private final char[] data = new char[DATA_SIZE];

    char getLength() {
        return length;
    }

    void setLength(char length) {
        this.length = length;
    }

    char getType() {
        return type;
    }

    void setType(char type) {
        this.type = type;
    }

    char getSource() {
        return source;
    }

    void setSource(char source) {
        this.source = source;
    }

    char getStatus() {
        return status;
    }

    void setStatus(char status) {
        this.status = status;
    }

    int getBytesReceived() {
        return bytesReceived;
    }

    void setBytesReceived(int bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    int getChecksum() {
        return checksum;
    }

    void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    int getComputedChecksum() {
        return computedChecksum;
    }

    void setComputedChecksum(int computedChecksum) {
        this.computedChecksum = computedChecksum;
    }

    char[] getData() {
        return data;
    }
}
