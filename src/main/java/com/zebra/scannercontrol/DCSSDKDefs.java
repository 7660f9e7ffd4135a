/*
 * Groups the SDK's enums in one holder: call results, transport modes, connection types, command
 * opcodes with the number each sends, and the stages of a firmware update event. Only
 * DCSSDK_COMMAND_OPCODE carries data; the other enums are plain constants.
 */
package com.zebra.scannercontrol;

/**
 * The SDK's result codes, modes, connection types and command opcodes.
 */
public class DCSSDKDefs {

    /**
     * One value per outcome a call can report; the example prints it next to the reply XML of its
     * command.
     */
    public enum DCSSDK_RESULT {
        DCSSDK_RESULT_SUCCESS,
        DCSSDK_RESULT_FAILURE,
        DCSSDK_RESULT_SCANNER_NOT_AVAILABLE,
        DCSSDK_RESULT_SCANNER_NOT_ACTIVE,
        DCSSDK_RESULT_INVALID_PARAMS,
        DCSSDK_RESULT_RESPONSE_TIMEOUT,
        DCSSDK_RESULT_OPCODE_NOT_SUPPORTED,
        DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE,
        DCSSDK_RESULT_FIRMWARE_UPDATE_IN_PROGRESS,
        DCSSDK_RESULT_FIRMWARE_UPDATE_ABORTED,
        DCSSDK_RESULT_SCALE_NOT_PRESENT,
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOW_BATTERY_LEVEL,
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_COMMANDS_ARE_OUT_OF_SYNC,
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_HAS_OVERLAPPING_ADDRESS,
        DCSSDK_RESULT_FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR,
        DCSSDK_RESULT_INVALID_CONFIG_FILE,
        DCSSDK_RESULT_INCOMPATIBLE_CONFIG_FILE
    }

    /**
     * The transports the SDK looks for scanners on. SNAPI and USB_CDC can be on together;
     * DISABLED turns every mode off.
     */
    public enum DCSSDK_MODE {
        DCSSDK_OPMODE_DISABLED,
        DCSSDK_OPMODE_BT_NORMAL,
        DCSSDK_OPMODE_BT_LE,
        DCSSDK_OPMODE_SNAPI,
        DCSSDK_OPMODE_USB_CDC
    }

    public enum DCSSDK_CONN_TYPES {
        DCSSDK_CONNTYPE_BT_NORMAL,
        DCSSDK_CONNTYPE_BT_LE,
        DCSSDK_CONNTYPE_USB_SNAPI,
        DCSSDK_CONNTYPE_USB_CDC
    }

    /**
     * Commands for dcssdkExecuteCommandOpCodeInXMLForScanner. Those a transport switches on carry
     * the transport's own number; the SDK carries out the others itself.
     */
    public enum DCSSDK_COMMAND_OPCODE {
        /**
         * Each number is cast to a short by the constructor, and every value here, up to 6000,
         * fits in 16 bits. The four SDK-handled commands share -1, so value alone cannot tell them
         * apart.
         */
        DCSSDK_ATTR_GET(2),
        DCSSDK_ATTR_SET(5),
        DCSSDK_ATTR_STORE(6),
        DCSSDK_AIM_OFF(2002),
        DCSSDK_AIM_ON(2003),
        DCSSDK_PULL_TRIGGER(2011),
        DCSSDK_RELEASE_TRIGGER(2012),
        DCSSDK_SCAN_DISABLE(2013),
        DCSSDK_SCAN_ENABLE(2014),
        DCSSDK_VIBRATION_FEEDBACK(2020),
        DCSSDK_IMAGE_MODE(3000),
        DCSSDK_BARCODE_MODE(3500),
        DCSSDK_VIDEO_MODE(4000),
        DCSSDK_SET_ACTION(6000),
        DCSSDK_UPDATE_FIRMWARE(-1),
        DCSSDK_START_NEW_FIRMWARE(-1),
        DCSSDK_LOAD_CONFIGURATION(-1),
        DCSSDK_UPDATE_SMS_PACKAGE(-1);

        /**
         * Package-private, so only classes in this package read the number.
         */
        final short value;

        DCSSDK_COMMAND_OPCODE(int value) {
            this.value = (short) value;
        }
    }

    public enum DCSSDK_FIRMWARE_UPDATE_EVENT {
        FIRMWARE_UPDATE_START,
        FIRMWARE_UPDATE_PROGRESS,
        FIRMWARE_UPDATE_END
    }
}
