/*
 * Drives a barcode scanner over a Bluetooth LE GATT link using framed SSI packets. Outgoing
 * commands are built as length, opcode, source, status, data and a two-byte checksum. writeData
 * then prefixes a two-byte length and splits the frame into 20-byte pieces, and each piece blocks
 * in writeCharacteristic for up to five seconds on signalCharacteristicWrite. Incoming bytes enter
 * through readDataFromScanner, which splits them into packets, verifies checksums and dispatches
 * by opcode: acks and naks wake threads waiting on WAIT_OBJECT_CMD_ACK_NACK, management responses
 * pile up in mgmtData and wake WAIT_OBJECT_SSI_MGMT_RSP, and single or multi-packet decode data is
 * assembled in rawDecodeData and raised as a barcode event. LEScannerHandler sends the delayed
 * follow-up frames, and the shared iCommandStatus carries each outcome back to the waiting caller.
 */
package com.zebra.scannercontrol;

import static com.zebra.scannercontrol.DebugConfig.DEBUG_TYPE.TYPE_DEBUG;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_CONN_TYPES;
import com.zebra.scannercontrol.DCSSDKDefs.DCSSDK_RESULT;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class BluetoothLEScanner extends Scanner {

    /**
     * Each scanner has its own locks, iCommandStatus and buffers. Commands that wait here must run
     * one at a time, because notify wakes a single waiter and there is only one status field.
     */
    private final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
    private final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();
	/**
	 * Values stored in iCommandStatus: SUCCESS after an ack, a management response or a write that
	 * needs no reply, FAILED after a nak, and TIMEOUT as the starting value that stays if nothing
	 * answers before the wait ends.
	 */
	private static final int SSI_STATUS_SUCCESS = 1;
	private static final int SSI_STATUS_FAILED = 0;
	private static final int SSI_STATUS_TIMEOUT = -1;
	/**
	 * Written by the sending thread before a command goes out and overwritten from the receiving
	 * side by processAck, processNack and processMgmtData. The sender returns whatever value is
	 * here when its write or wait finishes.
	 */
	private int iCommandStatus = 0;
	/**
	 * writeCharacteristic replaces this with a fresh count-one latch on every call, then waits up
	 * to five seconds for it to reach zero before reporting the write as done.
	 */
	CountDownLatch signalCharacteristicWrite;
	/**
	 * Management response bytes appended by processMgmtData. They accumulate across response
	 * packets until processInterfaceCommand copies them into a ResponsePacket and resets the
	 * stream, so a response left unread is prepended to the next one.
	 */
	private ByteArrayOutputStream mgmtData;
	/**
	 * Decode bytes of the barcode currently being received, collected across continuation frames
	 * or multi-packet frames. clearDecodeDataBuffers swaps in a new stream once a barcode is
	 * finished or a transfer is abandoned.
	 */
	private ByteArrayOutputStream rawDecodeData;
	/**
	 * Stream of the last finished single-frame barcode, compared with a frame flagged as a
	 * retransmission so the same barcode is not reported twice. It is null until the first barcode
	 * completes.
	 */
	private ByteArrayOutputStream previousDecodeData;
	private ByteArrayOutputStream decodeData;
	/**
	 * Record tags in SSI-plus decode data. Most records are a tag byte, a two-byte big-endian
	 * length and that many data bytes, while a pause record is only two bytes long in total.
	 */
	private static final byte ADF_ASCII = 0x01;
	private static final byte ADF_PAUSE = (byte)0xC0;
	/**
	 * Message codes for leScannerHandler, alongside MULTI_PACKET_ACK and BARCODE_PROCESSED; each
	 * one selects which follow-up frames the handler sends.
	 */
	private static final int MULTI_PACKET_BARCODE_PROCESSED = 2;

	BluetoothDevice hwDevice;
	private LEScannerHandler leScannerHandler;
	/**
	 * Selects the SSI-plus parsers (SSIDecodeDataPlus, SSIMultipacketDecodeDataPlus) over the
	 * plain ones each time a decode frame is processed; set through setSsiPlusSupport.
	 */
	private boolean ssiPlusSupport;

	/**
	 * Number of the last accepted multi-packet frame, or -1 while no multi-packet transfer is in
	 * progress.
	 */
	private int lastPacketNumber;
	/**
	 * Total byte count announced in the first multi-packet frame; the transfer finishes once
	 * multiPacketDataCurrentLen reaches or passes it.
	 */
	private int multiPacketDataTotalLen;
	private int multiPacketDataCurrentLen;
	/**
	 * Payload type taken from the first multi-packet frame; only 0xF3 has its data stored and
	 * acknowledged.
	 */
	private int multiPacketPayloadType;

	/**
	 * Characteristic that receives the two-byte credit grant from sendConnectionCredits; the data
	 * frames go to mOutCharacteristic instead.
	 */
	private BluetoothGattCharacteristic mOutCharacteristicCredit;
    private BluetoothGattCharacteristic mOutCharacteristic;
    /**
     * GATT connection used by writeCharacteristic; setBTGatt must have supplied it before any
     * command is sent, otherwise the write throws and is reported as a failure.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Static, so every instance shares one tag; each constructor call sets it to the same simple
     * class name.
     */
    private static String TAG;

    // timeout for querying device status
    private final int STATUS_WAITING_TIMEOUT = 8000;
    /**
     * How long mgmtCommand waits for a management response, in milliseconds, against 8000 for
     * acknowledgements.
     */
    private final int RESPONSE_WAITING_TIMEOUT = 5000;
    private static final int MULTI_PACKET_ACK = 3;
    private static final int BARCODE_PROCESSED = 1;

    private boolean isSsiPlusSupport() {
    return ssiPlusSupport;
}

	/**
	 * Stored and returned unchanged; nothing else in this class reads it.
	 */
	int getConnectionDirection() {
		return connectionDirection;
	}

	void setConnectionDirection(int _connectionDirection) {
		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "setConnectionDirection to " + _connectionDirection );
		this.connectionDirection = _connectionDirection;
	}

	private int connectionDirection;
	/**
	 * Symbology byte from the first frame of a multi-packet transfer, reported with the assembled
	 * barcode. Single-frame barcodes take their type from their own frame instead.
	 */
	private int barcodeType = 0;

	/**
	 * Sets up empty receive buffers, an idle multi-packet state (lastPacketNumber -1) and the
	 * delayed-reply handler. hwDevice is kept for the link, but the GATT objects still have to be
	 * supplied through the setters.
	 */
	BluetoothLEScanner(Context context, BluetoothDevice _device) {
		super(context);

		TAG = this.getClass().getSimpleName();

		// rawDecodeData and decodeData are used without null checks by the receive path, so they
		// must exist before any packet arrives.
		initDecodeDataBuffers();
		mgmtData = new ByteArrayOutputStream();

		lastPacketNumber = -1;
		multiPacketDataCurrentLen = 0;
		multiPacketDataTotalLen = 0;
		multiPacketPayloadType = 0;

		this.hwDevice = _device;
		// The no-argument Handler constructor binds to the looper of the thread creating this
		// scanner, so the delayed replies run on that thread.
		leScannerHandler = new LEScannerHandler(this);
		signalCharacteristicWrite = new CountDownLatch(1);

	}

	/**
	 * Creates both decode streams; later resets go through clearDecodeDataBuffers so that
	 * previousDecodeData can keep the old raw stream.
	 */
	private void initDecodeDataBuffers() {
		decodeData = new ByteArrayOutputStream();
		rawDecodeData = new ByteArrayOutputStream();
	}

	/**
	 * Runs the follow-up frames that must go to the scanner a while after data arrives, so the
	 * receive path does not block on them. It holds a strong reference to its scanner, and its
	 * retry loops block this handler's thread for as long as the retries last.
	 */
	private static class LEScannerHandler extends Handler {

		BluetoothLEScanner bluetoothLEScanner;

		LEScannerHandler(BluetoothLEScanner _bluetoothLEScanner) {
			this.bluetoothLEScanner = _bluetoothLEScanner;
		}
		@Override
		public void handleMessage(Message msg) {

			// Retry counter for the multi-packet case, kept apart from count in the single-frame
			// case.
			int done = 0;
			switch (msg.what){
				case MULTI_PACKET_ACK:
					// arg1 carries the frame number to acknowledge, copied from lastPacketNumber
					// when the message was queued.
					bluetoothLEScanner.cmdMPAck(msg.arg1);
					break;
				case BARCODE_PROCESSED:
					// Acknowledges the decode frame first, then reports the host result. The sleep
					// below spaces the two frames apart.
					bluetoothLEScanner.cmdAck();
					// explicit sleep added
					bluetoothLEScanner.Sleep(500);
					// Makes at most four host-result attempts, because count is checked after a
					// failure. With three failures count becomes 3 and the loop sleeps again, and
					// a fourth failure makes it 4 and ends the loop after about three seconds of
					// sleeps plus the waits inside each attempt.
					int count = 0;
					while (true) {
						// cmdHostResult blocks for up to 8000 ms waiting for an ack, so a silent
						// scanner keeps this thread busy for each attempt.
						if (bluetoothLEScanner.cmdHostResult((byte) 1, false, false) == SSI_STATUS_SUCCESS) {
							break;
						} else {
							count++;
							if (count > 3) {
								break;
							}
							bluetoothLEScanner.Sleep(1000);
						}
					}
					break;
				// No separate ack is sent here, because each frame was already acknowledged
				// through MULTI_PACKET_ACK. It makes the same four host-result attempts with 2000
				// ms between them.
				case MULTI_PACKET_BARCODE_PROCESSED:
					done = 0;
					while (true) {
						if (bluetoothLEScanner.cmdHostResult((byte) 1, false, false) == SSI_STATUS_SUCCESS) {
							break;
						} else {
							done++;
							if (done > 3) {
								break;
							}
							bluetoothLEScanner.Sleep(2000);
						}
					}
					break;
			}
		}
	}

	/**
	 * Highest value a one-byte packet number can carry; used to keep counting past 255 and to wrap
	 * the number back into one byte in cmdMPAck.
	 */
	private static final int BYTE_MAX = 255;

	@Override
	public void cleanUp() {
		
	}

	/**
	 * Parses a notification buffer into SSI packets and hands each one with a valid checksum to
	 * processData. A character-driven state machine walks the bytes, so several packets in one
	 * buffer are handled in turn. The buffer must hold at least two bytes, and size may not exceed
	 * its length.
	 */
	protected void readDataFromScanner(byte[] _buffer, int size) {

		Packet packet;
		// Parser states in the order the fields arrive; STATUS_ERROR ends the parse.
		final int STATUS_LENGTH = 0;
		final int STATUS_TYPE = 1;
		final int STATUS_SOURCE = 2;
		final int STATUS_STATUS = 3;
		final int STATUS_DATA = 4;
		final int STATUS_CHECKSUM1 = 5;
		final int STATUS_CHECKSUM2 = 6;
		final int STATUS_ERROR = 7;

		// Rejects null, too-short or inconsistent input before any copying, so arraycopy below
		// cannot go out of bounds.
		if (_buffer == null || size < 2 || size > _buffer.length) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "readDataFromScanner invalid buffer size " + size);
			return;
		}

		// The first two bytes are skipped and only bytes from offset 2 onwards are parsed as SSI
		// data.
		byte tmpBuffer[] = new byte[size-2];
		System.arraycopy(_buffer, 2, tmpBuffer, 0, size-2);

		int bytelen = size-2;

		DebugConfig.logAsMessage(TYPE_DEBUG, "readDataFromScanner processing buffer ", DebugConfig.GetLogHexString(tmpBuffer));
		// The byte at offset 1 is where an SSI opcode sits. The opcodes 'p', 'r' and 0x93 are
		// handled directly by processDeltaCommand without checksum checking.
		if((bytelen >= 2)&&(isDeltaCommand((char) (tmpBuffer[1] & 0xff)))) {
			processDeltaCommand(tmpBuffer, bytelen);
		} else {
			// Each SSI packet is a length byte, an opcode byte, a source byte and a status byte,
			// then data, then a two-byte checksum. The length counts the four header bytes plus
			// data but not the checksum, so a length of 4 means no data.
			int i = 0;
			// Each pass sees one byte, and the state names which field it belongs to. The Packet
			// created here is replaced as soon as a length byte is read.
			int status = STATUS_LENGTH;
			packet = new Packet();
			char ch;

			while (i < bytelen) {
				ch = (char) (tmpBuffer[i] & 0xff);

				switch (status) {
					case STATUS_LENGTH:
						packet = new Packet();
						packet.setLength(ch);

						// Lengths under 4 cannot hold the header and move to the error state. For
						// example, a length byte of 2 stops the parse and drops the rest of the
						// buffer.
						if ((packet.getLength() < 4) || (packet.getLength() > 255)) {
							status = STATUS_ERROR;
							// Undoes the i++ at the end of the loop, so the error state runs on
							// the next pass and ends the loop instead of parsing this byte again.
							i--;
						} else {
							// The running checksum starts at 0x10000 and every header and data
							// byte is subtracted from it. A valid frame's two checksum bytes equal
							// the result, as in the example at the comparison below.
							packet.setComputedChecksum(0x10000);
							packet.setComputedChecksum(packet.getComputedChecksum() - ch);
							status = STATUS_TYPE;
						}
						break;
					case STATUS_TYPE:
						packet.setType(ch);
						packet.setComputedChecksum(packet.getComputedChecksum() - ch);
						status = STATUS_SOURCE;
						break;

					case STATUS_SOURCE:
						packet.setSource(ch);
						status = STATUS_STATUS;
						packet.setComputedChecksum(packet.getComputedChecksum() - ch);
						break;

					case STATUS_STATUS:
						packet.setStatus(ch);
						packet.setComputedChecksum(packet.getComputedChecksum() - ch);

						// A length of 4 means the frame carries no data, so the next byte is
						// already the checksum high byte.
						if (packet.getLength() == 4) {
							status = STATUS_CHECKSUM1;
						} else {
							status = STATUS_DATA;
						}

						// bytesReceived counts the four header bytes, so the data index below is
						// bytesReceived - 4.
						packet.setBytesReceived(4);
						break;

					case STATUS_DATA:
						// Data is stored from index 0 of the packet's data array. When
						// bytesReceived reaches the declared length, the next byte is the
						// checksum.
						packet.getData()[packet.getBytesReceived() - 4] = ch;
						packet.setBytesReceived(packet.getBytesReceived()+1);
						packet.setComputedChecksum(packet.getComputedChecksum() - ch);
						if (packet.getBytesReceived() == packet.getLength()) {
							status = STATUS_CHECKSUM1;
						}
						break;

					case STATUS_CHECKSUM1:
						// Puts a zero after the last data byte, at index length - 4, before the
						// checksum is read.
						packet.getData()[packet.getBytesReceived() - 4] = 0;
						// The checksum arrives high byte first; this is the high byte and the next
						// state ORs in the low byte.
						packet.setChecksum(ch << 8);
						status = STATUS_CHECKSUM2;
						break;

					case STATUS_CHECKSUM2:
						packet.setChecksum(packet.getChecksum() | ch);
						// Frames that fail the check are dropped without any reply. For example,
						// 04 D0 04 00 FF 28 gives 0x10000 - 4 - 0xD0 - 4 - 0 = 0xFF28, which
						// matches, so processData receives an ack.
						if (packet.getChecksum() == packet.getComputedChecksum()) {
							processData(packet);
						}

						// If bytes remain after this checksum, the machine restarts at a length
						// byte for the next packet; otherwise the loop simply ends.
						if (bytelen > (i + 1)) {
							DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
							status = STATUS_LENGTH;
						}

						break;

					case STATUS_ERROR:
						// Setting bytelen to 0 ends the loop, so everything after a bad length
						// byte is ignored.
						bytelen = 0;
						break;
				}
				i++;
			}
		}
	}

	/**
	 * Handles frames whose opcode is 'p', 'r' or 0x93. The Packet passed on is empty, because none
	 * of the three handlers reads it; each one only sends a reply.
	 */
	private void processDeltaCommand(byte [] tmpBuffer, int size) {
		Packet packet = new Packet();

		char opcode = (char) (tmpBuffer[1] & 0xff);

		switch (opcode){
			case 'p':
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_REQ");
				processSessionReq(packet);
				break;

			case 'r':
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_END");
				processLockEnd(packet);
				break;

			case '\u0093':
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processDeltaCommand SSI_PARAM_BARCODE");
				processParamBarcode(packet);
				break;
		}
	}

	/**
	 * Answers a 0x93 frame by sending the fixed frame from ackParamBarcode.
	 */
	private void processParamBarcode(Packet packet) {
		ackParamBarcode();
	}

	/**
	 * Must list the same opcodes as the switch in processDeltaCommand, or a frame would be taken
	 * from the normal parser and then ignored.
	 */
	private boolean isDeltaCommand(char ch){
		switch (ch){
			case 'p':
				return true;
			case 'r':
				return true;
			case '\u0093':
				return true;
			default:
				return false;
		}
	}

	/**
	 * Dispatches a checksum-valid packet by opcode. 0xD0 and 0x91 both count as acks, 0xD1 as a
	 * nak, 0xF3 is single-frame decode data, 0x80 a management response and 0x73 a multi-packet
	 * frame; any other opcode is ignored.
	 */
	private void processData(Packet packet) {

		switch(packet.getType()) {
			case 0xD0:
				processAck();
				break;
			case 0xD1:
				processNack();
				break;
			case 0xF3:
				processDecodeData(packet);
				break;
			case 0x80:
				processMgmtData(packet);
				break;
			case 0x73:
				processMultiPacketData(packet);
				break;
			case 0x91:
				processAck();
				break;

		}
	}

	/**
	 * An 'r' frame is answered with a plain ack frame from cmdAck.
	 */
	private void processLockEnd(Packet packet) {
		cmdAck();
	}

	/**
	 * Answers an 'p' frame with a 'q' frame whose length byte is 3 and whose checksum covers those
	 * three bytes. Worked: 3 + 0x71 + 0 = 116, giving checksum bytes FF 8C, so the frame is 03 71
	 * 00 FF 8C.
	 */
	private void processSessionReq(Packet packet) {
		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0003;
		SSIBuffer[1] = 'q';
		SSIBuffer[2] = 0x00;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		SSIBuffer[3] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[4] = (char) (-Checksum & 0xff);

		try {
			writeData(String.valueOf(SSIBuffer, 0, 5).getBytes("ISO-8859-1"));
		}catch( UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}

	/**
	 * Assembles multi-packet frames. Data byte 0 is the frame number, frame 0 opens a transfer,
	 * and later frames must arrive in sequence or are rejected with a nak. For payload type 0xF3
	 * the bytes are appended to rawDecodeData, each frame is acknowledged after 100 ms, and a
	 * barcode event fires once the announced total has been received.
	 */
	private void processMultiPacketData(Packet packet) {
		// Packet data holds chars with values 0 to 255, so the frame number is never negative.
		int current_packet_number = packet.getData()[0];
		int data_size = 0;

		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultiPacketData: Packet Number =  " + current_packet_number + " last packet number = " + this.lastPacketNumber);
		//Workaround required to support multi packet for more than 255 packets
		if (this.lastPacketNumber >= BYTE_MAX) {
			current_packet_number = this.lastPacketNumber + 1;
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultiPacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + current_packet_number);
		}
		// Frame 0 starts a new transfer. Leftover data from an unfinished transfer is discarded
		// first, so it cannot be merged into the new barcode.
		if (current_packet_number == 0) {
			if (this.lastPacketNumber != -1) {
				// it can happen that we will not terminate previous session and the new one will start
				// we need to clean up all buffers and start from scratch
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "New processMultiPacketData session while previous is not terminated");
				clearDecodeDataBuffers();
			}

			this.lastPacketNumber = 0;
			this.multiPacketPayloadType = packet.getData()[1];
			this.multiPacketDataTotalLen = 0;
			this.multiPacketDataCurrentLen = 0;

			// Bytes 2 to 5 hold the total size, big-endian. Worked: 00 00 01 2C gives 300.
			this.multiPacketDataTotalLen = (packet.getData()[2] << 24);
			this.multiPacketDataTotalLen = (this.multiPacketDataTotalLen | (packet.getData()[3] << 16));
			this.multiPacketDataTotalLen = (this.multiPacketDataTotalLen | (packet.getData()[4] << 8));
			this.multiPacketDataTotalLen = (this.multiPacketDataTotalLen | packet.getData()[5]);

			// Frame 0 data size is the packet length minus 4 header bytes, 1 frame number, 1
			// payload type and 4 total-length bytes. SSI-plus decode data subtracts 3 more, and
			// the 0xF3 branch subtracts 1 more for the barcode type. Worked: length 20 gives 10,
			// then 9 bytes at data[7..15] for plain data.
			if (0xF3 == this.multiPacketPayloadType && isSsiPlusSupport()) {
				data_size = (packet.getLength() - 4 - 1 - 1 - 4 - 3);
			} else {
				data_size = (packet.getLength() - 4 - 1 - 1 - 4);
			}

			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultiPacketData: First Packet Payload Type =  " + String.format("%02x", this.multiPacketPayloadType) + " Size =  " + this.multiPacketDataTotalLen);

		} else {
			// Out-of-order or repeated frames get a nak with reason 1, and lastPacketNumber is
			// left unchanged, so the same frame number is still expected next.
			if (current_packet_number != (this.lastPacketNumber + 1)) {
				this.cmdNak((byte)1);
				return;
			}
			else {
				// Later frames carry only the frame number before their data, so data size is
				// length minus 5 and the data starts at data[1].
				data_size = (packet.getLength() - 4 - 1);
				this.lastPacketNumber = current_packet_number;
			}
		}

		// Other payload types only advance the sequence state; their data is not stored and no
		// per-frame ack is queued.
		if (0xF3 == this.multiPacketPayloadType) { //Process Decode Data
			try {
				if (current_packet_number == 0) {
					// The barcode type sits at data[6] in frame 0 and is counted out of data_size.
					this.barcodeType = packet.getData()[6];
					data_size -= 1;
				}
				// On an SSI-plus frame 0 the copy adds 3 back to data_size, so sizes down to -3
				// still give a copy length of zero or more; any smaller value means the frame is
				// too short and the transfer is abandoned.
				int minDataSize = (isSsiPlusSupport() && current_packet_number == 0) ? -3 : 0;
				if (data_size < minDataSize) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMultiPacketData: invalid packet length " + packet.getLength());
					clearDecodeDataBuffers();
					this.lastPacketNumber = -1;
					this.cmdNak((byte)1);
					return;
				}
				if (isSsiPlusSupport()) {
					rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(packet, data_size, current_packet_number));
				} else {
					rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(packet, data_size, current_packet_number));
				}

				// The SSI-plus frame 0 also counts the 3 extra bytes it copied toward the total.
				// Worked with length 20: data_size 6 adds 9, the same 9 bytes the plain path
				// counts.
				if (isSsiPlusSupport() && current_packet_number == 0){
					this.multiPacketDataCurrentLen += (data_size + 3 );
				}else {
					this.multiPacketDataCurrentLen += (data_size);
				}

				Intent intent = new Intent();
				// Each accepted frame is acknowledged through the handler 100 ms later with its
				// number in arg1, so the reply is sent off the receive path.
				Message msg = leScannerHandler.obtainMessage(MULTI_PACKET_ACK, intent);
				msg.arg1 = this.lastPacketNumber;
				leScannerHandler.sendMessageDelayed(msg, 100);

				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Total Received = " + this.multiPacketDataCurrentLen + " Current Packet Data Length =  " + data_size + " Total Length = " + this.multiPacketDataTotalLen);
				// Completion is checked after the byte count is added; a transfer that reports
				// more data than announced still finishes here.
				if (this.multiPacketDataCurrentLen >= this.multiPacketDataTotalLen) {
					final byte[] barcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData,isSsiPlusSupport(),super.getOperationMode());
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
					barcodeEvent(barcodeData, barcodeType);
					//send scaning next barcode ready once all data has been send to host
					intent = new Intent();
					// After the barcode event, the host result is sent 4000 ms later. The buffers
					// and lastPacketNumber are reset so the next frame 0 starts cleanly.
					leScannerHandler.sendMessageDelayed(leScannerHandler.obtainMessage(MULTI_PACKET_BARCODE_PROCESSED, intent), 4000);
					clearDecodeDataBuffers();
					this.lastPacketNumber = -1;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Joins two characters into msb * 256 + lsb; both are already unsigned, so no masking is
	 * needed.
	 */
	private int getInt(char msb, char lsb) {
		int _msb = msb;
		_msb = _msb << 8;
		return (_msb | lsb);
	}

	/**
	 * Masks both bytes to 0–255 before joining them, because a negative byte would otherwise
	 * sign-extend and spoil the OR. Worked: 0x01 and (byte)0xFF give 0x01FF = 511 rather than -1.
	 */
	private static int getInt(byte msb, byte lsb) {
		int _msb = msb & 0xFF;
		_msb = _msb << 8;
		return (_msb | lsb & 0xFF);
	}

	/**
	 * Appends a management response packet to mgmtData and wakes one thread waiting in
	 * mgmtCommand. It sets iCommandStatus to success whether or not a command is waiting.
	 */
	private void processMgmtData(Packet packet) {
		synchronized(WAIT_OBJECT_SSI_MGMT_RSP) {

			try {
				// The data is the packet length minus the four header bytes; the chars are
				// narrowed back to bytes one by one.
				byte[] managementResponse = new byte[packet.getLength()-4];
				char responseTemp[] = packet.getData();
				for (int i = 0; i < managementResponse.length; i++) {
					managementResponse[i] = (byte)responseTemp[i];
				}
                mgmtData.write(managementResponse);
                DebugConfig.logAsMessage(TYPE_DEBUG, "processMgmtData mgmtData.write ", DebugConfig.GetLogHexString(managementResponse));
			} catch (IOException e) {
				e.printStackTrace();
			}
            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
            iCommandStatus = SSI_STATUS_SUCCESS;
            // Notifying while holding the lock means the waiter in mgmtCommand resumes only after
            // this block ends, with the data already appended.
            WAIT_OBJECT_SSI_MGMT_RSP.notify();
        }
    }

	/**
	 * Handles single-frame decode data (opcode 0xF3). Status bit 2 marks a continuation frame,
	 * which is only buffered. A final frame completes the barcode and raises the event unless it
	 * is a retransmission of the previous barcode. For both kinds of frame, the handler is asked
	 * 500 ms later to ack and report the host result.
	 */
	private void processDecodeData(Packet packet) {
		boolean bIgnoreBarcode = false;
		// Continuation frames are buffered but do not produce a barcode event.
		if ((packet.getStatus() & 2) > 0){
			try {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
				// SSI-plus frames of 8 bytes or fewer yield null and add nothing.
				if (isSsiPlusSupport()) {
					byte[] bytes = SSIDecodeDataPlus.getRawDecodeData(packet);
					if (bytes != null) {
						rawDecodeData.write(bytes);
					}
				} else {
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
				}
			} catch (IOException e) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Final packet received");
			try {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
				if (isSsiPlusSupport()) {
					byte[] bytes = SSIDecodeDataPlus.getRawDecodeData(packet);
					if (bytes != null) {
						rawDecodeData.write(bytes);
					}
				} else {
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
				}
			} catch (IOException e) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}
			
			// Status bit 1 flags a retransmission; it is dropped only when its bytes equal the
			// previous finished barcode exactly, and any difference is still reported.
			if ((packet.getStatus() & 1) > 0) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit");
				if (previousDecodeData != null && Arrays.equals(previousDecodeData.toByteArray(), rawDecodeData.toByteArray())) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
					bIgnoreBarcode = true;
				}
			}
			if (!bIgnoreBarcode) {
			
				final byte[] barcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData,isSsiPlusSupport(),super.getOperationMode());
				// The type comes from data[0] of this last frame.
				int barcodeType = SSIDecodeData.getDecodeDataType(packet);
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
                barcodeEvent(barcodeData, barcodeType);
            }
            // Keeps the finished stream as the reference for retransmission checks, including one
            // that was ignored. clearDecodeDataBuffers then gives rawDecodeData a new stream
            // rather than emptying this one.
            previousDecodeData = rawDecodeData;
            clearDecodeDataBuffers();		}

        //send scaning next barcode ready once all data has been send to host
        Intent intent = new Intent();
        // Queued for continuation frames as well, so each 0xF3 frame gets its own ack and
        // host-result sequence.
        leScannerHandler.sendMessageDelayed(leScannerHandler.obtainMessage(BARCODE_PROCESSED, intent), 500);
	}

	/**
	 * decodeData is emptied in place, while rawDecodeData is replaced.
	 */
	private void clearDecodeDataBuffers() {
		decodeData.reset();
		// A new stream, so that previousDecodeData keeps the barcode just processed.
		rawDecodeData = new ByteArrayOutputStream();
	}

    /**
     * Parsers for the SSI-plus decode format, where the barcode bytes are a sequence of tagged
     * records.
     */
    public static class SSIDecodeDataPlus {
        /**
         * Walks the records and keeps only the data of ADF_ASCII records. Pause records advance by
         * 2 bytes and every other tag is skipped by its length. Worked: 01 00 03 41 42 43 copies
         * 41 42 43 and moves i to 6.
         */
        public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawData) {
            ByteArrayOutputStream extractedASCII = new ByteArrayOutputStream();
            byte[] data = rawData.toByteArray();
            // At least three bytes must remain to read a tag and its length; a shorter trailing
            // tail is ignored.
            for(int i=0;i + 2 < data.length;)
            {
                switch (data[i])
                {
                    case ADF_ASCII:
                        try{
                            int length= getInt(data[i+1], data[i+2]);
                            // The copy is clipped at the array end, so a length running past the
                            // data copies only what is there.
                            extractedASCII.write(Arrays.copyOfRange(data, i+3, Math.min(i+3+length, data.length)));
                            i+=(3+length);
                        }catch(IOException e) {
                            e.printStackTrace();
                        }
                        break;

                    case ADF_PAUSE:
                        i+=2;
                        break;

                    default:

                        int length = getInt(data[i+1], data[i+2]);
                        i+=(3+length);
                }
            }
            return  extractedASCII;
        }

        /**
         * Like getASCIIDataFromRawData, but it keeps the data of every record except pause
         * records, whatever the tag.
         */
        public static ByteArrayOutputStream getADFDataFromRawData(ByteArrayOutputStream adfData) {
            ByteArrayOutputStream extractedData = new ByteArrayOutputStream();
            byte[] data = adfData.toByteArray();
            for(int i=0;i + 2 < data.length;)
            {

                switch (data[i])
                {
                    case ADF_PAUSE:
                        i+=2;
                        break;

                    default:
                    try {
                            int length = getInt(data[i + 1], data[i + 2]);
                            extractedData.write(Arrays.copyOfRange(data, i + 3, Math.min(i + 3 + length, data.length)));
                            i += (3 + length);
                    }catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }

            return  extractedData;
        }

        /**
         * Returns the data of a single decode frame without its leading type byte, that is length
         * - 5 bytes from data[1]. Frames of length 8 or less return null, and callers then skip
         * them.
         */
        static byte[] getRawDecodeData(Packet packet) {

            if (packet.getLength() > 8 ) {
                byte decodedData[] = new byte[packet.getLength() - 4 - 1];
                final char inputData[] = packet.getData();
                for (int i = 1; i <= decodedData.length; i++) {
                    decodedData[i-1] = (byte) inputData[i];
                }
                return decodedData;
            } else {
                return null;
            }
        }

        /**
         * The first data byte of a decode frame is its type.
         */
        public static int getDecodeDataType(Packet packet) {

            return (packet.getData()[0]);
        }

    }

    /**
     * Copies the data of one SSI-plus multi-packet frame out of the packet, using the offsets that
     * processMultiPacketData computed data_size for.
     */
    private static class SSIMultipacketDecodeDataPlus {

        /**
         * Frame 0 data is taken from data[10] onward and later frames from data[1]; data_size
         * decides how many bytes are copied.
         */
        public static byte[] getDecodeData(Packet packet, int data_size, int currentPacketNumber) {
            byte decodedData[] = new byte[data_size];
            final char inputData[] = packet.getData();
            for (int i = 0; i < data_size; i++) {
                if (0 == currentPacketNumber) {
                    decodedData[i] = (byte) inputData[i + 10];
                } else {
                    decodedData[i] = (byte) inputData[i + 1];
                }
            }
            return decodedData;
        }

        /**
         * On frame 0, 3 is added back to data_size and the copy starts at data[7]. Worked with
         * length 20: processMultiPacketData passes 6, so 9 bytes, data[7..15], are copied. Later
         * frames copy data_size bytes from data[1].
         */
        static byte[] getRawDecodeData(Packet packet, int data_size, int currentPacketNumber) {
            if (currentPacketNumber == 0){
                data_size = data_size + 3;
            }
            byte decodedData[] = new byte[data_size];
            final char inputData[] = packet.getData();
            for (int i = 0; i < data_size; i++) {
                if (0 == currentPacketNumber) {
                    decodedData[i] = (byte) inputData[i + 6 + 1 ]; //skip packet number, payload type, total length and barcode type
                } else {
                    decodedData[i] = (byte) inputData[i + 1];
                }

            }
            return decodedData;

        }
    }

    private static class SSIMultipacketDecodeData {

        /**
         * Plain multi-packet copy: frame 0 data starts at data[7], after frame number, payload
         * type, 4 size bytes and barcode type; later frames start at data[1].
         */
        static byte[] getDecodeData(Packet packet, int data_size, int currentPacketNumber) {
            byte decodedData[] = new byte[data_size];
            final char inputData[] = packet.getData();
            for (int i = 0; i < data_size; i++) {
                if (0 == currentPacketNumber) {
                    decodedData[i] = (byte) inputData[i + 7];
                } else {
                    decodedData[i] = (byte) inputData[i + 1];
                }
            }
            return decodedData;
        }
    }

private static class SSIDecodeData {

    /**
     * Strips the leading type byte from a single decode frame. Worked: length 10 gives 5 bytes,
     * data[1..5]. Lengths below 5 give an empty array rather than a negative size.
     */
    static byte[] getDecodeData(Packet packet) {
        if (packet.getLength() < 5) {
            return new byte[0];
        }
        byte decodedData[] = new byte[packet.getLength() - 4 - 1];
        final char inputData[] = packet.getData();
        for (int i = 1; i <= decodedData.length; i++) {
            decodedData[i - 1] = (byte) inputData[i];
        }
        return decodedData;
    }

    static int getDecodeDataType(Packet packet) {
        return (packet.getData()[0]);
    }
}

    /**
     * Records a nak and wakes one thread waiting for an ack or nak; with no waiter the notify is
     * lost, but the status is still overwritten.
     */
    private void processNack() {
        synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
            iCommandStatus = SSI_STATUS_FAILED;
            WAIT_OBJECT_CMD_ACK_NACK.notify();
        }
    }

    /**
     * Records an ack and wakes one waiting thread; both 0xD0 and 0x91 frames come here.
     */
    private void processAck() {
        synchronized(WAIT_OBJECT_CMD_ACK_NACK) {
            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
            iCommandStatus = SSI_STATUS_SUCCESS;
            WAIT_OBJECT_CMD_ACK_NACK.notify();
        }
    }

    /**
     * Grants the scanner localCredits as a two-byte little-endian value on the credit
     * characteristic. On success BluetoothLEManager.localCredits is set to its initial credit
     * constant; on failure the counter is left unchanged.
     */
    boolean sendConnectionCredits(int localCredits) {
		boolean ret = false;
		char SSICreditBasedConnectReq[] = new char[2];
		// Worked: 50 credits give the bytes 32 00, low byte first.
		SSICreditBasedConnectReq[0] = (char)(localCredits & 0xFF);
		SSICreditBasedConnectReq[1] = (char)(localCredits >> 8);

		try {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendConnectionCredits: writeCharacteristic Data = " + DebugConfig.GetLogHexString(String.valueOf(SSICreditBasedConnectReq, 0, 2).getBytes("ISO-8859-1")));
			ret = writeCharacteristic(mOutCharacteristicCredit, String.valueOf(SSICreditBasedConnectReq, 0, 2).getBytes("ISO-8859-1"));
			if (ret) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendConnectionCredits:successful ");
				BluetoothLEManager.localCredits = BluetoothLEManager.LE_SERIAL_CLIENT_INITIAL_CREDITS;
			} else {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendConnectionCredits:failed ");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Sends one complete SSI frame. A two-byte little-endian length is prefixed, counting itself,
	 * and the result is written in 20-byte pieces with each write blocking until it completes. It
	 * returns 1 only when every piece was written and confirmed, and 0 otherwise.
	 */
	private int writeData(byte[] data) {
    	//credit based data manipulation
		final int mtuSize = 60;
		int requiredCredits = -1;
		// Tops credits back up to 60 when 30 or fewer remain. Worked: with 10 left, 50 are
		// requested before the data is sent. The frame is sent even if the credit write fails.
		if (BluetoothLEManager.localCredits <= mtuSize/2) {
			DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "writeData need some credits. Current credits =  " + BluetoothLEManager.localCredits);
			requiredCredits = mtuSize - BluetoothLEManager.localCredits;
			sendConnectionCredits(requiredCredits);
		}
		byte[] tmpData = new byte[data.length + 2];
		// 1 only when every piece was written and acknowledged by GATT.
		boolean written = true;

    	// Worked: a 7-byte frame becomes 9 bytes starting 09 00.
    	int length = data.length + 2;
    	tmpData[1] = (byte)((length >> 8) & 0xff);
    	tmpData[0] = (byte)(length & 0xff);
    	System.arraycopy(data, 0, tmpData, 2, data.length);
    	// Pieces are 60 / 3 = 20 bytes. Worked: a 47-byte buffer needs 47 / 20 = 2 plus 1 for the
    	// remainder, so 3 pieces: bytes 0–19, 20–39 and 40–46.
    	if (tmpData.length > (mtuSize/3)) {
    		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "writeData length is " + tmpData.length);
    		int numOfPackets = tmpData.length/(mtuSize/3);
    		if ((tmpData.length % (mtuSize/3)) != 0) {
				numOfPackets++;
			}

    		DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "writeData num of packets required is " + numOfPackets);
			int startPosition = 0;
			for (int cntr = 0; cntr < numOfPackets; cntr++) {
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "writeData packet # " + (cntr+1) + " started");
				if (cntr == 0) {
					//First Packet
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "writeData Sending First Packet");
					byte[] bytes = Arrays.copyOfRange(tmpData, startPosition, startPosition + (mtuSize/3));
					Log.i(TAG, "writeData: Set characteristics UUID = " + mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(bytes));
					// A failed piece makes the result 0, but the remaining pieces are still sent.
					written &= writeCharacteristic(mOutCharacteristic, bytes);
					startPosition += (mtuSize/3);
				}
				else if ((cntr+1) == numOfPackets) {
					//Last Packet
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "writeData Sending Last Packet");
					byte[] bytes = Arrays.copyOfRange(tmpData, startPosition, tmpData.length);
					Log.i(TAG, "writeData: Set characteristics UUID = " + mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(bytes));
					written &= writeCharacteristic(mOutCharacteristic, bytes);
					startPosition = tmpData.length;
				}
				else {
					//Intermediate Packet
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "writeData Sending Intermediate Packet");
					byte[] bytes = Arrays.copyOfRange(tmpData, startPosition, startPosition + (mtuSize/3));
					Log.i(TAG, "writeData: Set characteristics UUID = " + mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(bytes));
					written &= writeCharacteristic(mOutCharacteristic, bytes);
					startPosition += (mtuSize/3);
				}
				// Stops once the whole buffer has been sent, even if the count computed above is
				// not reached.
				if (startPosition >= tmpData.length) {
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "writeData startPosition is " + startPosition + " breaking loop");
					break;
				}
			}
		}
		else {
			//No Segmentation
			Log.i(TAG, "writeData: Set characteristics UUID = " + mOutCharacteristic.getUuid() + " Buffer = " + DebugConfig.GetLogHexString(tmpData));
			written = writeCharacteristic(mOutCharacteristic, tmpData);
		}
		return written ? 1 : 0;
	}

	/**
	 * Writes one value and waits for it to complete. The write request is made at most four times,
	 * because writeTry++ compares the old value from 0 to 3, and then the latch must reach zero
	 * within five seconds. Any exception, such as a missing GATT object, is caught and reported as
	 * false.
	 */
	boolean writeCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic, byte[] data) {

		boolean writeSuccess = false;
		int writeTry = 0;
		try
		{
			Log.i(TAG, "writeCharacteristic: started.");
			// A fresh latch per call, so each write waits for its own completion.
			signalCharacteristicWrite = new CountDownLatch(1);
			bluetoothGattCharacteristic.setValue(data);


			while(writeTry++ <= 3)
			{
				//if action succeed then stop else try again
				boolean result = mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
				if(result)  {
					writeSuccess = true;
					break;
				}
			}

			if(writeSuccess) {
				Log.i(TAG, "writeCharacteristic: Write success. waiting.");
				// False means no completion within five seconds; the value may still have been
				// sent.
				boolean waiting = signalCharacteristicWrite.await(5, TimeUnit.SECONDS);
				if (!waiting) {
					Log.i(TAG, "writeCharacteristic: Timeout occurred");
					return false;
				}
				Log.i(TAG, "writeCharacteristic: waiting completed. Write successful. ");
				return true;
			}
			else {
				Log.i(TAG, "writeCharacteristic: Write Failed.");
				return false;
			}

		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Target of every data frame sent by writeData; it must be set before the first command.
	 */
	public void setOutCharacteristic(BluetoothGattCharacteristic tmpOut) {
		this.mOutCharacteristic = tmpOut;
    }

	public void setOutCharacteristicCredit(BluetoothGattCharacteristic tmpCredit) {
		this.mOutCharacteristicCredit = tmpCredit;
	}

	public void setBTGatt(BluetoothGatt mGatt){
		this.mBluetoothGatt=mGatt;
	}


	/**
	 * Fills in the identity and BLE connection type held by the Scanner base class and returns
	 * this scanner, so creation and setup can be chained.
	 */
	public BluetoothLEScanner initAsBTDevice(String _serialNumber, String _deviceName, String _deviceModel, SDKHandler _sdkHandler) {
		
		super.setScannerName(_deviceName);    	
    	super.setScannerHWSerialNumber(_serialNumber);			
		super.setConnectionType(DCSSDK_CONN_TYPES.DCSSDK_CONNTYPE_BT_LE);
		super.setTunnelAddress("1");
		super.setSdkHandler(_sdkHandler);
		
		return this;
	}

	/**
	 * Maps an SDK command opcode onto an SSI exchange and returns SUCCESS only when that exchange
	 * reports SSI_STATUS_SUCCESS. Management opcodes send the command's payload and wait for the
	 * reply. Opcodes 2002–2020 send fixed frames, and 6000 chooses LED, beeper or action commands
	 * by its first parameter. Unknown opcodes return FAILURE.
	 */
	@Override
	DCSSDK_RESULT processInterfaceCommand(CommandPacket cmd, ResponsePacket responsePacket, boolean isSSICommand) {

		DCSSDK_RESULT status = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		ArrayList<RSMAttribute> params;

        switch (cmd.getOpcode()) {
			
			case 1:
				// Sends the management payload, waits for the response but not for an ack, and
				// copies the response on success.
				if(SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					// Reset straight after copying, so the next management command starts from an
					// empty buffer.
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 1);
				}
				break;

			case 2:
                byte[] mgmtPayload = cmd.getManagementPayload();
                DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload " + DebugConfig.GetLogHexString(mgmtPayload));
                if(SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 2);
				}
				break;

			case 4:
				if(SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 4);
				}
				break;

			case 5:
			// Opcodes 5 and 6 share one path; the response echoes the request's opcode.
			case 6:
				if(SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode(cmd.getOpcode());
				}
				break;

			case 32:
				if(SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 32);
				}
				break;

			case 100:
				byte[] mgmtPayloadFlashRecord = cmd.getManagementPayload();
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload " + DebugConfig.GetLogHexString(mgmtPayloadFlashRecord));
				// Uses the command's own wait flag and timeout. With waiting off, success comes as
				// soon as the write completes and mgmtData may be empty.
				if(SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), cmd.isWaitForResponse(), false, cmd.getResponseWaitingTimeout())) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD response " + DebugConfig.GetLogHexString(responsePacket.getResponseBuffer()));
					mgmtData.reset();
					responsePacket.setOpcode((short) 100);
				}
				break;

			case 101:
				if(SSI_STATUS_SUCCESS == mgmtCommand(cmd.getManagementPayload(), true, false)) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					responsePacket.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					responsePacket.setOpcode((short) 101);
				}
				break;

			case 2002:
				// These opcodes send fixed SSI frames and return success only if the scanner acks
				// within 8000 ms.
				if(SSI_STATUS_SUCCESS == aimOff()) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
				
			case 2003:
				if(SSI_STATUS_SUCCESS == aimOn()) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;

			case 2011:
				if(SSI_STATUS_SUCCESS == pullTrigger()) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
				
			case 2012:
				if(SSI_STATUS_SUCCESS == releaseTrigger()) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
				
			case 2013:
				if(SSI_STATUS_SUCCESS == scanDisable()) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
				
			case 2014:
				if(SSI_STATUS_SUCCESS == scanEnable()) {
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
				
			case 2020:  
				// Vibration counts as done once the frame is written; no ack is awaited.
				if(SSI_STATUS_SUCCESS == vibrationFeedback()) 
				{
					status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				}
				break;
			case 6000:
			{
				params = cmd.getParams();
				// The first parameter is parsed as a decimal integer; an empty list or a
				// non-numeric value throws out of this method.
				int action_code = Integer.parseInt((String)params.get(0).getAttributeValue());

				if ((action_code >= 42) && (action_code <= 48) && isSSICommand)
				{  // command type SSI


					// Only 42, 43 and 45–48 have cases; 44 is in the range but leaves status at
					// FAILURE. 42/43 use LED mask 0x01, 45/46 use 0x04, and 47/48 use 0x02.
					switch (action_code)
					{

						case 42:
							if(SSI_STATUS_SUCCESS == ledOff((char) 0x01))
								status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

							break;
						case 43:
							if(SSI_STATUS_SUCCESS == ledOn((char) 0x01))
								status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

							break;
						case 45:
							if(SSI_STATUS_SUCCESS == ledOn((char) 0x04))
								status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

							break;
						case 46:
							if(SSI_STATUS_SUCCESS == ledOff((char) 0x04))
								status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

							break;
						case 47:
							if(SSI_STATUS_SUCCESS == ledOn((char) 0x02))
								status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

							break;
						case 48:
							if(SSI_STATUS_SUCCESS == ledOff((char) 0x02))
								status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;

							break;
					}
				}
				else
				{
					// Codes 0 to 26 become beeper codes when SSI commands are allowed. Any other
					// code, or any code when they are not, goes to setAction.
					if(action_code >= 0x0 && action_code <= 0x1A && isSSICommand == true)  // command type SSI
					{
						if(SSI_STATUS_SUCCESS == soundBeeper((char)action_code))
							status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					else
					{
						if (SSI_STATUS_SUCCESS == setAction((byte) action_code)) {
							status = DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
							// mgmtData is discarded, since this path returns no response.
							mgmtData.reset();
						}
					}
				}
				break;
			}
			default:
				break;
				
		}
		return status;
	}

	@Override
	DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] cmdData, boolean isLastDlBlock) {
		DCSSDK_RESULT status = DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		Log.e(TAG, "Try to perform faster firmware update with BLE connection. This is not supported yet");
		return status;
	}

	@Override
	boolean isSsiPlusSupported() {
		return isSsiPlusSupport();
	}

	/**
	 * Wraps the action byte into a fixed 9-byte management payload at index 7. Success needs a
	 * management response within RESPONSE_WAITING_TIMEOUT.
	 */
	private int setAction(byte action)
	{

		byte payload[] = { 0x00, 0x09, 0x05, 0x00, 0x17, 0x70, 0x58, action, 0x00  };
		return mgmtCommand(payload, true,false);
	}

	/**
	 * Sends a 5-byte frame with opcode 0xCA and reports success on a completed write, without
	 * waiting for the scanner's ack.
	 */
	private int vibrationFeedback()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0005;
		SSIBuffer[1] = (char)0xCA;
		SSIBuffer[2] = (char)0x04;
		SSIBuffer[3] = 0x00;
		SSIBuffer[4] = (char)0x00;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Sends the host-result frame with the result byte at index 4 and option bits at index 5. It
	 * then waits up to 8000 ms for an ack or nak. A failed write or no answer returns
	 * SSI_STATUS_TIMEOUT.
	 */
	private int cmdHostResult(byte result, boolean beep, boolean led)
	{
		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0006;
		SSIBuffer[1] = (char)0x96;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;
		SSIBuffer[4] = (char)result;
		SSIBuffer[5] = 0x00;

		if(beep)
		{
			// beep sets bit 0x02 and led sets bit 0x04. Worked: both set give 0x06.
			SSIBuffer[5] |= 0x02;
		}
		if(led)
		{
			SSIBuffer[5] |= 0x04;
		}

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[6] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[7] = (char) (-Checksum & 0xff);

		// Reset before writing, so a success left from an earlier exchange is not returned.
		iCommandStatus = SSI_STATUS_TIMEOUT;
		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 8).getBytes("ISO-8859-1")) > 0)
			{
				// Only one waiter is expected; processAck and processNack notify a single thread,
				// so concurrent commands could wake each other.
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "cmdHostResult wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "cmdHostResult Waiting completed");
                    } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				}
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Sends a 4-byte ack frame and ignores the write result. Worked: 4 + 0xD0 + 4 + 0 = 216, and
	 * -216 gives checksum bytes FF 28, so the frame is 04 D0 04 00 FF 28.
	 */
	private void cmdAck()
	{
		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0004;
		SSIBuffer[1] = (char)0xD0;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try
		{
			writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Acknowledges a multi-packet frame with a 't' frame carrying the frame number in one byte. It
	 * returns iCommandStatus, which this method sets only when the write succeeds.
	 */
	private int cmdMPAck(int lastPacketNumber)
	{
		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0004;
		SSIBuffer[1] = 't';
		SSIBuffer[2] = 0x00;
		// Numbers above 255 are reduced modulo 256. Worked: frame 300 is acknowledged as 44.
		SSIBuffer[3] = (char)((lastPacketNumber > BYTE_MAX)? (lastPacketNumber % (BYTE_MAX + 1)): lastPacketNumber);
		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Rejects a frame with a nak whose reason byte is placed at index 4; success means only that
	 * the write completed.
	 */
	private int cmdNak(byte reason)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0005;
		SSIBuffer[1] = (char)0xD1;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;
		SSIBuffer[4] = (char)reason;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Wraps a management payload in an SSI frame with opcode 0x80. It can wait for an ack on
	 * WAIT_OBJECT_CMD_ACK_NACK, then for a response on WAIT_OBJECT_SSI_MGMT_RSP, and returns
	 * whichever value processAck, processNack or processMgmtData last stored. Without
	 * waitForResults, a completed write is success.
	 */
	private int mgmtCommand(byte[] payload, boolean waitForResults, boolean waitForStatus)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;
		
		// The length byte counts the four header bytes plus payload, so payloads above 251 bytes
		// do not fit; (byte)size keeps only the low 8 bits.
		int size = payload.length + 4;
		
		byte[] SSIBuffer = new byte[size + 2];

		SSIBuffer[0] = (byte)size;
		SSIBuffer[1] = (byte)0x80;
		SSIBuffer[2] = (byte)0x04;
		SSIBuffer[3] = 0x00;
		
		System.arraycopy(payload, 0, SSIBuffer, 4, payload.length);
		
		int Checksum = 0;
		for (int i = 0; i < size; i++)
		{
			// Masking keeps bytes above 0x7F positive in the sum. Worked: payload 00 05 gives 6 +
			// 0x80 + 4 + 0 + 0 + 5 = 143, so the checksum bytes are FF 71.
			Checksum += SSIBuffer[i] & 0xFF;
		}
		
		SSIBuffer[size] = (byte) ((-Checksum >> 8) & 0xff);
		SSIBuffer[size+1] = (byte) (-Checksum & 0xff);
		
		try
		{
			if (writeData(SSIBuffer) > 0)
			{
				if(waitForStatus)
				{	
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
					}
				}
				
				// A response that arrives before this wait starts has already been notified and is
				// missed, so the call ends only at the timeout; the overload below checks mgmtData
				// first for this case.
				if(waitForResults)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
                            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
					}
				}
				else {
					iCommandStatus = SSI_STATUS_SUCCESS;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Same frame and waits as the three-argument version, but the response wait uses
	 * responseWaitingTime and is skipped when mgmtData already holds bytes.
	 */
	private int mgmtCommand(byte[] payload, boolean waitForResults, boolean waitForStatus, int responseWaitingTime)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		int size = payload.length + 4;

		byte[] SSIBuffer = new byte[size + 2];

		SSIBuffer[0] = (byte)size;
		SSIBuffer[1] = (byte)0x80;
		SSIBuffer[2] = (byte)0x04;
		SSIBuffer[3] = 0x00;

		System.arraycopy(payload, 0, SSIBuffer, 4, payload.length);

		int Checksum = 0;
		for (int i = 0; i < size; i++)
		{
			Checksum += SSIBuffer[i] & 0xFF;
		}

		SSIBuffer[size] = (byte) ((-Checksum >> 8) & 0xff);
		SSIBuffer[size+1] = (byte) (-Checksum & 0xff);

		try
		{
			if (writeData(SSIBuffer) > 0)
			{
				if(waitForStatus)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
                        try {
                            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                            WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                        } catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
					}
				}

				if(waitForResults)
				{
					DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand command write successful. Wait for Results.");
					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
                            DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand wait " + responseWaitingTime + " or until WAIT_OBJECT_SSI_MGMT_RSP notify");
                            //After receiving the event, there should be some threshold time where we can wait for more data (it is maximum Wait in case we receive data in multiple packets)
                            if(mgmtData.size() > 0)
                            {
                            	// Data already buffered means processMgmtData ran before this
                            	// thread reached the wait, so its notify was lost and waiting
                            	// would only time out.
                            	iCommandStatus = SSI_STATUS_SUCCESS;
                            	DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand no need to wait. We already got data.");
                            }
                            else {
                            	WAIT_OBJECT_SSI_MGMT_RSP.wait(responseWaitingTime);
                            	DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand Waiting completed");
                            }
                        } catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
					}
				}
				else {
					iCommandStatus = SSI_STATUS_SUCCESS;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
		return iCommandStatus;
	}

	
	/**
	 * Sends opcode 0xE7 with the LED mask byte; success means only that the frame was written,
	 * without an ack wait.
	 */
	private int ledOn(char led)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0005;
		SSIBuffer[1] = (char)0xE7;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;
		SSIBuffer[4] = led;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);


		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Sends opcode 0xE8 with the LED mask byte; as with ledOn, a completed write counts as
	 * success.
	 */
	private int ledOff(char led)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0005;
		SSIBuffer[1] = (char)0xE8;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;
		SSIBuffer[4] = led;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Answers a 0x93 delta frame with opcode 0xE6 and data 0x01, the same bytes soundBeeper(1)
	 * sends, and does not wait for an ack.
	 */
	private int ackParamBarcode()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0005;
		SSIBuffer[1] = (char)0xE6;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;
		SSIBuffer[4] = 0x01;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "ackParamBarcode command write successful");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Sends opcode 0xE6 with the beep code; the log mentions a status wait, but success is set as
	 * soon as the write completes.
	 */
	private int soundBeeper(char beepCode)
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0005;
		SSIBuffer[1] = (char)0xE6;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;
		SSIBuffer[4] = beepCode;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "soundBeeper command write successful. Wait for Status.");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Unlike the LED and beeper commands, waits up to 8000 ms for an ack or nak after writing; the
	 * status byte here is 0x08 rather than 0.
	 */
	private int scanEnable()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0004;
		SSIBuffer[1] = (char)0xE9;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x08;
	

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanEnable command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanEnable Waiting completed");
                    } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Same exchange as scanEnable with opcode 0xEA; the result comes from the scanner's ack or nak
	 * or stays TIMEOUT.
	 */
	private int scanDisable()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0004;
		SSIBuffer[1] = (char)0xEA;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x08;
	

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanDisable command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "scanDisable Waiting completed");
                    } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	
	/**
	 * Opcode 0xC4 with no data; success needs the scanner's ack within 8000 ms.
	 */
	private int aimOff()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0004;
		SSIBuffer[1] = (char)0xC4;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOff command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOff Waiting completed");
                    } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}

	/**
	 * Opcode 0xC5 with no data, waiting for an ack like aimOff.
	 */
	private int aimOn()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0004;
		SSIBuffer[1] = (char)0xC5;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOn command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "aimOn Waiting completed");
                    } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Opcode 0xE4 with no data; returns the ack result or TIMEOUT.
	 */
	private int pullTrigger()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0004;
		SSIBuffer[1] = (char)0xE4;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "pullTrigger command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "pullTrigger Waiting completed");
                    } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e)
		{

			e.printStackTrace();
		}

		return iCommandStatus;
	}	
	
	/**
	 * Opcode 0xE5 with no data; returns the ack result or TIMEOUT.
	 */
	private int releaseTrigger()
	{
		iCommandStatus = SSI_STATUS_TIMEOUT;

		char SSIBuffer[] = new char[257];
		SSIBuffer[0] = 0x0004;
		SSIBuffer[1] = (char)0xE5;
		SSIBuffer[2] = 0x04;
		SSIBuffer[3] = 0x00;

		int Checksum = 0;
		for (int i = 0; i < SSIBuffer[0]; i++)
		{
			Checksum += (int) SSIBuffer[i];
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try
		{
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0)
			{
				DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "releaseTrigger command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                        WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                        DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "releaseTrigger Waiting completed");
                    } catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e)
		{

			e.printStackTrace();
		}

		return iCommandStatus;
	}
	
	/**
	 * Stores attribute 0x06A2 with the value 8000, the same constant as the ack wait, through a
	 * store-attributes command with opcode 5 handled by the base class.
	 */
	public void setBTSupervisionTimeout() {
		final ArrayList<RSMAttribute> attrList = new ArrayList<RSMAttribute>();
        attrList.add(new RSMAttribute(0x06A2, 'W', STATUS_WAITING_TIMEOUT, (byte) 0));
		final CommandPacket cmd = new CommandPacket((short) 5, attrList);
		setStoreAttributes(cmd);
	}
	
	 /**
	  * Sends an 8-byte frame with opcode 0x90 and waits up to 8000 ms for an ack. The return value
	  * is the ack or nak status, or TIMEOUT when the write fails or nothing answers.
	  */
	 public int sendHostInit()
	 {
		 iCommandStatus = SSI_STATUS_TIMEOUT;

		 char SSIBuffer[] = new char[257];
		 SSIBuffer[0] = 0x0008;
		 SSIBuffer[1] = (char)0x90;
		 SSIBuffer[2] = 0x04;
		 SSIBuffer[3] = 0x00;
		 SSIBuffer[4] = 0x00;
		 SSIBuffer[5] = 0x02;
		 SSIBuffer[6] = 0x00;
		 SSIBuffer[7] = 0x05;
		 
		 int Checksum = 0;
		 for (int i = 0; i < SSIBuffer[0]; i++)
		 {
			 Checksum += (int) SSIBuffer[i];
		 }

		 SSIBuffer[8] = (char) ((-Checksum >> 8) & 0xff);
		 SSIBuffer[9] = (char) (-Checksum & 0xff);
		 
		 try
		 {
			 if (writeData(String.valueOf(SSIBuffer, 0, 10).getBytes("ISO-8859-1")) > 0)
		     {
				 DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendHostInit command write successful. Wait for Status.");
				 synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					 try {
                         DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
                         WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
                         DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "sendHostInit Waiting completed");
                     } catch (InterruptedException e) {
						e.printStackTrace();
                         DebugConfig.logAsMessage(TYPE_DEBUG, TAG, "Thread interrupted while Waiting for sendHostInit");
                         // The interrupt flag is restored after logging, so callers up the stack
                         // can still see the interruption.
                         Thread.currentThread().interrupt();
					 }
				 }
		     }
		 } catch (UnsupportedEncodingException e)
		 {

			 e.printStackTrace();
		 }
		 
		 return iCommandStatus;
	 }

	@Override
	public void Sleep(int ms)
	{
		super.Sleep(ms);
	}

	/**
	 * Takes effect at the next decode frame; changing it during a multi-packet transfer mixes the
	 * two offset rules within one barcode.
	 */
	public void setSsiPlusSupport(boolean ssiPlusSupport) {
		this.ssiPlusSupport = ssiPlusSupport;
	}
}
