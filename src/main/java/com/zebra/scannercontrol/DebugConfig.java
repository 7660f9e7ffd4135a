/*
 * Each message goes straight to android.util.Log under the given tag: Log.e for TYPE_ERROR and
 * Log.d for anything else, including a null type.
 */
package com.zebra.scannercontrol;

import android.util.Log;

/**
 * Logging used by every part of the library: debug and error messages go to android.util.Log,
 * and byte buffers are shown as hex.
 */
public class DebugConfig {

    public enum DEBUG_TYPE {
        TYPE_DEBUG,
        TYPE_ERROR
    }

    public static void logAsMessage(DEBUG_TYPE type, String tag, String message) {
        if (type == DEBUG_TYPE.TYPE_ERROR) {
            Log.e(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    /**
     * A null buffer gives the text "null" instead of reaching the loop.
     */
    public static String GetLogHexString(byte[] data) {
        return data == null ? "null" : GetLogHexString(data, data.length);
    }

    /**
     * The first length bytes as upper-case hex pairs separated by spaces. Example: 04 D0 04 00.
     */
    public static String GetLogHexString(byte[] data, int length) {
        StringBuilder hex = new StringBuilder();
        // Stops at the shorter of length and the array, so a length past the end prints the whole
        // array and a negative length prints nothing.
        for (int i = 0; i < Math.min(length, data.length); i++) {
            hex.append(String.format("%02X ", data[i]));
        }
        // trim drops the space left after the last pair, and an empty array yields an empty
        // string.
        return hex.toString().trim();
    }
}
