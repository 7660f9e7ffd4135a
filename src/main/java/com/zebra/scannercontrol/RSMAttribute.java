/*
 * Turns one attribute to and from its wire bytes. writeTo appends the encoding, and the static
 * readFrom parses one attribute from a buffer and returns where the next one starts, so successive
 * calls can walk a buffer of several attributes. Every value travels as text, which number parses
 * for the numeric types.
 */
package com.zebra.scannercontrol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One scanner attribute: its number, type letter, value and property byte. On the wire it is the
 * number (2 bytes, high first), the type letter, the value and the property byte. The value takes
 * 1 byte for the types B, C, F and X, 2 for W and I, 4 for D and L (high byte first), and for S
 * (a string) and A (bytes written as numbers separated by spaces) a 2-byte length and the bytes.
 * Numbers are written in decimal, or in hex after 0x.
 * Values read back from a scanner are Strings, as are those parsed from XML.
 */
class RSMAttribute {

    private final int id;
    private final char type;
    private final Object value;
    private final byte property;

    RSMAttribute(int id, char type, Object value, byte property) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.property = property;
    }

    int getAttributeId() {
        return id;
    }

    char getDataType() {
        return type;
    }

    Object getAttributeValue() {
        return value;
    }

    /**
     * Throws NumberFormatException when a number type holds no number.
     */
    void writeTo(ByteArrayOutputStream out) {
        // Two bytes, high first; write keeps the low 8 bits of each int, so id 533 (0x0215)
        // becomes 02 15.
        out.write(id >> 8);
        out.write(id);
        out.write(type);
        // A null value turns into the text "null": an S attribute then sends those four letters,
        // and a number type throws.
        String text = String.valueOf(value).trim();
        if (type == 'S' || type == 'A') {
            byte[] bytes;
            if (type == 'S') {
                bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                // An empty value gives zero bytes rather than one empty entry; otherwise any run
                // of whitespace separates the numbers.
                String[] numbers = text.isEmpty() ? new String[0] : text.split("\\s+");
                bytes = new byte[numbers.length];
                for (int i = 0; i < numbers.length; i++) {
                    // The cast keeps the low 8 bits, so 255 and 0xFF both send FF and 256 sends
                    // 00.
                    bytes[i] = (byte) number(numbers[i]);
                }
            }
            // Length prefix, high byte first: with type A and value "1 2 0x10" the value part is
            // 00 03 01 02 10.
            out.write(bytes.length >> 8);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        } else {
            long number = number(text);
            for (int shift = 8 * (size(type) - 1); shift >= 0; shift -= 8) {
                out.write((int) (number >> shift));
            }
        }
        out.write(property);
    }

    /**
     * A number written in decimal, or in hex after 0x.
     */
    private static long number(String text) {
        // Lower-casing accepts a 0X prefix too; an empty string, or a sign before 0x, throws
        // NumberFormatException.
        return text.toLowerCase().startsWith("0x") ? Long.parseLong(text.substring(2), 16) : Long.parseLong(text);
    }

    /**
     * Reads the attribute that starts at offset into attributes and returns the offset after it,
     * or -1 when the buffer ends inside it.
     */
    static int readFrom(byte[] buffer, int offset, int end, List<RSMAttribute> attributes) {
        if (offset + 3 > end) {
            return -1;
        }
        int id = ((buffer[offset] & 0xFF) << 8) | (buffer[offset + 1] & 0xFF);
        char type = (char) (buffer[offset + 2] & 0xFF);
        int position = offset + 3;
        String value;
        if (type == 'S' || type == 'A') {
            if (position + 2 > end) {
                return -1;
            }
            int length = ((buffer[position] & 0xFF) << 8) | (buffer[position + 1] & 0xFF);
            position += 2;
            if (position + length > end) {
                return -1;
            }
            if (type == 'S') {
                value = new String(buffer, position, length, StandardCharsets.ISO_8859_1);
            } else {
                StringBuilder numbers = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    // Each byte is shown unsigned, so 01 FF reads back as "1 255", which writeTo
                    // turns into the same bytes.
                    numbers.append(i == 0 ? "" : " ").append(buffer[position + i] & 0xFF);
                }
                value = numbers.toString();
            }
            position += length;
        } else {
            int size = size(type);
            if (position + size > end) {
                return -1;
            }
            long number = (type == 'I' || type == 'L') ? buffer[position] : buffer[position] & 0xFF;
            for (int i = 1; i < size; i++) {
                number = (number << 8) | (buffer[position + i] & 0xFF);
            }
            value = Long.toString(number);
            position += size;
        }
        // The property byte must also lie before end; without it the whole attribute is rejected.
        if (position >= end) {
            return -1;
        }
        // Added only once fully read, so a -1 return leaves the list unchanged.
        attributes.add(new RSMAttribute(id, type, value, buffer[position]));
        return position + 1;
    }

    private static int size(char type) {
        switch (type) {
            case 'W':
            case 'I':
                return 2;
            case 'D':
            case 'L':
                return 4;
            default:
                return 1;
        }
    }
}
