/*
 * Holds the state that every scanner transport shares, and builds the management commands on top
 * of the subclass's processInterfaceCommand. Each request is framed by managementPayload and sent
 * through runManagementCommand, which turns a non-zero status in the answer into failure.
 * getAttributes, updateAssetInfo, setStoreAttributes and setupScannerForEvents are all built on
 * that pair. getPacketSize updates the size that getAttributes uses to split long id lists, so
 * calling it first can let a list travel in fewer commands. Incoming data leaves through the event
 * methods, which pass this scanner to the SDKHandler given by setSdkHandler or copied by the
 * second constructor.
 */
package com.zebra.scannercontrol;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the four transports share: the scanner's identity, its session state, the management
 * commands built on processInterfaceCommand, and the events handed on to SDKHandler.
 */
abstract class Scanner {

    // Management opcodes. 2, 5, 6 and 100 are the transports' own; the others are chosen here.
    static final short RSM_GET_PACKET_SIZE = 1;
    static final short RSM_ATTR_GET = 2;
    static final short RSM_ATTR_STORE = 6;
    static final short RSM_REGISTER_EVENTS = 32;
    static final short RSM_FLASH_RECORD = 100;
    static final short RSM_START_NEW_FIRMWARE = 101;

    // Attributes the scanner describes itself with.
    static final int ATTR_MODEL_NUMBER = 533;
    static final int ATTR_SERIAL_NUMBER = 534;
    static final int ATTR_SSI_PLUS = 1850;

    // Capture modes, as the image, barcode and video mode commands set them.
    static final int DECODE_MODE = 0;
    static final int IMAGE_MODE = 1;
    static final int VIDEO_MODE = 2;

    /** A management payload's bytes before its body: 2 length bytes, opcode and status. */
    static final int MANAGEMENT_HEADER_SIZE = 4;
    /**
     * Kept until getPacketSize gets a usable answer; at 240, getAttributes puts (240 - 4) / 2 =
     * 118 ids in each command.
     */
    static final int DEFAULT_PACKET_SIZE = 240;

    protected Context context;
    /**
     * Every event method calls through this handler, so it must be set before the first event is
     * raised.
     */
    protected SDKHandler sdkHandler;
    private int scannerID;
    private String scannerName;
    private String scannerHWSerialNumber;
    private String scannerModel;
    private String serialNumber;
    private DCSSDKDefs.DCSSDK_CONN_TYPES connectionType;
    private String tunnelAddress;
    private boolean active;
    private boolean ready;
    /**
     * Written only by getPacketSize, and copied into scanners built from this one.
     */
    private int packetSize = DEFAULT_PACKET_SIZE;
    /**
     * Starts in decode mode; the image, barcode and video mode commands change it.
     */
    private int operationMode = DECODE_MODE;
    /**
     * Volatile, so a write on one thread is seen by reads on any other thread.
     */
    private volatile boolean firmwareUpdateInProgress;
    /** Scanners reached through this one, as a cradle reaches those seated in it. */
    private final List<Scanner> auxScanners = new ArrayList<>();

    // Faster firmware update over the Bluetooth bulk channel.
    boolean FASTER_FIRMWARE_SUPPORTED;
    boolean FASTER_FIRMWARE_THREAD_STARTED;
    int canSendToHost;
    int hostCapacity;
    int bytesSentOverBulk;

    Scanner(Context context) {
        this.context = context;
    }

    /**
     * A scanner reached through the same connection as other: it takes the other's identity,
     * connection and handler.
     */
    Scanner(Scanner other) {
        // Only identity, connection, handler and packet size are copied: the new scanner keeps its
        // own id, starts inactive, not ready and in decode mode, and has no scanners of its own
        // behind it.
        this(other.context);
        sdkHandler = other.sdkHandler;
        scannerName = other.scannerName;
        scannerHWSerialNumber = other.scannerHWSerialNumber;
        scannerModel = other.scannerModel;
        serialNumber = other.serialNumber;
        connectionType = other.connectionType;
        tunnelAddress = other.tunnelAddress;
        packetSize = other.packetSize;
    }

    abstract void cleanUp();

    /**
     * runManagementCommand always passes false for isSSICommand, and reads the scanner's answer
     * from response afterwards.
     */
    abstract DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket command, ResponsePacket response, boolean isSSICommand);

    abstract DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] command, boolean lastBlock);

    abstract boolean isSsiPlusSupported();

    /**
     * Transports that speak SSI+ override this; the others have no SSI+ to turn on.
     */
    void setSsiPlusSupport(boolean ssiPlusSupport) {
    }

    void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so code further up can still see the
            // interruption; the sleep then ends early.
            Thread.currentThread().interrupt();
        }
    }

    //region Identity and state
    int getScannerID() {
        return scannerID;
    }

    void setScannerID(int scannerID) {
        this.scannerID = scannerID;
    }

    String getScannerName() {
        return scannerName;
    }

    void setScannerName(String scannerName) {
        this.scannerName = scannerName;
    }

    String getScannerHWSerialNumber() {
        return scannerHWSerialNumber;
    }

    void setScannerHWSerialNumber(String scannerHWSerialNumber) {
        this.scannerHWSerialNumber = scannerHWSerialNumber;
    }

    String getScannerModel() {
        return scannerModel;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    DCSSDKDefs.DCSSDK_CONN_TYPES getConnectionType() {
        return connectionType;
    }

    void setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES connectionType) {
        this.connectionType = connectionType;
    }

    void setTunnelAddress(String tunnelAddress) {
        this.tunnelAddress = tunnelAddress;
    }

    void setSdkHandler(SDKHandler sdkHandler) {
        this.sdkHandler = sdkHandler;
    }

    boolean isActive() {
        return active;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /**
     * True when this scanner or one reached through it is in a session, so data for any of them
     * is processed.
     */
    boolean isAtleastOneActive() {
        if (active) {
            return true;
        }
        // Looks one level down only: it asks each aux scanner for its own flag, not for the
        // scanners behind it.
        for (Scanner aux : auxScanners) {
            if (aux.isActive()) {
                return true;
            }
        }
        return false;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    int getOperationMode() {
        return operationMode;
    }

    void setOperationMode(int operationMode) {
        this.operationMode = operationMode;
    }

    boolean isFirmwareUpdateInProgress() {
        return firmwareUpdateInProgress;
    }

    void setFirmwareUpdateInProgress(boolean firmwareUpdateInProgress) {
        this.firmwareUpdateInProgress = firmwareUpdateInProgress;
    }
    //endregion

    //region Management commands
    /**
     * [length high][length low][opcode][status 0][body], the length counting the whole payload.
     */
    static byte[] managementPayload(int opcode, byte[] body) {
        // The length counts the 4 header bytes too, so an empty body gives {0, 4, opcode, 0} and a
        // 5-byte body gives a length of 9.
        int length = MANAGEMENT_HEADER_SIZE + body.length;
        byte[] payload = new byte[length];
        // Big-endian in two bytes; a length above 65535 keeps only its low 16 bits.
        payload[0] = (byte) (length >> 8);
        payload[1] = (byte) length;
        payload[2] = (byte) opcode;
        // payload[3], the status, stays 0 from array creation.
        System.arraycopy(body, 0, payload, MANAGEMENT_HEADER_SIZE, body.length);
        return payload;
    }

    /**
     * Runs a management payload and hands back the scanner's answer; SUCCESS needs the transport
     * to succeed and the answer to carry status 0 (a transport that collects no answer, as USB
     * does for flash records over bulk, counts as answered).
     */
    DCSSDKDefs.DCSSDK_RESULT runManagementCommand(CommandPacket command, ResponsePacket response) {
        DCSSDKDefs.DCSSDK_RESULT result = processInterfaceCommand(command, response, false);
        byte[] answer = response.getResponseBuffer();
        // An empty answer skips the status check, so the transport's own result stands.
        if (result == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS && answer.length > 0 && RSMResponse.getStatus(answer) != 0) {
            return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        }
        return result;
    }

    /**
     * Asks the scanner for the largest management payload it takes, and keeps it.
     */
    int getPacketSize() {
        ResponsePacket response = new ResponsePacket();
        CommandPacket command = new CommandPacket(RSM_GET_PACKET_SIZE, managementPayload(RSM_GET_PACKET_SIZE, new byte[0]));
        byte[] answer;
        // Needs at least 6 bytes, the header and a 2-byte size; a failed command or a shorter
        // answer leaves the last known size, which starts at 240.
        if (runManagementCommand(command, response) == DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS
                && (answer = response.getResponseBuffer()).length >= MANAGEMENT_HEADER_SIZE + 2) {
            // Big-endian from the two bytes after the header: 0x01 0x00 gives 256.
            packetSize = ((answer[MANAGEMENT_HEADER_SIZE] & 0xFF) << 8) | (answer[MANAGEMENT_HEADER_SIZE + 1] & 0xFF);
        }
        return packetSize;
    }

    /**
     * Reads the given attributes into values, in as many commands as the packet size needs.
     */
    DCSSDKDefs.DCSSDK_RESULT getAttributes(List<Integer> ids, List<RSMAttribute> values) {
        // Each id takes 2 bytes of body; Math.max keeps at least one id per command when the
        // packet size is 5 or less, so the loop still advances.
        int perCommand = Math.max(1, (packetSize - MANAGEMENT_HEADER_SIZE) / 2);
        for (int first = 0; first < ids.size(); first += perCommand) {
            // Example: with 118 per command, 202 ids go out as 118 and then 84.
            List<Integer> part = ids.subList(first, Math.min(ids.size(), first + perCommand));
            byte[] body = new byte[part.size() * 2];
            for (int i = 0; i < part.size(); i++) {
                // Each id is written big-endian in two bytes, so ids above 65535 lose their high
                // bits.
                body[2 * i] = (byte) (part.get(i) >> 8);
                body[2 * i + 1] = (byte) (int) part.get(i);
            }
            ResponsePacket response = new ResponsePacket();
            DCSSDKDefs.DCSSDK_RESULT result = runManagementCommand(new CommandPacket(RSM_ATTR_GET, managementPayload(RSM_ATTR_GET, body)), response);
            // Stops at the first failed command; values keeps what the earlier commands returned.
            if (result != DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS) {
                return result;
            }
            values.addAll(RSMResponse.getAttributes(response.getResponseBuffer()));
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /**
     * Fills in model and serial number from the scanner's own attributes, and turns SSI+ on where
     * the scanner says it speaks it.
     */
    void updateAssetInfo() {
        ArrayList<RSMAttribute> values = new ArrayList<>();
        // The result is not checked: after a failure, fields without an answer keep their old
        // values.
        getAttributes(Arrays.asList(ATTR_MODEL_NUMBER, ATTR_SERIAL_NUMBER, ATTR_SSI_PLUS), values);
        for (RSMAttribute attribute : values) {
            String value = String.valueOf(attribute.getAttributeValue()).trim();
            // Ids other than these three are ignored.
            switch (attribute.getAttributeId()) {
                case ATTR_MODEL_NUMBER:
                    scannerModel = value;
                    break;
                case ATTR_SERIAL_NUMBER:
                    serialNumber = value;
                    break;
                case ATTR_SSI_PLUS:
                    // After trimming, any value other than "0" turns SSI+ on.
                    setSsiPlusSupport(!"0".equals(value));
                    break;
            }
        }
    }

    /**
     * Sets (opcode 5) or stores (opcode 6) the command's attributes, each encoded as
     * RSMAttribute.writeTo does.
     */
    DCSSDKDefs.DCSSDK_RESULT setStoreAttributes(CommandPacket command) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Attributes are encoded in the order the command holds them.
        for (RSMAttribute attribute : command.getParams()) {
            attribute.writeTo(body);
        }
        // The opcode comes from the command itself, so the caller decides between set and store;
        // the command's management payload is replaced.
        command.setManagementPayload(managementPayload(command.getOpcode(), body.toByteArray()));
        return runManagementCommand(command, new ResponsePacket());
    }

    /**
     * Asks the scanner to send its management events.
     */
    void setupScannerForEvents() {
        // The result is dropped, so a scanner that refuses registration goes unreported here.
        runManagementCommand(new CommandPacket(RSM_REGISTER_EVENTS, managementPayload(RSM_REGISTER_EVENTS, new byte[0])), new ResponsePacket());
    }

    /**
     * Starts parent's list of scanners reached through it afresh: they join it as they appear
     * behind it, and a directly attached scanner has none.
     */
    void enumerateAuxScanners(Scanner parent) {
        // Works on parent's list, not this scanner's. Afterwards isAtleastOneActive on parent
        // reflects only parent's own flag until scanners join its list again.
        parent.auxScanners.clear();
    }
    //endregion

    //region Events
    void barcodeEvent(byte[] barcodeData, int barcodeType) {
        // Passes this scanner so the handler can tell which scanner the data came from.
        sdkHandler.barcodeEvent(this, barcodeData, barcodeType);
    }

    void barcodeEvent(byte[] barcodeData, byte barcodeType) {
        // The mask keeps the type in 0 to 255, so a type byte of 0xF3 arrives as 243 rather than
        // -13.
        barcodeEvent(barcodeData, barcodeType & 0xFF);
    }

    void imageEvent(byte[] imageData) {
        sdkHandler.imageEvent(this, imageData);
    }

    void videoEvent(byte[] videoFrame) {
        sdkHandler.videoEvent(this, videoFrame);
    }

    void binaryDataEvent(byte[] binaryData) {
        sdkHandler.binaryDataEvent(this, binaryData);
    }

    void rsmEvent(byte[] rsmData) {
        sdkHandler.rsmEvent(this, rsmData);
    }
    //endregion
}
