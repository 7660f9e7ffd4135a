/*
 * Implements the Bluetooth side of a scanner connection: it parses incoming byte buffers into
 * length/type/source/status frames, verifies each frame's 16-bit checksum, and dispatches valid
 * frames by type to the decode, multipacket, management, ack/nak and bulk-pause handlers. Those
 * handlers raise barcodeEvent and imageEvent, or wake a waiting caller. Outgoing commands are
 * built with the same frame layout and checksum and sent through writeData. Many of them then
 * block on WAIT_OBJECT_CMD_ACK_NACK or WAIT_OBJECT_SSI_MGMT_RSP until the receive path stores a
 * result in the shared iCommandStatus and notifies. processInterfaceCommand maps SDK opcodes onto
 * these commands and moves the collected mgmtData into the response. Firmware data for faster
 * updates is bundled and written to a separate bulk stream, paced by the counters the scanner
 * reports in pause frames. setOutStream, and setBulkOutStream for bulk writes, must be called
 * before anything is sent.
 */
package com.zebra.scannercontrol;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

class BluetoothScanner extends Scanner {
    /**
     * TAG is static yet assigned in every constructor call, so all instances log under the name
     * taken by the most recently constructed one.
     */
    private static String TAG;

    //region Constants
    static final int BYTE_MAX = 255;
    static final int DECODE_MODE = 0;
    static final int IMAGE_MODE = 1;

    /**
     * Compared with the image type byte taken from the first image frame's preamble; getFileName
     * picks the file extension from these values.
     */
    static final char IMAGE_TYPE_JPEG = '1';    //JPEG format
    static final char IMAGE_TYPE_BMP = '3';        //BMP format
    static final char IMAGE_TYPE_TIFF = '4';    //TIFF format
    private static final byte CRYPTO_ACK = 0;
    private static final byte CRYPTO_NAK = 1;
    private static final byte CRYPTO_AES_KEY = 2;

    private static final byte CRYPTO_SUBOPCODE_RSP = 0;
    private static final byte CRYPTO_SUBOPCODE_KEY = 1;

    private static final byte CRYPTO_SHARED_KEY = 3;
    /**
     * Block tags recognised by getASCIIDataFromRawData: a pause block is skipped as two bytes,
     * while an ASCII block carries a two-byte length followed by its text.
     */
    private static final byte ADF_PAUSE = ((byte) 0xC0);

    private static final byte ADF_ASCII = 1;

    private static final int initializationVectorSize = 16;
    private static final int wrapperKeySize = 40;

    static final int VIDEO_MODE = 2;

    /**
     * Number of firmware packets processFasterFirmwareInterfaceCommand stages before the next
     * call's packet completes a bundle and the whole bundle is written to the bulk stream.
     */
    static final int OUTPUT_DATA_BUNDLE_SIZE = 10;

    /**
     * Milliseconds to wait on WAIT_OBJECT_CMD_ACK_NACK for an ack or nak. The same value is also
     * sent to the scanner by setBTSupervisionTimeout.
     */
    private final int STATUS_WAITING_TIMEOUT = 8000;
    /**
     * Milliseconds the three-argument mgmtCommand waits for a management response.
     */
    private final int RESPONSE_WAITING_TIMEOUT = 5000;

    /**
     * Set through setSsiPlusSupport. When true, decode frames are read with the plus layout, which
     * keeps extra bytes in the raw data, and a finished barcode is confirmed with cmdHostResult
     * instead of a cmdAck for every frame.
     */
    private boolean ssiPlusSupport;
    /**
     * Sizes commandBundle, which holds OUTPUT_DATA_BUNDLE_SIZE + 1 packets of at most this many
     * bytes.
     */
    static final int SSI_PACKET_SIZE = 240;
    /**
     * Values stored in iCommandStatus. Commands start at SSI_STATUS_TIMEOUT, so a reply that never
     * arrives leaves -1 as the result.
     */
    static final int SSI_STATUS_SUCCESS = 1;
    static final int SSI_STATUS_FAILED = 0;
    static final int SSI_STATUS_TIMEOUT = -1;

    /**
     * Number of preamble bytes at the start of the first image frame's data, removed before the
     * image bytes are copied.
     */
    static final int IMAGE_PREAMBLE_SIZE = 10;
    /**
     * Monitor on which processAck and processNack wake a command waiting for its status reply.
     */
    private final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
    /**
     * Monitor on which processMgmtData wakes mgmtCommand once a management response has been
     * appended.
     */
    private final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();
    /**
     * Collects management response payloads. processMgmtData appends to it and
     * processInterfaceCommand copies it and then resets it, so responses pile up if nothing drains
     * them.
     */
    private ByteArrayOutputStream mgmtData;
    /**
     * Accumulates multipacket image bytes; it is reset when an image completes or when a new
     * transfer starts over an unfinished one.
     */
    private ByteArrayOutputStream imageData;  // Will be used for imager data

    /**
     * Result slot shared by every command and by the receive handlers. Each command reads it after
     * its write or wait, so commands that overlap see each other's values.
     */
    private int iCommandStatus;
    /**
     * Set by the receive path when a bulk pause frame arrives and polled every 10 ms by the
     * writers; only writeDataToBulkOutputStrem clears it.
     */
    volatile boolean bulkMsgReceived;
    private OutputStream mOutStream;
    private OutputStream mBulkOutStream;
    /**
     * Raw bytes of the last completed single-frame decode, compared against a retransmitted
     * barcode; null until the first decode completes.
     */
    private ByteArrayOutputStream previousDecodeData;
    private ByteArrayOutputStream decodeData;
    /**
     * Accumulates decode payload bytes across continuation frames or multipacket frames until the
     * barcode is complete; clearDecodeDataBuffers replaces it with a fresh stream.
     */
    private ByteArrayOutputStream rawDecodeData;
    /**
     * Set from the first plus-layout multipacket decode frame and zeroed whenever the decode
     * buffers are cleared.
     */
    private int decodeDataLength;
    /**
     * Parser state in readDataFromScanner: 0 length, 1 type, 2 source, 3 status, 4 data, 5 and 6
     * the checksum bytes, 7 discard the rest of the buffer.
     */
    private int packetState;
    private int connectionDirection;
    /**
     * Number of the last accepted multipacket frame; -1 means no multipacket transfer is in
     * progress.
     */
    private int lastPacketNumber;
    private int multiPacketPayloadType;
    /**
     * Total payload length announced in the first multipacket frame; the transfer completes once
     * multiPacketDataCurrentLen reaches it.
     */
    private int multiPacketDataTotalLen;
    /**
     * Barcode type read from the first multipacket decode frame and reported when the transfer
     * completes.
     */
    private int barcodeType;
    /**
     * Image type from the first image frame's preamble, JPEG until one is received.
     */
    private char imageType = IMAGE_TYPE_JPEG;  //For JPEG
    /**
     * Payload bytes counted so far in the current multipacket transfer.
     */
    private int multiPacketDataCurrentLen;




    /**
     * Returns the flag set by setSsiPlusSupport, which is read on every decode frame to choose the
     * payload layout.
     */
    public boolean isSsiPlusSupport() {
        return ssiPlusSupport;
    }

    // Parameters related to faster FW update over BT bulk
    private int bundleOfDataPacketPointer = 0; // variable to keep track of number of command packets collected.
    /**
     * Staging buffer for faster firmware download: packets are copied back to back from offset 0,
     * and nextPacketSize is the fill level.
     */
    private byte[] commandBundle;
    private int nextPacketSize = 0; // as next packet slices into bundle of OUTPUT_DATA_BUNDLE_SIZE packets, size increases.
    /**
     * Total bytes the scanner reports having received over bulk, taken from the first four
     * big-endian payload bytes of the latest pause frame.
     */
    private volatile int totalReceived = 0;
    /**
     * Bytes the scanner reports it can currently accept, taken from payload bytes four to seven of
     * the same frame.
     */
    private volatile int available = 0;

    //BT connections direction
    int getConnectionDirection() {
        return connectionDirection;
    }

    /**
     * Stores the connection direction as given; the value is only logged here and returned by
     * getConnectionDirection.
     */
    void setConnectionDirection(int _connectionDirection) {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "setConnectionDirection to " + _connectionDirection);
        connectionDirection = _connectionDirection;
    }

    /**
     * Creates empty decode, management and image buffers, marks no multipacket transfer in
     * progress, and sizes commandBundle. The output streams are not set here and must be supplied
     * before anything is sent.
     */
    public BluetoothScanner(Context context) {

        super(context);
        TAG = getClass().getSimpleName();

        initDecodeDataBuffers();
        mgmtData = new ByteArrayOutputStream();
        imageData = new ByteArrayOutputStream();
        // -1 is the idle marker that processMultipacketData checks to detect a first frame
        // arriving over an unfinished transfer.
        lastPacketNumber = -1;
        multiPacketDataCurrentLen = 0;
        multiPacketDataTotalLen = 0;
        multiPacketPayloadType = 0;
        // Room for a full bundle of packets plus the packet that completes it, for faster FW download
        commandBundle = new byte[(OUTPUT_DATA_BUNDLE_SIZE + 1) * SSI_PACKET_SIZE];
    }

    //endregion

    //region Scanner Inheritance Implementations

    // Read and parse received data
    protected void readDataFromScanner(byte[] readBuffer, int len) {

        // Delta commands (used for lock sessions) are processed separately.
        if (len >= 2 && isDeltaCommand((char) (readBuffer[1] & 0xFF))) {
            // A buffer whose second byte is 'p', 'r' or 0x93 is handed whole to
            // processDeltaCommand, with no length or checksum check, whatever its first byte is.
            processDeltaCommand(readBuffer, len);
            return;
        }

        Packet packet = new Packet();
        char byteIn;

        // Parser state is reset on every call, so each buffer must begin at a frame's length byte.
        // Frames are only assembled from bytes within one buffer.
        packetState = 0;

        // Process each byte
        for (int i = 0; i < len; i++) {
            // Bytes are masked to 0..255, so every length, type and checksum value is handled as
            // unsigned.
            byteIn = (char) (readBuffer[i] & 0xFF);

            switch (packetState) {

                // Get length
                case 0:
                    // A new Packet for each frame, so nothing from an earlier frame in the same
                    // buffer carries into the next.
                    packet = new Packet();
                    packet.setLength(byteIn);

                    // Validate length
                    if (packet.getLength() >= 4 && packet.getLength() <= BYTE_MAX) {
                        // The running checksum starts at 0x10000 and every header and data byte is
                        // subtracted, giving the 16-bit two's complement of the byte sum. For the
                        // frame 04 D0 04 00 the sum is 216, so the expected checksum is 65536 -
                        // 216 = 0xFF28.
                        packet.setComputedChecksum(0x10000);
                        packet.setComputedChecksum(packet.getComputedChecksum() - byteIn);
                        packetState = 1;
                    }else{
                        // A length below 4 is accepted only as a short frame whose next byte is a
                        // delta command. Such a frame takes length + 2 bytes, which are copied,
                        // clipped at the buffer end, and handled by processDeltaCommand.
                        if(packet.getLength() >=2 &&  len > (i+1) && isDeltaCommand((char)(readBuffer[i+1] & 0xFF))){
                            byte[] rawBuffer = Arrays.copyOfRange(readBuffer, i, Math.min(packet.getLength() + i + 2, len));
                            processDeltaCommand(rawBuffer, rawBuffer.length);
                            // Moves to the short frame's last byte: for length 2 at index 0 the
                            // index becomes 3, and the loop then steps to 4, the next frame's
                            // length byte.
                            i = i+packet.getLength() + 1 ; // the loop's i++ moves to the next packet
                            packetState = 0;
                        }else{
                            // Steps back so the next pass reads the same index in state 7, which
                            // ends the loop and discards everything left in the buffer.
                            i--;
                            packetState = 7;
                        }
                    }

                    break;

                // Get type
                case 1:
                    packet.setType(byteIn);
                    packet.setComputedChecksum(packet.getComputedChecksum() - byteIn);
                    packetState = 2;
                    break;

                // Get source
                case 2:
                    packet.setSource(byteIn);
                    packetState = 3;
                    packet.setComputedChecksum(packet.getComputedChecksum() - byteIn);
                    break;

                // Get status
                case 3:
                    packet.setStatus(byteIn);
                    packet.setComputedChecksum(packet.getComputedChecksum() - byteIn);
                    // A length of exactly 4 means a header-only frame, so the parser goes straight
                    // to the checksum.
                    if (packet.getLength() == 4) {
                        packetState = 5;
                    } else    // More data in packet
                    {
                        packetState = 4;
                    }
                    // bytesReceived counts the four header bytes too, which is why data is stored
                    // at bytesReceived - 4.
                    packet.setBytesReceived(4);
                    break;

                // Receive data
                case 4:
                    // Frame byte n after the header lands at getData()[n]. Reading stops when
                    // bytesReceived equals the length byte, so the payload is length - 4 bytes.
                    packet.getData()[packet.getBytesReceived() - 4] = byteIn;
                    packet.setBytesReceived(packet.getBytesReceived() + 1);
                    packet.setComputedChecksum(packet.getComputedChecksum() - byteIn);
                    if (packet.getBytesReceived() == packet.getLength()) {
                        packetState = 5;
                    }
                    break;

                // Get first checksum byte
                case 5:
                    // Puts a 0 after the last payload byte, at index length - 4; for a header-only
                    // frame this sets getData()[0] to 0.
                    packet.getData()[packet.getBytesReceived() - 4] = 0x00;
                    // The checksum arrives high byte first.
                    packet.setChecksum(byteIn << 8);
                    packetState = 6;
                    break;

                // Get second checksum byte and process
                case 6:
                    packet.setChecksum(packet.getChecksum() | byteIn);
                    // A frame whose checksum differs is dropped silently, with no nak sent, and
                    // parsing goes on with any bytes that follow.
                    if (packet.getChecksum() == packet.getComputedChecksum()) {
                        processData(packet);
                    }
                    // Data contains more than one packet. Check it!.
                    if ((len > i + 1)) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
                        // Returns to state 0 only when more bytes remain; otherwise the loop ends
                        // with the buffer consumed.
                        packetState = 0;
                    }
                    break;

                // Error condition; bail out and discard packet
                case 7:
                    // Stop processing this packet
                    i = len;
                    // Setting i to len makes the loop condition fail after the increment, so no
                    // further bytes are read.
                    break;
            }
        }
    }

    /**
     * Dispatches on the buffer's second byte. The Packet passed to each handler is empty and none
     * of the handlers reads it, so only the command byte matters.
     */
    private void processDeltaCommand(byte[] readBuffer, int len) {
        Packet packet = new Packet();
        char byteIn = (char) (readBuffer[1] & 0xFF);

        switch(byteIn){

            case 'p':
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_REQ");
                processSessionReq(packet);
                break;
            case 'r':
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_END");
                processLockEnd(packet);
                break;
            case 0x93:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SSI_PARAM_BARCODE");
                processParamBarcode(packet);
                break;
        }
    }

    /**
     * Answers a parameter barcode delta command with ackParamBarcode; the packet is not inspected.
     */
    private void processParamBarcode(Packet packet) {
        ackParamBarcode();
    }

    /**
     * This one list of delta bytes drives both whole-buffer routing and short frames inside a
     * buffer; a byte added here without a case in processDeltaCommand would be consumed silently.
     */
    private boolean isDeltaCommand(char byteIn){
        switch (byteIn) {

            case 'p':
            case 'r':
            case 0x93:
                return true;
            default:
                return false;
        }
    }

    // Process the packet.
    private void processData(Packet packet) {

        // Process data based on the type of packet
        switch (packet.getType()) {

            // Types are compared as unsigned values because the parser masked every byte. Unknown
            // types are only logged and get no reply.
            case 243:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData DECODE_DATA");
                processDecodeData(packet);
                break;
            case 128:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_MGMT_COMMAND");
                processMgmtData(packet);
                break;
            case 208:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData CMD_ACK");
                // Types 208 and 209 wake whichever command is waiting on WAIT_OBJECT_CMD_ACK_NACK,
                // with success or failure respectively.
                processAck();
                break;
            case 209:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData CMD_NAK");
                processNack();
                break;
            case 145:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_SCANNER_INIT");
                // Type 145 also counts as a positive reply for a waiting command; the same frame's
                // payload is then checked for the faster firmware queue size.
                processAck();
                checkFasterFirmwareUpdateSupport(packet);
                break;
            case 247:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData IMAGER_MODE");
                processImagerMode(packet);
                break;
            case 115:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_MULTIPACKET");
                processMultipacketData(packet);
                break;
            case 121:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_BT_BULK_PAUSE");
                // Both counters are written before the volatile flag is set, so a writer that sees
                // bulkMsgReceived also reads the new values through getBulkInfo.
                totalReceived = calculateTotalReceivedDataOverBTBulk(packet);
                available = calculateAvailableDataOverBTBulk(packet);
                bulkMsgReceived = true;
                break;

            default:
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Error: processData default case reached.");
                break;
        }
    }

    /**
     *
     * @param packet with payload
     * @return total received byte over BT bulk
     */
    private int calculateTotalReceivedDataOverBTBulk(Packet packet) {
        // Reads payload bytes 0 to 3 as a big-endian int; for 00 00 27 10 the result is 10000.
        byte[] data = new byte[4];
        char[] dataArray = packet.getData();
        System.arraycopy(convertUnsignedIntoInteger(dataArray), 0, data, 0, 4);
        return convertToInt(data);
    }

    /**
     *
     * @param packet with payload
     * @return currently available byte over BT bulk
     */
    private int calculateAvailableDataOverBTBulk(Packet packet) {
        // Same conversion on payload bytes 4 to 7.
        byte[] data = new byte[4];
        char[] dataArray = packet.getData();

        System.arraycopy(convertUnsignedIntoInteger(dataArray), 4, data, 0, 4);
        return convertToInt(data);
    }

    /**
     *
     * @param dataArray in char format
     * @return data in byte format without any unsigned bit
     */
    private byte[] convertUnsignedIntoInteger(char[] dataArray) {
        // Keeps only the low 8 bits of each char so the values come out as raw bytes. The whole
        // data array is converted although only eight bytes are used.
        byte[] b_array = new byte[dataArray.length];
        for (int index=0; index< dataArray.length; index++) {
            b_array[index] = (byte) (dataArray[index] & 0xFF);
        }
        return b_array;
    }

    /**
     *
     * @param buf any buffer
     * @return combined integer value
     */
    private int convertToInt(byte[] buf) {
        // Builds a big-endian int from the first four bytes, masking each so a signed byte does
        // not spread its sign bits; 00 00 01 00 gives 256.
        int value = 0;
        value +=  (buf[0] & 0xff) << 24;
        value +=  (buf[1] & 0xff) << 16;
        value +=  (buf[2] & 0xff) << 8;
        value +=  (buf[3] & 0xff);

        return value;
    }

    /**
     *
     * @param writePointer total bytes sent over BT bulk
     * @return bytes that can still be sent to the scanner
     */
    public int getBulkInfo(int writePointer){
        // Bytes in flight are writePointer - totalReceived, and subtracting them from available
        // gives the remaining room. With available 4000, totalReceived 10000 and writePointer
        // 12000 the result is 4000 - 2000 = 2000. A negative result means more is in flight than
        // the scanner reported room for.
        return available-(writePointer-totalReceived);
    }

    // checkFasterFirmwareUpdateSupport
    private void checkFasterFirmwareUpdateSupport(Packet packet) {
        // The queue size is the single data entry at index 36 of the init reply; if the data array
        // is not longer than that, it stays 0, which turns faster firmware off.
        int index = 4 * 9;
        int fastFirmwareQueueSize = 0;

        if (packet.getData().length > index) {
            char tmp_queueSizeInByte = Array.getChar(packet.getData(), index);
            // Formatting the char as hex and parsing it back yields the same number, so the queue
            // size equals the entry's value; 0x0A gives 10.
            fastFirmwareQueueSize   = Integer.parseInt(String.format("%04x", (int) tmp_queueSizeInByte), 16);

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Faster Firmware Update queue size: " + fastFirmwareQueueSize);
        }

        // Any nonzero queue size enables the pacing loop in writeData. The started flag is cleared
        // on every init reply either way.
        if (fastFirmwareQueueSize != 0) {
            FASTER_FIRMWARE_SUPPORTED = true;
        } else {
            FASTER_FIRMWARE_SUPPORTED = false;
        }

        FASTER_FIRMWARE_THREAD_STARTED = false;
    }

    private void processImagerMode(Packet packet) {
        // Every imager mode value is answered with cmdAck; the mode byte does not change the
        // reply.
        int mode = packet.getData()[0];
        switch (mode) {
            default:
                cmdAck();
        }
    }

    /**
     * Answers a lock end delta command with a plain cmdAck.
     */
    private void processLockEnd(Packet packet) {

        cmdAck();
    }

    /**
     * Replies to a session lock request with a header-only frame of type 'q' and source 0.
     */
    private void processSessionReq(Packet packet) {

        char[] SSIBuffer;
        char highCRC;
        char lowCRC;
        int i;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x03;
        SSIBuffer[1] = 'q';
        SSIBuffer[2] = 0x00;

        // For 03 'q' 00 the sum is 116, so the checksum bytes sent are 0xFF and 0x8C.
        for (i = 0; i < SSIBuffer[0]; i++) {                // Calculate the checksum
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[3] = highCRC;
        SSIBuffer[4] = lowCRC;

        try {
            // ISO-8859-1 maps each char 0 to 255 to one byte of the same value, so the buffer goes
            // out unchanged. The 2 + length count covers header, payload and both checksum bytes.
            writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void processMultipacketData(Packet packet) {
        // The packet number is payload byte 0. The first frame also carries the payload type, a
        // four-byte big-endian total length and, for decode data, the barcode type before the
        // data.
        int currentPacketNumber = (int) packet.getData()[0];

        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: Packet Number =  " +
                currentPacketNumber + " last packet number = " + lastPacketNumber);
        // WORKAROUND
        // In case Multipacket is more than 255packet
        if (lastPacketNumber>=255) {

            currentPacketNumber = lastPacketNumber + 1;
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + currentPacketNumber);
        }
        int data_size;

        // First Packet of a multi packet barcode/image transmission
        if (currentPacketNumber == 0) {

            // A first frame arriving while lastPacketNumber is not -1 means the previous transfer
            // never completed, so its buffers are discarded before starting over.
            if (lastPacketNumber != -1) {
                // New multipacket barcode even while previous barcode is not terminated properly
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "New processMultipacketData session while previous is not terminated");
                clearDecodeDataBuffers();
                imageData.reset();
            }

            lastPacketNumber = 0;

            multiPacketPayloadType = packet.getData()[1];
            multiPacketDataTotalLen = 0;
            multiPacketDataCurrentLen = 0;
            // The bytes are shifted into place without masking, since the parser already limited
            // each one to 0..255; 00 00 04 B0 gives 1200.
            multiPacketDataTotalLen = packet.getData()[2] << 24;
            multiPacketDataTotalLen |= packet.getData()[3] << 16;
            multiPacketDataTotalLen |= packet.getData()[4] << 8;
            multiPacketDataTotalLen |= packet.getData()[5];

            // data_size is the length minus 4 header bytes, the packet number, the payload type
            // and the four length bytes; plus-layout decode frames carry three more. A length of
            // 240 gives 230, or 227 with the plus layout.
            if (243 == multiPacketPayloadType && isSsiPlusSupport())
                data_size = packet.getLength() - 4 - 1 - 1 - 4 - 3; // SSI plus carries extra metadata bytes
            else
                data_size = packet.getLength() - 4 - 1 - 1 - 4;

            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMultipacketData: First Packet Payload Type =  " + String.format("%02x", multiPacketPayloadType) + " Size =  " + multiPacketDataTotalLen);
        } else {
            // check with the last packet of imagedata
            if (currentPacketNumber != lastPacketNumber + 1) {
                //Be strict and drop the barcode if packet miss packet
                cmdNak((byte) 1);
                return;
            }

            // Later frames carry only the packet number before the data, so a length of 240 gives
            // 235 data bytes.
            data_size = packet.getLength() - 4 - 1;
            lastPacketNumber = currentPacketNumber;
        }

        // Payload types other than 243 and 177 are neither buffered nor acknowledged, although for
        // later frames lastPacketNumber has already advanced.
        if (243 == multiPacketPayloadType) {
            try {
                if (currentPacketNumber == 0)
                {
                    // The barcode type uses one more byte of the first frame, so a non-plus length
                    // of 240 leaves 229 data bytes, starting at payload index 7.
                    barcodeType=packet.getData()[6]; // Send decoder info of particular page.
                    data_size--;
                }

                // A frame too short for its header gives a negative size, so it is naked rather
                // than copied.
                if (data_size < 0) {
                    cmdNak((byte) 1);
                    return;
                }

                // SSI plus keeps the raw decode data; otherwise the plain decode data is buffered.
                if(isSsiPlusSupport())
                {
                    // The plus path keeps the three extra bytes: for the first frame
                    // getRawDecodeData copies data_size + 3 bytes starting at index 7.
                    rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(packet, data_size, currentPacketNumber));
                }else{
                    rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(packet, data_size, currentPacketNumber));
                }


                if(isSsiPlusSupport() && currentPacketNumber == 0){
                    // The three kept bytes are counted as well, so the running count equals the
                    // number of bytes written to rawDecodeData.
                    multiPacketDataCurrentLen += (data_size + 3);
                    decodeDataLength = getInt(packet.getData()[8], packet.getData()[9]);  /*Get total decode data length which is a 2 byte length seperated in this packet in 8th and 9s index.*/
                }
                else
                {
                    multiPacketDataCurrentLen += data_size;
                }
                // Each accepted frame is acknowledged with its number before completion is
                // checked.
                cmdMPAck(lastPacketNumber);

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen +
                        " Current Packet Data Length =  " + data_size + " Total Length = " + multiPacketDataTotalLen);

                // Completion is judged by byte count, not by a final-frame flag. Once the count
                // reaches the announced total, the host result is sent, the barcode raised and the
                // transfer returned to idle.
                if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
                    cmdHostResult((byte)1,false,false);
                    // DecodeDataProcessor turns the buffered raw bytes into event data according
                    // to the layout flag and the operation mode.
                    byte[] barcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());

                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
                    barcodeEvent(barcodeData, barcodeType);
                    // Reset the buffers
                    clearDecodeDataBuffers();
                    lastPacketNumber = -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (177 == multiPacketPayloadType) {
            try {

                // For images the count grows before the preamble is removed, so the 10 preamble
                // bytes count towards the announced total.
                multiPacketDataCurrentLen += data_size;

                /*
                Image preamble length - 10 bytes
                 */
                if(currentPacketNumber == 0)
                {
                    // For a first image frame of length 240, 230 bytes minus the 10-byte preamble
                    // leaves 220 image bytes, copied from payload index 16.
                    data_size-=IMAGE_PREAMBLE_SIZE;
                    imageType= ImagePreamble.getImageType(packet);
                }

                if (data_size < 0) {
                    cmdNak((byte) 1);
                    return;
                }

                imageData.write(SSIMultipacketImageDataPlus.getImageData(packet, data_size, currentPacketNumber));

                cmdMPAck(lastPacketNumber);

                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen +
                        " Current Packet Data Length =  " + data_size + " Total Length = " + multiPacketDataTotalLen);

                // Completion is again by count; imageEvent receives a separate byte array taken
                // before the buffer is reset.
                if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
                    cmdHostResult((byte) 1, false, false);
                    byte[] imageRaw = imageData.toByteArray();
                    imageEvent(imageRaw);
                    imageData.reset();
                    lastPacketNumber = -1;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copy helpers for plus-layout multipacket decode frames. They index the payload directly and
     * expect data_size to have been derived from the same frame.
     */
    private static class SSIMultipacketDecodeDataPlus {

        public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber){
            // Skips all ten first-frame header bytes, whereas getRawDecodeData starts at index 7
            // and keeps the three extra bytes.
            int startIndex =0; //index to start copying data.
            byte[] decodeData = new byte[data_size];
            char[] receivedData = ssiPacket.getData();
            if(packetNumber ==0)
            {
                startIndex=10;  // First MP packet carries a header before the barcode data.
            }
            else
            {
                startIndex=1; // First index is MP packet number so skip it.
            }

            for (int i = 0; i < decodeData.length; i++) {
                decodeData[i] = (byte) receivedData[i + startIndex];
            }

            return decodeData;
        }

        public static byte[] getRawDecodeData(Packet ssiPacket, int data_size, int currentPacketNumber){

            // For the first frame three more bytes are copied from index 7: with data_size 226
            // that is 229 bytes, payload indexes 7 to 235.
            if(currentPacketNumber == 0){
                data_size+=3;
            }
            byte[] rawDecodeData = new byte[data_size];
            char[] receivedData = ssiPacket.getData();

            for (int i = 0; i < rawDecodeData.length; i++) {
                if (currentPacketNumber == 0) {
                    rawDecodeData[i] = (byte) receivedData[i + 7];
                } else {
                    rawDecodeData[i] = (byte) receivedData[i + 1];
                }
            }
            return rawDecodeData;
        }
    }

    /**
     * Copy helper for non-plus multipacket decode frames. In the first frame the data follows the
     * packet number, payload type, four length bytes and barcode type.
     */
    private static class SSIMultipacketDecodeData {

        public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber){
            byte[] decodeData = new byte[data_size];
            char[] receivedData = ssiPacket.getData();
            int startIndex =0; //index to start copying data.
            if(packetNumber ==0)
            {
                startIndex=7;  // First MP packet carries a header and the barcode type before the barcode data.
            }
            else
            {
                startIndex=1; // First index is MP packet number so skip it.
            }

            for (int i = 0; i < decodeData.length; i++) {
                decodeData[i] = (byte) receivedData[i + startIndex];
            }
            return decodeData;
        }

    }

    /**
     * Combines two chars without masking, relying on each holding 0..255; 0x01 and 0xF4 give 500.
     */
    private int getInt(char msb, char lsb) {
        return (msb << 8) | lsb;
    }

    /**
     * Masks both bytes because Java bytes are signed: unmasked, a low byte 0xC8 would read as -56
     * and set every high bit.
     */
    private static int getInt(byte msb, byte lsb) {
        return ((msb & 0xFF) << 8) | (lsb & 0xFF);
    }

    /**
     * Builds the name from a fixed prefix, the current local time to the second and an extension
     * for the image type; an unknown type leaves the name with no extension.
     */
    private String getFileName(char imageType) {
        String fileName = "ASSDK_IMG_";
        fileName = fileName + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        switch (imageType) {
            case IMAGE_TYPE_JPEG:
                fileName = fileName + "_.jpg";
                break;
            case IMAGE_TYPE_BMP:
                fileName = fileName + "_.bmp";
                break;
            case IMAGE_TYPE_TIFF:
                fileName = fileName + "_.tif";
                break;
            default:
                break;
        }
        return fileName;
    }


    private static class ImagePreamble {
        public static char getImageType(Packet ssiPacket){
            // Payload index 14 lies inside the 10-byte preamble that follows the packet number,
            // payload type and four length bytes.
            return ssiPacket.getData()[14];
        }
    }

    private static class SSIMultipacketImageDataPlus {

        public static byte[] getImageData(Packet ssiPacket, int data_size, int packetNumber) {
            // Copies from payload index 16 for the first frame, just past the preamble, and from
            // index 1 for later frames.
            byte[] imageData = new byte[data_size];
            char[] receivedData = ssiPacket.getData();

            for (int i = 0; i < data_size; i++) {
                if (packetNumber == 0) {
                    imageData[i] = (byte) receivedData[i + 16];  // First packet carries the image preamble before the image data
                } else {
                    imageData[i] = (byte) receivedData[i + 1];
                }
            }
            return imageData;
        }
    }

    private void processMgmtData(Packet packet) {
        // Appends the management payload, which is length - 4 bytes, to mgmtData and wakes one
        // waiting mgmtCommand. All of this happens inside the monitor, so the waiter sees the
        // appended data and SUCCESS when it resumes.
        synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
            try {
                byte[] managementResponse = new byte[packet.getLength() - 4];
                char[] receivedData = packet.getData();
                for (int i = 0; i < managementResponse.length; i++) {
                    managementResponse[i] = (byte) receivedData[i];
                }
                mgmtData.write(managementResponse);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "processMgmtData mgmtData.write ", DebugConfig.GetLogHexString(managementResponse));
            } catch (IOException e) {
                e.printStackTrace();
            }
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
            iCommandStatus = SSI_STATUS_SUCCESS;
            WAIT_OBJECT_SSI_MGMT_RSP.notify();
        }
    }

    /**
     * Plus-layout helpers for single-frame decode packets and for extracting ASCII text from the
     * raw block format.
     */
    public static class SSIDecodeDataPlus {

        public static byte[] getRawDecodeData(Packet packet)
        {
            // Packets of 8 bytes or less carry no decode data.
            if (packet.getLength() > 8) {
                // Drops the barcode type byte, so a length of 12 gives 7 bytes, payload indexes 1
                // to 7. Frames of length 8 or less return null, which callers skip.
                byte[] metaData = new byte[packet.getLength() - 4 - 1];
                char[] receivedData = packet.getData();
                int startIndex =1;  // First index is the barcode type so skip it.
                for (int i = 0; i < metaData.length; i++) {
                    metaData[i] = (byte) receivedData[i + startIndex];
                }

                return metaData;
            }

            return null;
        }

        public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream in_byteStream)
        {
            // Walks the raw data as a chain of tagged blocks, keeping only the bodies of ASCII
            // blocks; 01 00 03 41 42 43 C0 00 yields "ABC".
            ByteArrayOutputStream retByteStream =new ByteArrayOutputStream();
            try
            {
                byte[] byteArray = in_byteStream.toByteArray();
                int i=0;
                while(i<byteArray.length)
                {
                    // The switch compares signed bytes, which is why ADF_PAUSE is cast to byte:
                    // 0xC0 reads back from the array as -64.
                    switch(byteArray[i])
                    {
                        case ADF_ASCII: // 2 length bytes follow, then the ASCII data
                            int length = getInt(byteArray[i+1],byteArray[i+2]);
                            // Math.min clips an ASCII block whose length runs past the end, so a
                            // truncated block contributes whatever bytes are present.
                            retByteStream.write((Arrays.copyOfRange(byteArray, i+3, Math.min(i+3+length, byteArray.length))));
                            i=i+3+length;
                            break;
                        case ADF_PAUSE: // pause is 2 bytes long
                            i=i+2;
                            break;
                        default: // other blocks: skip 2 length bytes and the data
                            // Blocks with any other tag are skipped by their own two-byte length
                            // without being copied.
                            length = getInt(byteArray[i+1],byteArray[i+2]);
                            i=i+3+length;
                            break;
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, such as a block header cut off at the end, stops the walk; the
                // bytes gathered so far are still returned.
                e.printStackTrace();
            }

            return retByteStream;
        }

    }

    private static class SSIDecodeData {

        public static int getDecodeDataType(Packet ssiPacket){
            // The barcode type is payload byte 0 of a single-frame decode packet.
            int type = ssiPacket.getData()[0];
            return type;

        }

        public static byte[] getDecodeData(Packet ssiPacket){

            // Length minus the header and the type byte. Math.max makes a header-only frame yield
            // an empty array instead of a negative size.
            byte[] decodeData = new byte[Math.max(0, ssiPacket.getLength() - 4 - 1)];
            char[] receivedData = ssiPacket.getData();

            for (int i = 1; i <= decodeData.length; i++) {
                decodeData[i - 1] = (byte) receivedData[i];
            }

            return decodeData;
        }

    }

    private void processDecodeData(Packet packet) {
        // Status bit 0x02 marks a continuation frame, whose payload is only appended. The final
        // frame appends its own payload and then raises the barcode from everything buffered.
        boolean bIgnoreBarcode = false;
        // A local variable, separate from the barcodeType field used by multipacket transfers.
        int barcodeType ;

        if ((packet.getStatus() & 2) > 0) // Data Continuation
        {
            try {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
                if(isSsiPlusSupport()){
                    // A plus-layout frame with no data returns null and adds nothing.
                    byte [] rawbuffer = SSIDecodeDataPlus.getRawDecodeData(packet);
                    if (rawbuffer != null) {
                        rawDecodeData.write(rawbuffer);
                    }
                }else{
                    rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
                }

            } catch (IOException e) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
                e.printStackTrace();
            }
        } else      // Final Packet for the data
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Final packet received");
            try {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");

                if(isSsiPlusSupport()){
                    byte [] rawbuffer = SSIDecodeDataPlus.getRawDecodeData(packet);
                    if (rawbuffer != null) {
                        rawDecodeData.write(rawbuffer);
                    }
                }else{
                    rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
                }
            } catch (IOException e) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
                e.printStackTrace();
            }

            // Check if the barcode is retransmit
            if ((packet.getStatus() & 1) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit");
                // A retransmit is dropped only when its complete raw bytes equal the last
                // completed barcode; a retransmit that differs is still raised.
                if (previousDecodeData != null && Arrays.equals(previousDecodeData.toByteArray(), rawDecodeData.toByteArray())) {
                    // Ignore current barcode
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
                    bIgnoreBarcode = true;
                }
            }

            if (!bIgnoreBarcode) {
                byte[] barcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData, isSsiPlusSupport(), getOperationMode());
                // The type comes from the final frame's first payload byte.
                barcodeType = SSIDecodeData.getDecodeDataType(packet);
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
                barcodeEvent(barcodeData, barcodeType);
            }
            // Stored even when the barcode was ignored, so further retransmits of the same data
            // keep being matched.
            previousDecodeData = rawDecodeData;

            clearDecodeDataBuffers();

            if(isSsiPlusSupport()){
                // Plus mode confirms a completed barcode with a host result frame instead of
                // acknowledging every frame.
                cmdHostResult((byte)1,false,false);
            }
        }
        // Without SSI plus every decode data packet is acknowledged
        if (!isSsiPlusSupport()) {
            // Sent after continuation and final frames alike, including an ignored retransmit.
            cmdAck();
        }
    }

    private void clearDecodeDataBuffers()
    {
        // Prepares the decode state for the next barcode; called after every completed barcode and
        // when a new multipacket transfer replaces an unfinished one.
        decodeData.reset();
        // A new stream, so that previousDecodeData keeps the barcode just processed.
        rawDecodeData = new ByteArrayOutputStream();
        decodeDataLength=0;
    }

    private void processNack() {
        // Marks the waiting command as failed and wakes it; a nak that arrives when nobody waits
        // still overwrites iCommandStatus.
        synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
            iCommandStatus = SSI_STATUS_FAILED;
            WAIT_OBJECT_CMD_ACK_NACK.notify();
        }
    }

    private void processAck() {
        // Marks the waiting command as successful; reached for frame types 208 and 145.
        synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
            iCommandStatus = SSI_STATUS_SUCCESS;
            WAIT_OBJECT_CMD_ACK_NACK.notify();
        }
    }

    protected int writeData(byte[] ssiCommand) {
        try {
            // Every command frame passes through here. It returns 1 once the bytes are handed to
            // mOutStream and 0 on IOException or interruption, restoring the interrupt flag. A
            // null mOutStream throws NullPointerException, which is not caught.
            Log.i(TAG, ssiCommand.length + " SSI bytes sent: " + DebugConfig.GetLogHexString(ssiCommand));
            // With faster firmware on, ordinary commands are held until canSendToHost equals
            // hostCapacity, recomputed from pause frames. bulkMsgReceived is not cleared here, so
            // after one report the sleep is skipped and the room is recomputed on every pass.
            if(FASTER_FIRMWARE_SUPPORTED) {
                while(canSendToHost!=hostCapacity ){
                    while(!bulkMsgReceived){
                        Thread.sleep(10);
                        if(bulkMsgReceived){
                            break;
                        }

                    }

                    canSendToHost = getBulkInfo(bytesSentOverBulk);
                }
            }

            mOutStream.write(ssiCommand);
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Writes the data packet to the bulk out stream once the scanner can take it.
     * @param dataPacket
     * @return 1 on success, 0 on failure
     */
    protected int writeDataToBulkOutputStrem(byte[] dataPacket) {

        try {
            boolean finishWriteToOutputStream = true;
            // Blocks until the scanner reports room for the packet, then writes it to the bulk
            // stream and updates the local room and byte count. Returns 1 on success and 0 on
            // IOException or interruption.
            Log.i(TAG, dataPacket.length + " SSI bytes sent: " + DebugConfig.GetLogHexString(dataPacket));

            while(finishWriteToOutputStream) {
                /*
                * If the dataPacket length is less than the canSendToHost, then and then only we can send the dataPacket over bulk.
                *  Else keep waiting for canSendToHost to increase using the getBulkInfo calculation.
                * */
                if(dataPacket.length  < canSendToHost ) {
                    mBulkOutStream.write(dataPacket);
                    canSendToHost = canSendToHost - dataPacket.length;
                    // bytesSentOverBulk is the write pointer passed to getBulkInfo, so it must
                    // grow by exactly the bytes written.
                    bytesSentOverBulk = bytesSentOverBulk + dataPacket.length;
                    finishWriteToOutputStream = false;
                } else {
                    while (!bulkMsgReceived) {
                        Thread.sleep(10);
                        if (bulkMsgReceived) {
                            break;
                        }
                    }
                    canSendToHost = getBulkInfo(bytesSentOverBulk);
                    // Clearing the flag makes the next shortfall wait for a fresh pause frame
                    // instead of recomputing from the same counters.
                    bulkMsgReceived = false;
                    finishWriteToOutputStream = true;
                }
            }
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Releases nothing; the streams set through setOutStream and setBulkOutStream are left as they
     * are.
     */
    @Override
    public void cleanUp() {
    }
    //endregion

    // region Initialization
    private void initDecodeDataBuffers(){
        // Creates the two decode buffers; the constructor calls this before any frame can be
        // parsed.
        decodeData = new ByteArrayOutputStream();
        rawDecodeData = new ByteArrayOutputStream();

    }
    public BluetoothScanner initAsBTDevice(String scannerHWSerialNumber,String scannerName, String deviceModel, SDKHandler sdkHandler){
        // Fills in identity and connection details and returns this so setup can be chained.
        // commandBundle is replaced, so any firmware bytes staged earlier are dropped.
        super.setScannerName(scannerName);
        super.setScannerHWSerialNumber(scannerHWSerialNumber);
        setConnectionType(DCSSDKDefs.DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_NORMAL);
        setTunnelAddress("1");
        setSdkHandler(sdkHandler);
        commandBundle = new byte[(OUTPUT_DATA_BUNDLE_SIZE + 1) * SSI_PACKET_SIZE];

        return this;
    }

    @Override
    DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket,boolean isSSICommand) {
        // Maps an SDK opcode to a scanner command. The status stays FAILURE for unknown opcodes
        // and for any command whose result is not SSI_STATUS_SUCCESS.
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
        byte[] mgmtPayload;
        switch (cmd.getOpcode()) {

            case 1:{
                // Management opcodes send the payload and wait for a response, then copy mgmtData
                // into the response and reset it. The reset stops the next command's reply from
                // being appended to this one.
                int nStatus=mgmtCommand(cmd.getManagementPayload(),true,false);
                if (SSI_STATUS_SUCCESS == nStatus) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 1);
                }
            }break;

            case 2:{
                mgmtPayload=cmd.getManagementPayload();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload "+DebugConfig.GetLogHexString(mgmtPayload));
                int nStatus=mgmtCommand(cmd.getManagementPayload(),true,false);
                if (SSI_STATUS_SUCCESS == nStatus) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 2);
                }
            }break;

            case 4:{
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 4);
                }
            }break;

            case 5:
            case 6:{
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false))
                {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    // Opcodes 5 and 6 share one path and echo the request's own opcode back.
                    responsePacket.setOpcode(cmd.getOpcode());
                }
            }break;

            case 32:{
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 32);
                }
            }break;

            case 100:{
                mgmtPayload=cmd.getManagementPayload();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload "+DebugConfig.GetLogHexString(mgmtPayload));
                // Only this opcode passes the caller's wait flag and timeout. With waiting off,
                // the write alone counts as success and the response gets whatever mgmtData holds
                // at that moment.
                int nStatus=mgmtCommand(cmd.getManagementPayload(),cmd.isWaitForResponse(),false,cmd.getResponseWaitingTimeout());
                if (SSI_STATUS_SUCCESS == nStatus) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD response "+DebugConfig.GetLogHexString(responsePacket.getResponseBuffer()));
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 100);
                }
            }break;

            case 101:{
                if (SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    responsePacket.addResponse(mgmtData.toByteArray());
                    mgmtData.reset();
                    responsePacket.setOpcode((short) 101);
                }
            }break;

            case 2002:{
                // The direct commands succeed when their ack arrives within the wait, or, for
                // commands that do not wait, as soon as the frame is written.
                if (SSI_STATUS_SUCCESS == aimOff()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 2003:{
                if (SSI_STATUS_SUCCESS == aimOn()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 2011:{
                if (SSI_STATUS_SUCCESS == pullTrigger()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 2012:{
                if (SSI_STATUS_SUCCESS == releaseTrigger()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 2013:{
                if (SSI_STATUS_SUCCESS == scanDisable()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 2014:{
                if (SSI_STATUS_SUCCESS == scanEnable()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 2020:{
                if (SSI_STATUS_SUCCESS == vibrationFeedback()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 3000:{
                if (SSI_STATUS_SUCCESS == captureImage()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 3500:{
                if (SSI_STATUS_SUCCESS == captureBarcode()) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                }
            }break;

            case 6000:{
                // The action code is the first parameter's value parsed as a decimal string; a
                // non-numeric value throws NumberFormatException out of this method.
                int iActionCode = Integer.parseInt((String) cmd.getParams().get(0).getAttributeValue());
                // On an SSI command, codes 42 to 48 drive LEDs by bit code; 44 has no case and
                // returns FAILURE.
                if ( iActionCode >= 42 && 48 >=  iActionCode && isSSICommand) {
                    //HostLED Control
                    switch(iActionCode)
                    {
                        case 42:
                            if (SSI_STATUS_SUCCESS == ledOff((char) 0x01))
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            break;
                        case 43:
                            if (SSI_STATUS_SUCCESS == ledOn((char) 0x01))
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            break;
                        case 45:
                            if (SSI_STATUS_SUCCESS == ledOn((char) 0x04))
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            break;
                        case 46:
                            if (SSI_STATUS_SUCCESS == ledOff((char) 0x04))
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            break;
                        case 47:
                            if (SSI_STATUS_SUCCESS == ledOn((char) 0x02))
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            break;
                        case 48:
                            if (SSI_STATUS_SUCCESS == ledOff((char) 0x02))
                                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                            break;
                    }
                }
                else if(iActionCode >= 0 && 26 >=  iActionCode && isSSICommand){
                    // On an SSI command, codes 0 to 26 are sent directly as beep codes.
                    if (SSI_STATUS_SUCCESS == soundBeeper((char)iActionCode)) {
                        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    }
                } else{
                    // All other codes, and every code when isSSICommand is false, go through
                    // setAction as a management command, and its response bytes are discarded.
                    if (SSI_STATUS_SUCCESS == setAction((byte) iActionCode)) {
                        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                        mgmtData.reset();
                    }
                }
            }break;
            default:
                break;
        }
        return status;
    }

    @Override
    DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] symbolFlashCommand, boolean lastBlock) {

        // Stages up to OUTPUT_DATA_BUNDLE_SIZE firmware packets, and the next call appends its own
        // packet and sends everything to the bulk stream. A call that only stages a packet returns
        // SUCCESS without writing anything.
        DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;

        try{
            // With 240-byte packets, calls one to ten fill offsets 0 to 2399; the eleventh is
            // placed at 2400 and 2640 bytes are sent, exactly the bundle's capacity.
            if (bundleOfDataPacketPointer < OUTPUT_DATA_BUNDLE_SIZE) {
                nextPacketSize += symbolFlashCommand.length;
                System.arraycopy(symbolFlashCommand, 0, commandBundle, nextPacketSize - symbolFlashCommand.length, symbolFlashCommand.length);

                status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                bundleOfDataPacketPointer++;
                // lastBlock flushes whatever is staged so a final partial bundle is not left
                // behind.
                if(lastBlock){
                    byte[] sendThisBuffer= new byte[nextPacketSize];
                    System.arraycopy(commandBundle,0,sendThisBuffer, 0,sendThisBuffer.length);
                    if (writeDataToBulkOutputStrem(sendThisBuffer) > 0) {
                        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                    } else {
                        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                    }

                    // A fresh array and zeroed counters start the next bundle; all three must be
                    // reset together or later offsets go wrong.
                    commandBundle = new byte[(OUTPUT_DATA_BUNDLE_SIZE + 1) * SSI_PACKET_SIZE];
                    nextPacketSize=0;
                    bundleOfDataPacketPointer=0;
                }
            } else {
                byte[] sendThisBuffer= new byte[nextPacketSize + symbolFlashCommand.length];
                System.arraycopy(symbolFlashCommand, 0, commandBundle, nextPacketSize, symbolFlashCommand.length);
                System.arraycopy(commandBundle, 0, sendThisBuffer, 0, sendThisBuffer.length);

                if (writeDataToBulkOutputStrem(sendThisBuffer) > 0) {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
                } else {
                    status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                }
                commandBundle = new byte[(OUTPUT_DATA_BUNDLE_SIZE + 1) * SSI_PACKET_SIZE];
                nextPacketSize=0;
                bundleOfDataPacketPointer=0;
            }
        }catch (Exception e){
            // A packet that would overrun commandBundle makes arraycopy throw before the status is
            // set, so FAILURE is returned.
            e.printStackTrace();
        }
        return status;
    }

    @Override
    boolean isSsiPlusSupported() {
        // Exposes the same flag to the base class.
        return isSsiPlusSupport();
    }


    //endregion

    private int setAction (byte actionID) {

        // Sent as a fixed management payload carrying actionID in its eighth byte; the call waits
        // for the management response.
        byte[] setAction = {0, 0x09, 0x05, 0x00, 0x17, 0x70, 0x58, actionID, 0x00};
        return mgmtCommand(setAction, true, false);
    }

    private int vibrationFeedback() {

        // Like the other commands that do not wait, this reports success as soon as the write
        // succeeds; no ack is awaited.
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        char highCRC;
        char lowCRC;
        int i;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x05;
        SSIBuffer[1] = 0xCA;
        SSIBuffer[2] = 0x04;            // Source
        SSIBuffer[3] = 0x00;
        SSIBuffer[4] = 0x00;

        // Only the first SSIBuffer[0] bytes are summed, meaning header and payload but never the
        // checksum slots.
        for (i = 0; i < SSIBuffer[0]; i++) {                // Calculate the checksum
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);

        SSIBuffer[5] = highCRC;
        SSIBuffer[6] = lowCRC;

        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0)
                iCommandStatus = SSI_STATUS_SUCCESS;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    private int cmdHostResult(byte hostResult, boolean beepAfterTransmit, boolean ledAfterTransmit) {
        // The flag bits 0x02 and 0x04 go into the byte after the result. iCommandStatus is not
        // reset first, so a failed write returns whatever value the last command left.
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;

        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x06;
        SSIBuffer[1] = 0x96;
        SSIBuffer[2] = 0x04;                // Source
        SSIBuffer[3] = 0x00;                // Status
        SSIBuffer[4] = (char) hostResult;   // Data
        SSIBuffer[5] = 0x00;
        if (beepAfterTransmit) {
            SSIBuffer[5] |= 0x02;
        }
        if (ledAfterTransmit) {
            SSIBuffer[5] |= 0x04;
        }

        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            // With result 1 and no flags the sum is 6 + 0x96 + 4 + 0 + 1 + 0 = 161, so the
            // checksum is 0xFF5F.
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);

        SSIBuffer[6] = highCRC;
        SSIBuffer[7] = lowCRC;

        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0)
                iCommandStatus = SSI_STATUS_SUCCESS;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Acknowledges a received frame; the write result is not checked.
     */
    private void cmdAck() {
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x04;
        SSIBuffer[1] = 0xD0;
        SSIBuffer[2] = 0x04;        // Source
        SSIBuffer[3] = 0x00;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[4] = highCRC;
        SSIBuffer[5] = lowCRC;
        try {
            writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public int cmdMPAck(int packetNumber) {
        // Acknowledges multipacket frame packetNumber; like the session reply, it uses source 0
        // rather than 4.
        char[] SSIBuffer = new char[2 * 128 + 1];                //maximum size of buffer is 0xFF
        int i, Checksum = 0;
        char highCRC;
        char lowCRC;

        SSIBuffer[0] = 0x04;
        SSIBuffer[1] = 't';
        SSIBuffer[2] = 0x00;        // Source
        if (packetNumber>255)
            packetNumber = packetNumber % 256;
        SSIBuffer[3] = (char) packetNumber;

        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);

        SSIBuffer[4] = highCRC;
        SSIBuffer[5] = lowCRC;

        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0)
                iCommandStatus = SSI_STATUS_SUCCESS;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    private int cmdNak(byte nakReason) {
        // Naks with the given reason byte in the data position and reports success once written;
        // multipacket handling uses reason 1 for gaps and short frames.
        iCommandStatus = SSI_STATUS_TIMEOUT;

        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;

        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x05;
        SSIBuffer[1] = 0xD1;
        SSIBuffer[2] = 0x04;                // Source
        SSIBuffer[3] = 0x00;                // Status
        SSIBuffer[4] = (char) nakReason;    // Data

        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);

        SSIBuffer[5] = highCRC;
        SSIBuffer[6] = lowCRC;

        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0)
                iCommandStatus = SSI_STATUS_SUCCESS;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    private int mgmtCommand(byte[] mngmtCommandData, boolean waitForResults, boolean waitforAck) {

        // Wraps the payload in a type 0x80 frame with a four-byte header and then, in this order,
        // optionally waits for an ack and for a response. commandLength is stored in one byte, so
        // the payload must not exceed 251 bytes.
        iCommandStatus = SSI_STATUS_TIMEOUT;

        byte[] SSIBuffer;
        int i;
        int Checksum = 0;
        byte highCRC;
        byte lowCRC;
        int commandLength = mngmtCommandData.length + 4;

        SSIBuffer = new byte[commandLength + 2];
        SSIBuffer[0] = (byte) commandLength;
        SSIBuffer[1] = (byte) 0x80;
        SSIBuffer[2] = 0x04;                    // Source
        SSIBuffer[3] = 0x00;                    // Status
        System.arraycopy(mngmtCommandData, 0, SSIBuffer, 4, mngmtCommandData.length);

        // Calculate the checksum
        for (i = 0; i < commandLength; i++) {
            // Masking with 0xff makes negative Java bytes count as 128 to 255. The payload 01 02
            // gives a length of 6, a sum of 6 + 0x80 + 4 + 0 + 1 + 2 = 141, and a checksum of
            // 0xFF73.
            Checksum += (int) SSIBuffer[i] & 0xff;
        }

        highCRC = (byte) ((-Checksum >> 8) & 0xFF);
        lowCRC = (byte) (-Checksum & 0xFF);

        SSIBuffer[commandLength] = highCRC;
        SSIBuffer[commandLength + 1] = lowCRC;

        try {
            if (writeData(SSIBuffer) > 0) {
                if (waitforAck) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            // Waits up to STATUS_WAITING_TIMEOUT; the outcome is whatever
                            // processAck or processNack stored.
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
                if (waitForResults) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
                    synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            // The result is read from iCommandStatus, which processMgmtData sets
                            // to SUCCESS. If no response handler has run, the initial
                            // SSI_STATUS_TIMEOUT is returned.
                            WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                } else {
                    // When no response is awaited, a successful write alone counts as success.
                    iCommandStatus = SSI_STATUS_SUCCESS;
                }
            }
        } catch (Exception e) {
            // Any failure leaves TIMEOUT as the result.
            e.printStackTrace();
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
        return iCommandStatus;
    }

    /**
     * Builds the same frame with the same waits, but bounds the response wait by
     * responseWaitingTimeout; a value of 0 makes Object.wait block until notified.
     */
    private int mgmtCommand(byte[] mngmtCommandData, boolean waitForResults, boolean waitforAck, int responseWaitingTimeout) {

        iCommandStatus = SSI_STATUS_TIMEOUT;

        byte[] SSIBuffer;
        int i;
        int Checksum = 0;
        byte highCRC;
        byte lowCRC;
        int commandLength = mngmtCommandData.length + 4;

        SSIBuffer = new byte[commandLength + 2];
        SSIBuffer[0] = (byte) commandLength;
        SSIBuffer[1] = (byte) 0x80;
        SSIBuffer[2] = 0x04;                    // Source
        SSIBuffer[3] = 0x00;                    // Status
        System.arraycopy(mngmtCommandData, 0, SSIBuffer, 4, mngmtCommandData.length);

        // Calculate the checksum
        for (i = 0; i < commandLength; i++) {
            Checksum += (int) SSIBuffer[i] & 0xff;
        }

        highCRC = (byte) ((-Checksum >> 8) & 0xFF);
        lowCRC = (byte) (-Checksum & 0xFF);

        SSIBuffer[commandLength] = highCRC;
        SSIBuffer[commandLength + 1] = lowCRC;

        try {
            if (writeData(SSIBuffer) > 0) {
                if (waitforAck) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
                    synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                }
                if (waitForResults) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
                    synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
                        try {
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand wait "+responseWaitingTimeout +" or until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            WAIT_OBJECT_SSI_MGMT_RSP.wait(responseWaitingTimeout);
                            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }
                    }
                } else {
                    iCommandStatus = SSI_STATUS_SUCCESS;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
        return iCommandStatus;
    }

    /**
     * Turns on the LEDs selected by the bits of ledCode and reports success once the frame is
     * written, with no ack wait.
     */
    private int ledOn(char ledCode) {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x05;
        SSIBuffer[1] = 0xE7;
        SSIBuffer[2] = 0x04;            // Source
        SSIBuffer[3] = 0x00;            // Status
        SSIBuffer[4] = ledCode;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[5] = highCRC;
        SSIBuffer[6] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0)
                iCommandStatus = SSI_STATUS_SUCCESS;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Turns off the LEDs selected by the bits of ledCode, in the same way.
     */
    private int ledOff(char ledCode) {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x05;
        SSIBuffer[1] = 0xE8;
        SSIBuffer[2] = 0x04;            // Source
        SSIBuffer[3] = 0x00;            // Status
        SSIBuffer[4] = ledCode;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[5] = highCRC;
        SSIBuffer[6] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0)
                iCommandStatus = SSI_STATUS_SUCCESS;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Builds the same frame that soundBeeper builds for beep code 1, as the reply to a parameter
     * barcode.
     */
    private int ackParamBarcode() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x05;
        SSIBuffer[1] = 0xE6;
        SSIBuffer[2] = 0x04;            // Source
        SSIBuffer[3] = 0x00;            // Status
        SSIBuffer[4] = 0x01;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[5] = highCRC;
        SSIBuffer[6] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ackParamBarcode command write successful");
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * The beep code goes in the data byte, and callers keep it within 0 to 26. Success is reported
     * once the frame is written.
     */
    private int soundBeeper(char beepCode) {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x05;
        SSIBuffer[1] = 0xE6;
        SSIBuffer[2] = 0x04;            // Source
        SSIBuffer[3] = 0x00;            // Status
        SSIBuffer[4] = beepCode;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[5] = highCRC;
        SSIBuffer[6] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "soundBeeper command write successful. Wait for Status.");
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Sends the enable frame and waits up to STATUS_WAITING_TIMEOUT for the ack or nak; with no
     * reply the result stays TIMEOUT.
     */
    private int scanEnable() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x04;
        SSIBuffer[1] = 0xE9;
        SSIBuffer[2] = 0x04;            // Source
        SSIBuffer[3] = 0x08;

        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[4] = highCRC;
        SSIBuffer[5] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanEnable Waiting completed");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Sends the disable frame and waits for the ack or nak in the same way as scanEnable.
     */
    private int scanDisable() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x04;
        SSIBuffer[1] = 0xEA;
        SSIBuffer[2] = 0x04;        // Source
        SSIBuffer[3] = 0x08;

        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[4] = highCRC;
        SSIBuffer[5] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanDisable Waiting completed");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    private int aimOff() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x00;
        SSIBuffer[1] = 0xC4;
        SSIBuffer[2] = 0x04;        // Source
        SSIBuffer[3] = 0x00;

        // The length byte is set to 4 before the checksum is taken, so the frame sent is the usual
        // four-byte header plus checksum.
        SSIBuffer[0] = 0x04;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[4] = highCRC;
        SSIBuffer[5] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOff Waiting completed");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Sends the frame and waits up to STATUS_WAITING_TIMEOUT for the ack or nak.
     */
    private int aimOn() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x04;
        SSIBuffer[1] = 0xC5;
        SSIBuffer[2] = 0x04;        // Source
        SSIBuffer[3] = 0x00;

        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[4] = highCRC;
        SSIBuffer[5] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimOn Waiting completed");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Sends the same type 0xF7 frame as captureBarcode with data 1 instead of 0, and does not
     * wait; incoming frames of this type (247) are answered by processImagerMode.
     */
    private int captureImage (){
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;

        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x05;
        SSIBuffer[1] = 0xF7;
        SSIBuffer[2] = 0x04;            // Source
        SSIBuffer[3] = 0x00;            // Status
        SSIBuffer[4] = 0x01;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[5] = highCRC;
        SSIBuffer[6] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage command write successful");
                iCommandStatus = SSI_STATUS_SUCCESS;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;

    }

    /**
     * Same frame as captureImage with data 0, but this one waits for the ack or nak.
     */
    private int captureBarcode (){
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;

        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x05;
        SSIBuffer[1] = 0xF7;
        SSIBuffer[2] = 0x04;            // Source
        SSIBuffer[3] = 0x00;            // Status
        SSIBuffer[4] = 0x00;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }
        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[5] = highCRC;
        SSIBuffer[6] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureImage Waiting completed");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;

    }

    /**
     * Sends the frame and waits up to STATUS_WAITING_TIMEOUT for the ack or nak.
     */
    private int pullTrigger() {
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x04;
        SSIBuffer[1] = 0xE4;
        SSIBuffer[2] = 0x04;        // Source
        SSIBuffer[3] = 0x00;

        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[4] = highCRC;
        SSIBuffer[5] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pullTrigger Waiting completed");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Mirrors pullTrigger with its own type byte and the same wait for the ack or nak.
     */
    private int releaseTrigger() {

        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];
        SSIBuffer[0] = 0x04;
        SSIBuffer[1] = 0xE5;
        SSIBuffer[2] = 0x04;        // Source
        SSIBuffer[3] = 0x00;

        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[4] = highCRC;
        SSIBuffer[5] = lowCRC;
        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "releaseTrigger Waiting completed");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;
    }

    /**
     * Must be set before any command is sent, since writeData writes to this stream directly.
     */
    public void setOutStream(OutputStream tmpOut) {
        mOutStream = tmpOut;
    }

    /**
     * Used only by writeDataToBulkOutputStrem for faster firmware data.
     */
    public void setBulkOutStream(OutputStream tmpBulkOut) {
        mBulkOutStream = tmpBulkOut;
    }

    // Sets the Bluetooth supervision timeout attribute (in ms)
    public void setBTSupervisionTimeout() {
        // Attribute 0x6a2 is written with STATUS_WAITING_TIMEOUT, 8000, as its value through
        // setStoreAttributes.
        ArrayList<RSMAttribute> attributesToSet = new ArrayList<>();
        attributesToSet.add(new RSMAttribute(0x6a2, 'W', STATUS_WAITING_TIMEOUT, (byte)0));

        CommandPacket cmd = new CommandPacket((short) 5, attributesToSet);
        setStoreAttributes(cmd);

    }

    public int sendHostInit(){
        // Sends a fixed 12-byte init frame and waits up to STATUS_WAITING_TIMEOUT. A type 145
        // reply also ends this wait, because that case calls processAck before reading the faster
        // firmware queue size.
        iCommandStatus = SSI_STATUS_TIMEOUT;
        char[] SSIBuffer;
        int i;
        char highCRC;
        char lowCRC;
        int Checksum = 0;
        SSIBuffer = new char[2 * 128 + 1];

        SSIBuffer[0] = 0x0C;
        SSIBuffer[1] = 0x90;
        SSIBuffer[2] = 0x04;
        SSIBuffer[3] = 0x00;
        SSIBuffer[4] = 0x00;
        SSIBuffer[5] = 0x02;
        SSIBuffer[6] = 0x00;
        SSIBuffer[7] = 0x05;
        SSIBuffer[8] = 0x00;
        SSIBuffer[9] = 0x09;
        SSIBuffer[10] = 0x02;
        SSIBuffer[11] = 0x28;
        // Calculate the checksum
        for (i = 0; i < SSIBuffer[0]; i++) {
            Checksum += (int) SSIBuffer[i];
        }

        highCRC = (char) ((-Checksum >> 8) & 0xFF);
        lowCRC = (char) (-Checksum & 0xFF);
        SSIBuffer[12] = highCRC;
        SSIBuffer[13] = lowCRC;

        try {
            if (writeData(String.valueOf(SSIBuffer, 0, 2 + SSIBuffer[0]).getBytes("ISO-8859-1")) > 0) {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit command write successful. Wait for Status.");
                synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                    try {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendHostInit Waiting completed");
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return iCommandStatus;    }

    /**
     * Changes how later decode frames are parsed; changing it while a decode is being buffered
     * mixes the two layouts in rawDecodeData.
     */
    public void setSsiPlusSupport(boolean ssiPlusSupport) {
        this.ssiPlusSupport = ssiPlusSupport;
    }
}
