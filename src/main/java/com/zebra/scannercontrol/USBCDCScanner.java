/*
 * Drives a USB scanner that exchanges framed SSI messages over a CDC communications interface.
 * Each frame is a length byte, an opcode or type byte, a source byte and a status byte, then
 * parameters and a two-byte checksum. initialize opens and claims the interface and creates the
 * usbiomgr, and connect then starts a reader thread. Chunks given to postData go through
 * readDataQueue to readData, then to the byte parser in readDataFromScanner, and processData
 * dispatches each complete frame. Command methods build frames and send them with writeData; some
 * then block on one of two monitors until the reader thread sets the shared iCommandStatus and
 * notifies, or until a timeout. Decoded barcodes and images, including ones split over numbered
 * multipackets, are delivered through barcodeEvent and imageEvent.
 */
package com.zebra.scannercontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import com.zebra.commoniolib.usbiomgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * <h1>USBCDCScanner class handles SSI over CDC scanners</h1>
 * USBCDCScanner class handles the scanner for SSI over CDC communications.
 *
 * @see Scanner
 */
public class USBCDCScanner extends Scanner {

	/**
	 * Monitor that command senders wait on for an ACK or NAK. processAck and processNack set
	 * iCommandStatus and notify it from the reader thread. The wait is bounded by
	 * STATUS_WAITING_TIMEOUT, so a missing reply ends with SSI_STATUS_TIMEOUT.
	 */
	private final Object WAIT_OBJECT_CMD_ACK_NACK = new Object();
	/**
	 * Monitor for management responses. processMgmtData appends to mgmtData, sets iCommandStatus
	 * and notifies it, while mgmtCommand waits on it for RESPONSE_WAITING_TIMEOUT or for a time
	 * the caller gives.
	 */
	private final Object WAIT_OBJECT_SSI_MGMT_RSP = new Object();
	/**
	 * Intent action that ResponseBroadCastReceiver.onReceive compares against, ignoring case.
	 */
	public static final String USB_CDC_RESPONSE_ACTION = "response_action";

	/**
	 * Record tag that getASCIIDataFromRawData copies out; such a record is the tag, a two-byte
	 * big-endian size, then that many bytes.
	 */
	private static final byte ADF_ASCII = 0x01;
	/**
	 * Record tag that getASCIIDataFromRawData skips as a fixed two-byte record, with no size field
	 * read.
	 */
	private static final byte ADF_PAUSE = (byte) 0xC0;

	static final int SSI_PACKET_SIZE = 240;
	static final int OUTPUT_DATA_BUNDLE_SIZE = 10;
	/**
	 * Number of preamble bytes taken off the first image packet's payload count before its image
	 * bytes are copied in processMultipacketData.
	 */
	static final int IMAGE_PREAMBLE_SIZE = 10;
	/**
	 * Default for imageType until the preamble of the first image packet overwrites it.
	 */
	static final char IMAGE_TYPE_JPEG = '1';
	public static final long waitTime = 50;
	/**
	 * Milliseconds that sendHostInit, the trigger, aim and scan enable/disable commands and
	 * captureBarcode block on WAIT_OBJECT_CMD_ACK_NACK.
	 */
	private final int STATUS_WAITING_TIMEOUT = 8000;
	/**
	 * Milliseconds the three-argument mgmtCommand waits for a management response; the
	 * four-argument form takes its wait time from the caller.
	 */
	private final int RESPONSE_WAITING_TIMEOUT = 5000;
	/**
	 * Values placed in byte 4 of the opcode 247 frame: captureBarcode sends DECODE_MODE and
	 * captureImage sends IMAGE_MODE.
	 */
	static final int DECODE_MODE = 0x00;
	static final int IMAGE_MODE = 0x01;
	static final int VIDEO_MODE = 0x02;
	/**
	 * Largest value one byte holds. Used as the upper bound on the length byte, and as the point
	 * where multipacket numbering stops following the received byte and cmdMPAck starts wrapping
	 * numbers.
	 */
	static final int BYTE_MAX = 255;

	/**
	 * Results stored in iCommandStatus and returned by the command methods. Each command presets
	 * SSI_STATUS_TIMEOUT, so a wait that nobody ends returns -1.
	 */
	static final int SSI_STATUS_SUCCESS = 1;
	static final int SSI_STATUS_FAILED = 0;
	static final int SSI_STATUS_TIMEOUT = -1;

	// States of the SSI packet parser
	private static final int PACKET_STATE_BYTE1 = 0;
	private static final int PACKET_STATE_BYTE2 = 1;
	private static final int PACKET_STATE_BYTE3 = 2;
	private static final int PACKET_STATE_BYTE4 = 3;
	private static final int PACKET_STATE_DATA = 4;
	private static final int PACKET_STATE_CHECKSUM_BYTE1 = 5;
	private static final int PACKET_STATE_CHECKSUM_BYTE2 = 6;
	/**
	 * Entered after a bad length byte; the parser then drops the rest of the current buffer.
	 */
	private static final int PACKET_STATE_ERROR = 7;

	/**
	 * Created once by initCommonIO. writeData sends through it and connect and disconnect drive
	 * its link, so connect only works after initialize has set it.
	 */
	private usbiomgr mUsbMgr;
	/**
	 * Set through setmUSBManager and used only to open mHWDevice during enumeration.
	 */
	private UsbManager mUSBManager;
	private UsbDevice mHWDevice;
	/**
	 * Set only after the CDC interface is claimed; writeData sends nothing while it is null.
	 */
	private UsbDeviceConnection mConnectionCDC;
	private UsbRequest request;
	/**
	 * Last interface of class USB_CLASS_COMM found on the device; enumeration returns false when
	 * there is none.
	 */
	private UsbInterface mIntfCDC;
	/**
	 * Last IN-direction endpoint of mIntfCDC, or null when the interface has none.
	 */
	private UsbEndpoint mEndpointCDCIn;
	private int VendorID;
	private int ProductID;
	private String internalName;
	/**
	 * Cleared during enumeration whenever the device exposes an interface that is not of the COMM
	 * class.
	 */
	private boolean bulkFirmwareUpdateAvailable;
	private String GUID;
	/**
	 * Current state of the byte parser in readDataFromScanner. It is reset to PACKET_STATE_BYTE1
	 * at the start of each call, so a frame is never carried from one call into the next.
	 */
	private int packetState;

	private boolean scannerConnected = true;
	/**
	 * Barcode type byte of the multipacket decode in progress. It is taken from the first packet
	 * and passed to barcodeEvent when the last packet arrives.
	 */
	private int barcodeType = 0x00;
	private char imageType = IMAGE_TYPE_JPEG;

	// Variables for holding packet data in buffer until complete packet received.
	private int lastPacketNumber;
	/**
	 * Payload bytes counted so far in the current multipacket session; the session completes once
	 * this reaches multiPacketDataTotalLen.
	 */
	private int multiPacketDataCurrentLen;
	/**
	 * Total length announced in payload bytes 2 to 5 of the first multipacket, read big-endian.
	 */
	private int multiPacketDataTotalLen;
	/**
	 * Payload type from the first multipacket. 243 is reassembled as decode data and 177 as image
	 * data; any other type only advances the packet numbering.
	 */
	private int multiPacketPayloadType;
	private byte[] commandBundle;
	private ByteArrayOutputStream decodeData;
	/**
	 * Two-byte length read from data[8] and data[9] of an SSI-plus first decode multipacket;
	 * clearDecodeDataBuffers sets it back to zero.
	 */
	private int decodeDataLength;
	/**
	 * Collects decode bytes across continuation packets or multipackets until the final one. After
	 * each barcode it is replaced with a new stream rather than reset.
	 */
	private ByteArrayOutputStream rawDecodeData;
	/**
	 * Keeps the stream of the last barcode handled, so that a retransmitted final packet with
	 * identical bytes can be recognised and dropped.
	 */
	private ByteArrayOutputStream previousDecodeData;
	/**
	 * Management response bytes appended by processMgmtData. processInterfaceCommand copies them
	 * into the response packet and resets the stream. Because writes append, several responses
	 * that arrive before one reset end up joined together.
	 */
	private ByteArrayOutputStream mgmtData;
	/**
	 * Shared result for all commands: the sending thread presets it, and handlers on the reader
	 * thread overwrite it when a reply arrives.
	 */
	private int iCommandStatus;
	/**
	 * Image bytes gathered from image multipackets; passed to imageEvent and reset when the
	 * announced total is reached.
	 */
	private ByteArrayOutputStream imageData;
	/**
	 * Selects the SSI-plus decode layouts in processDecodeData and processMultipacketData, and the
	 * host-result reply instead of cmdAck for single-packet decodes.
	 */
	private boolean ssiPlusSupport;
	
	/**
	 * Reference to this object that initCommonIO passes to usbiomgr.getInstance.
	 */
	private USBCDCScanner mUSBCDCScanner;
	// Broadcast receiver to get responses from usb thread
	private ResponseBroadCastReceiver broadCastReceiver;
	/**
	 * Byte chunks given to postData and parsed in order by the reader thread. A
	 * LinkedBlockingDeque built without a capacity is effectively unbounded, so put does not block
	 * here.
	 */
	private LinkedBlockingDeque<byte[]> readDataQueue;
	private Thread readThread = null;
	/**
	 * Loop flag of the reader thread; volatile so the write in uninitReadQueue is seen by the
	 * polling thread.
	 */
	private volatile boolean readQueueActive = false;
	private static String TAG;
	/**
	 * Context used to create the usbiomgr and passed to its UsbConnect call.
	 */
	Context mContext;

	/**
	 * Consider this the default constructor
	 * @param context
	 * Pass an application context to use;
	 * this reference will be held by the reader object
	 */
	public USBCDCScanner(Context context) {
		super(context);
		mContext=context;
		// Each instance has its own buffers and readDataQueue.
		TAG = getClass().getSimpleName();
		initDecodeDataBuffers();
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();
		readDataQueue = new LinkedBlockingDeque<byte[]>();
		// -1 means no multipacket session is open. processMultipacketData uses it to spot a packet
		// 0 that arrives while an earlier session is still unfinished.
		lastPacketNumber = -1;
		multiPacketDataCurrentLen = 0;
		multiPacketDataTotalLen = 0;
		multiPacketPayloadType = 0;
		commandBundle = new byte[2640];
		mUSBCDCScanner=this;
	}

	/**
	 * Builds the same fresh buffers, queue and counters as the single-argument constructor.
	 */
	public USBCDCScanner(Context context, USBCDCScanner cdcScanner) {
		super(context);
		mContext=context;
		TAG = getClass().getSimpleName();
		initDecodeDataBuffers();
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();
		readDataQueue = new LinkedBlockingDeque<byte[]>();
		lastPacketNumber = -1;
		multiPacketDataCurrentLen = 0;
		multiPacketDataTotalLen = 0;
		multiPacketPayloadType = 0;
		commandBundle = new byte[2640];
		mUSBCDCScanner=this;
	}

	public USBCDCScanner(Scanner _auxiliaryScanner) {
		// This constructor sets up no buffers or queue of its own.
		super(_auxiliaryScanner);
		mUSBCDCScanner=this;
	}

	/**
	 * Joins two bytes as an unsigned big-endian 16-bit value. The masks stop sign extension, so
	 * 0x01 and 0xFF give 0x01FF = 511 rather than a negative number.
	 */
	private static int getInt(byte c1, byte c2) {
		return ((c1 & 0xff) << 8) | (c2 & 0xff);
	}

	
	/**
	 * Gives this instance its own empty decode streams; clearDecodeDataBuffers later resets or
	 * replaces them after each barcode.
	 */
	private void initDecodeDataBuffers() {
		decodeData = new ByteArrayOutputStream();
		rawDecodeData = new ByteArrayOutputStream();
	}

	/**
	 * Get the name of this device
	 * <p>
	 * This is the internal name the OS uses
	 * 
	 * @return the internal name
	 */
	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	/**
	 * Get USB PID
	 * 
	 * @return PID
	 */
	public int getProductID() {
		return ProductID;
	}

	public void setProductID(int productID) {
		ProductID = productID;
	}

	/**
	 * Get USB VID
	 * 
	 * @return VID
	 */
	public int getVendorID() {
		return VendorID;
	}

	public void setVendorID(int vendorID) {
		VendorID = vendorID;
	}

	/**
	 * Get Hardware device reference
	 * 
	 * @return Hardware device reference
	 */
	protected UsbDevice getmHWDevice() {
		return mHWDevice;
	}

	protected void setmHWDevice(UsbDevice mHWDevice) {
		this.mHWDevice = mHWDevice;
	}

	protected void setmUSBManager(UsbManager mUSBManager) {
		this.mUSBManager = mUSBManager;
	}

	/**
	 * Get Bulk firmware update capability
	 * 
	 * @return true/false
	 */
	public boolean isBulkFirmwareUpdateAvailable() {
		return bulkFirmwareUpdateAvailable;
	}

	public void setBulkFirmwareUpdateAvailable(
			boolean bulkFirmwareUpdateAvailable) {
		this.bulkFirmwareUpdateAvailable = bulkFirmwareUpdateAvailable;
	}

	/**
	 * Gets the USB VID PID GUID
	 * 
	 * @return GUID
	 */
	public String getGUID() {
		return GUID;
	}

	/**
	 * Set the USB VID PID GUID for this device
	 * 
	 * @param GUID
	 */
	public void setGUID(String GUID) {
		this.GUID = GUID;
	}

	public boolean isSsiPlusSupport() {
		return ssiPlusSupport;
	}

	public void setSsiPlusSupport(boolean ssiPlusSupport) {
		this.ssiPlusSupport = ssiPlusSupport;
	}

	/**
	 * Initialises the device and sets up the USB CDC interface
	 * 
	 */
	public boolean initialize(SDKHandler _sdkHandler) {
		boolean ret = true;
		// The active flag brackets the enumeration and goes back to false whatever its outcome.
		setActive(true);
		
		// Opens and claims the CDC interface and creates the usbiomgr; the reader thread is only
		// started later, by connect.
		ret = enumerateEndPointsAndStartReading();

		if (ret == true) {
			// On success the scanner also gets its name, the tunnel address "1" and the SDK
			// handler. On failure none of these change.
			scannerConnected = true;
			updateScannerName();
			setTunnelAddress("1");
			setSdkHandler(_sdkHandler);
		}
		setActive(false);
		return ret;
	}

	/**
	 * Enumerates and connects to the CDC interface end points of the USB device
	 * and starts the read thread
	 * 
	 */
	protected boolean enumerateEndPointsAndStartReading() {
		UsbDeviceConnection connection;
		boolean bRet = false;
		// Any exception in here, such as a NullPointerException when mHWDevice or mUSBManager was
		// never set, is caught at the end and leaves the result false.
		try {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"enumerateEndPointsAndStartReading() Started for " + mHWDevice.getDeviceName());

			int interfaceCount = mHWDevice.getInterfaceCount();

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() "
					+ mHWDevice.getDeviceName() + " has " + interfaceCount + " interfaces");

			mIntfCDC = null;
			// When several COMM-class interfaces exist, the loop keeps the last one; each non-COMM
			// interface turns bulk firmware update off.
			for (int interfaceIndex = 0; interfaceIndex < interfaceCount; interfaceIndex++) {
				UsbInterface usbInterface = mHWDevice.getInterface(interfaceIndex);
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"enumerateEndPointsAndStartReading() USB_CLASS_COMM interface found");
					mIntfCDC = usbInterface;
				} else {
					setBulkFirmwareUpdateAvailable(false);
				}
			}

			// Without a COMM interface nothing is opened and the method returns false.
			if (mIntfCDC != null) {
				mEndpointCDCIn = null; 

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"enumerateEndPointsAndStartReading() USB_CLASS_COMM interface has "
								+ mIntfCDC.getEndpointCount() + " endpoints");
				// The last IN endpoint wins. mEndpointCDCIn stays null when none is IN, and that
				// does not stop the connection from being opened.
				for (int i = 0; i < mIntfCDC.getEndpointCount(); i++) {
					if (mIntfCDC.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"enumerateEndPointsAndStartReading() Endpoint " + i + " direction is USB_DIR_IN");
						mEndpointCDCIn = mIntfCDC.getEndpoint(i);
					} else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"enumerateEndPointsAndStartReading() Endpoint " + i + " direction is "
										+ mIntfCDC.getEndpoint(i).getDirection());
					}
				}

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for "
								+ mHWDevice.getDeviceName());

				connection = mUSBManager.openDevice(mHWDevice);

				// Stays false unless the connection opens, its interface is claimed and the I/O starts.
				bRet = false;
				if (connection != null) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"enumerateEndPointsAndStartReading() UsbDeviceConnection for " + mHWDevice.getDeviceName()
									+ " opened. Claim HID interface");
					// Passing true as the force flag lets Android detach any kernel driver bound
					// to the interface before claiming it.
					if (connection.claimInterface(mIntfCDC, true)) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"enumerateEndPointsAndStartReading() HID interface of " + mHWDevice.getDeviceName()
										+ " claimed");
						mConnectionCDC = connection;
						setScannerHWSerialNumber(connection.getSerial());
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"enumerateEndPointsAndStartReading() GUID of this device is " + getGUID());
						// The result now rests on initCommonIO, which returns false when a
						// usbiomgr already exists from an earlier successful call.
						bRet = initCommonIO();
					} else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"enumerateEndPointsAndStartReading() Unable to open claim USB CDC interface for "
										+ mHWDevice.getDeviceName());
						// Releases the opened connection when the claim fails, so the method
						// returns false without holding the device open.
						connection.close();
					}
				} else {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, 
							"enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for "
									+ mHWDevice.getDeviceName());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Creates the name for this scanner based on the model and serial number
	 * e.g SSIUSB:12345678
	 * 
	 */
	
	public void updateScannerName (){
		// Only a model longer than six characters renames the scanner: model "ABCDEFGH" with
		// serial "1234" gives "ABCDEF:1234". A model of six characters or fewer, or a null model
		// or serial, leaves the name unchanged.
		String model = getScannerModel();
		String serial = getSerialNumber();
		if(model != null && serial != null) {
			if(model.length() > 6) {
				String name = model.substring(0, 6);
				name += ":";
				name += serial;
				setScannerName(name);
			}
		}
	}

	public int sendHostInit() {

		// Layout shared by the char-built frames: [0] is the length, counting itself but not the
		// two checksum bytes, [1] the opcode, [2] the source, [3] the status, then parameters and
		// the checksum. 257 slots is more than any frame built here uses.
		char[] SSIBuffer = new char[257];
		// iCommandStatus is shared by all commands of this scanner. It is preset to TIMEOUT and only
		// processAck, processNack or processMgmtData change it on the read thread.
		iCommandStatus = SSI_STATUS_TIMEOUT;
		int Checksum = 0;
		/*
		 * Fill the SSI message buffer with command bytes
		 */
		SSIBuffer[1] = 144;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = 0;
		SSIBuffer[5] = 2;
		SSIBuffer[6] = 0;
		SSIBuffer[7] = 5;
		SSIBuffer[8] = 0;
		SSIBuffer[9] = 9;
		SSIBuffer[10] = 2;
		SSIBuffer[11] = 40;
		// The length byte is written last but still sits at index 0; it counts the 12 bytes before
		// the checksum.
		SSIBuffer[0] = 12;

		/*
		 * Calculate the 2_byte checksum of the entire message buffer
		 * (default=0x00)
		 */
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		/* Add checksum to SSI message buffer */
		SSIBuffer[12] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[13] = (char) (-Checksum & 0xff);

		try {
			// ISO-8859-1 turns each char from 0 to 255 into one byte of the same value, so the
			// char buffer becomes the exact byte frame.
			if (writeData(String.valueOf(SSIBuffer, 0, 14).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"sendHostInit command write successful. Wait for Status.");
				// Waits up to STATUS_WAITING_TIMEOUT. An ACK or a type 145 packet leaves
				// SSI_STATUS_SUCCESS, a NAK leaves SSI_STATUS_FAILED, and no reply leaves
				// SSI_STATUS_TIMEOUT. An interrupt ends the wait early and restores the thread's
				// interrupt flag.
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"sendHostInit wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"sendHostInit Waiting completed");
					} 
					catch (InterruptedException e) {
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
	 * writeData() - Writes data to the USB device
	 */
	private int writeData(byte[] ssiCommand) {
		// Returns 1 once the frame is handed to mUsbMgr.send. Returns -1 without sending when
		// mConnectionCDC or mUsbMgr is null. Callers treat any positive result as a successful
		// write.
		int iCommandStatus = -1;
		if (mConnectionCDC != null && mUsbMgr!=null) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"writeData " + DebugConfig.GetLogHexString(ssiCommand));
			mUsbMgr.send(ssiCommand);
			iCommandStatus = 1;
		}
		return iCommandStatus;
	}

	/**
	 * Creates the usbiomgr once. Returns true only when this call created it, so a call made while
	 * a manager exists returns false. Exceptions are swallowed and also give false.
	 */
	private boolean initCommonIO() {
		boolean connect=false;
        try {
        	if (mUsbMgr == null) {
        		mUsbMgr = usbiomgr.getInstance(this.mContext, mUSBCDCScanner,this.mContext.getPackageName());
        		// When USB permission is granted later, the manager is dropped and initCommonIO
        		// runs again to build a new one; the denial callback does nothing.
        		mUsbMgr.setUsbPermissionStatusListener(new usbiomgr.UsbPermissionStatusListener() {
					@Override
					public void onPermissionGranted() {
						mUsbMgr=null;
						initCommonIO();
					}
					
					@Override
					public void onPermissionDenied() {
						
					}
				});
        		connect=true;
        	}
        }
        catch(Exception e) {
        }
        return connect;
	}
	/**
	 * Connects to the USB CDC device
	 * 
	 */
	public boolean connect() {
		boolean connect=false;
        try {
        	// mUsbMgr is null until initialize has succeeded. The NullPointerException raised then
        	// is swallowed, and connect returns false.
        	connect=mUsbMgr.UsbConnect(mContext);
        }
        catch(Exception e) {
        }
		if(connect) {
			// A new receiver object is made on every successful connect.
			this.broadCastReceiver = new ResponseBroadCastReceiver();
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"USB CDC broadcast receiver registered: " + this.broadCastReceiver.hashCode());
			// Starts the reader thread; initReadQueue does nothing while one is already running.
			initReadQueue();
		}
		return connect;
	}
	
	private void initReadQueue() { 
	if (!readQueueActive) {
		// The flag is set before the thread starts, so a second connect starts no second thread.
		readQueueActive = true;
		readThread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						// Polls with a 100 ms timeout instead of blocking, so the loop sees
						// readQueueActive turn false within about 100 ms and the join in
						// uninitReadQueue can return.
						while(readQueueActive) {
							try {
								byte data[] = readDataQueue.poll(100, TimeUnit.MILLISECONDS);
								if (data != null) {
									readData(data);
								}
							} catch (InterruptedException e) {
								// An interrupt ends the loop and leaves the thread's interrupt
								// flag set; packets still queued are not parsed.
								Thread.currentThread().interrupt();
								readQueueActive = false;
							}
						}
					}
				}
		);
		// The whole receive path runs on this thread: parsing, event delivery and the notifies
		// that release waiting command senders.
		readThread.setPriority(Thread.MAX_PRIORITY);
		readThread.start();
	}
	}

	/**
	 * Disconnects and closes the USB CDC device
	 * 
	 */
	public synchronized void disconnect() {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnect starting");		
		// usbiomgr is disconnected before the reader thread is stopped. synchronized makes two
		// disconnect calls on one object run one after the other.
		if (mUsbMgr != null) {
			mUsbMgr.UsbDisconnect();
		}
		if (broadCastReceiver != null) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"USB CDC broadcast receiver unregistered: " + broadCastReceiver.hashCode());
		}
		uninitReadQueue();
	}
	
	private void uninitReadQueue() { 
		// This stops the read thread and waits for it to end, so a following connect starts the
		// only reader. Packets already queued stay in readDataQueue.
		readQueueActive = false;
		// A thread joining itself would wait forever, so a disconnect called from the reader
		// thread only clears the flag and lets the loop end after the current chunk.
		if (readThread != null && readThread != Thread.currentThread()) {
			try {
				readThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
	
	public void postData(byte data[]) { 	
		try {
			// Producer side of readDataQueue; each chunk later reaches readData whole, in arrival
			// order. If interrupted, the chunk is dropped and the interrupt flag restored.
			readDataQueue.put(data);
		} catch (InterruptedException e) {
			Log.e(TAG, "USBCDCScanner post Data Error");
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Processes a chunk of data received from the USB device.
	 * 
	 * @param data
	 */
	public void readData(byte[] data) {
		// Holds the chunk for the parser. It starts with room for 257 bytes, the largest length
		// byte plus two checksum bytes, and is enlarged to the chunk size when the chunk is
		// longer.
		byte[] tmpBuffer = new byte[257];
		// These are locals, so each call starts fresh and takes its chunk as the start of a frame.
		boolean firstPacket = true;
		long t0 = 0;
		int currentLength = 0;
		int packetLength = 0;
		t0 = System.nanoTime();
		try {
            byte[] buffer=data;
            if (buffer.length > 0) {
                if (firstPacket) {
                    // The first byte is the SSI length, which leaves out the two checksum bytes.
                    packetLength = buffer[0] & 0xFF;
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
                            "First Packet Received. Packet Length = " + packetLength + ". Buffer Length =" + buffer.length + ". Set t0 to = " + t0);
                    if (buffer.length > 257) {
                        tmpBuffer = new byte[buffer.length];
                    }
                    System.arraycopy(buffer, 0, tmpBuffer, 0, buffer.length);
                    currentLength += buffer.length;

                    t0 = System.nanoTime();
                } else {
                    // Second Packet or later
                    long t1 = System.nanoTime();
                    if ((t1 - t0) > 1000000000) {
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Time Elapse between two packets are greater than 1s. Reset buffers ");
                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "tmpBuffer rcv\'d:", DebugConfig.GetLogHexString(tmpBuffer));
                        tmpBuffer = new byte[257];
                        currentLength = 0;
                        packetLength = 0;
                    } else {
                        System.arraycopy(buffer, 0, tmpBuffer, currentLength, buffer.length);
                        currentLength += buffer.length;
                        t0 = System.nanoTime();

                        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Current Length = " + currentLength + " out of " + (packetLength + 2) + " set t0 to = " + t0);
                    }
                }
                // Only a chunk with at least length+2 bytes is parsed; a chunk starting with 4
                // needs 6 bytes. A chunk may hold several frames back to back, and
                // readDataFromScanner walks through all of them.
                if (currentLength >= packetLength + 2) {
                    Log.i(TAG, currentLength + " SSI bytes rcv'd: " + DebugConfig.GetLogHexString(tmpBuffer, currentLength));
                    readDataFromScanner(tmpBuffer, currentLength);
                }
            } else { // problem
                long t1 = System.nanoTime();
                if ((t1 - t0) > 1000000000 && (currentLength > 0)) {
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Time Elapse between two packets are greater than 1s and scanner buffer doesn't contain an data. Reset buffers ");
                    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, "tmpBuffer rcv\'d:", DebugConfig.GetLogHexString(tmpBuffer));
                }
            }
        }
		catch (Exception e) {
			// Any exception while handling the chunk is logged and the chunk dropped; the reader
			// thread goes on polling.
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_ERROR, TAG, "disconnected" + e);
			e.printStackTrace();
		}
		// On SDK levels above 19 the reader thread pauses 20 ms after every chunk, which also
		// limits how fast queued chunks are consumed.
		if(Build.VERSION.SDK_INT > 19)
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
	}

	/**
	 * Processes the prepared command and the associated command parameters
	 * 
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket _cmd,
			ResponsePacket _rspPkt, boolean _ssi_cmd) {
	
	// Stays failure for unknown opcodes and whenever the helper for an opcode does not return
	// SSI_STATUS_SUCCESS.
	DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
	switch (_cmd.getOpcode()) {
		case 1: {
		    // Sends the payload as a management frame and waits for the response. On success the
		    // collected mgmtData becomes the response and is reset, so the next command starts
		    // with an empty stream.
		    if (SSI_STATUS_SUCCESS == mgmtCommand(_cmd.getManagementPayload(), true, false)) {
		        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		        _rspPkt.addResponse(mgmtData.toByteArray());
		        mgmtData.reset();
		        _rspPkt.setOpcode((short) 1);
		    }
			break;
	    }
		case 2: {
				// Attribute get
				byte [] params = _cmd.getManagementPayload();
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload "+DebugConfig.GetLogHexString(params));
				if (SSI_STATUS_SUCCESS == mgmtCommand(_cmd.getManagementPayload(), true, false)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					_rspPkt.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					_rspPkt.setOpcode((short) 2);
				}
				break;
			}
		case 4: {
				if (SSI_STATUS_SUCCESS == mgmtCommand(_cmd.getManagementPayload(), true, false)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					_rspPkt.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					_rspPkt.setOpcode((short) 4);
				}
				break;
			}
		case 5:
		case 6: {
			if (SSI_STATUS_SUCCESS == mgmtCommand(_cmd.getManagementPayload(), true, false)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				_rspPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				// Opcodes 5 and 6 share this branch and echo the command's own opcode back.
				_rspPkt.setOpcode(_cmd.getOpcode());
			}
			break;
		}
		case 32: {
				if (SSI_STATUS_SUCCESS == mgmtCommand(_cmd.getManagementPayload(), true, false)) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					_rspPkt.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					_rspPkt.setOpcode((short) 32);
				}
				break;
			}
		case 100: {
		    // Flash record (firmware update)
		    byte [] mgmtPayload = _cmd.getManagementPayload();
		    DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload "+DebugConfig.GetLogHexString(mgmtPayload));
		    // Flash records use the command's own wait flag and timeout. With no wait requested,
		    // success means only that the frame was handed to mUsbMgr, and the response holds
		    // whatever mgmtData contains at that moment.
		    if (SSI_STATUS_SUCCESS == mgmtCommand(_cmd.getManagementPayload(), _cmd.isWaitForResponse(), false, _cmd.getResponseWaitingTimeout())) {
		        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		        _rspPkt.addResponse(mgmtData.toByteArray());
		        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD response "+DebugConfig.GetLogHexString(_rspPkt.getResponseBuffer()));
		        mgmtData.reset();
		        _rspPkt.setOpcode((short) 100);
		    }
		    break;
	    }
		case 101: {
			if (SSI_STATUS_SUCCESS == mgmtCommand(_cmd.getManagementPayload(), true, false)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				_rspPkt.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				_rspPkt.setOpcode((short) 101);
			}
			break;
		}

		case 2002: {
			// From here on, each opcode sends one fixed SSI frame; no response data is added to
			// _rspPkt.
			if (SSI_STATUS_SUCCESS == aimOff()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}
		case 2003: {
			if (SSI_STATUS_SUCCESS == aimOn()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}
		
		case 2011: {
			if (SSI_STATUS_SUCCESS == pullTrigger()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}
		case 2012: {
			if (SSI_STATUS_SUCCESS == releaseTrigger()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}
		case 2013: {
			if (SSI_STATUS_SUCCESS == scanDisable()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}
		case 2014: {
			if (SSI_STATUS_SUCCESS == scanEnable()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}

		case 2020: {
			if (SSI_STATUS_SUCCESS == vibrationFeedback()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}

		case 3000: {
			if (SSI_STATUS_SUCCESS == captureImage()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}

		case 3500: {
			if (SSI_STATUS_SUCCESS == captureBarcode()) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			}
			break;
		}

		case 6000: {
			// The action code comes from the first parameter as a decimal string. A value that is
			// not a number makes parseInt throw NumberFormatException out of this method.
			int action_code = Integer.parseInt((String)  _cmd.getParams().get(0).getAttributeValue());
			// Codes 42 to 48 become LED frames only when _ssi_cmd is true. Code 44 matches no case
			// below and leaves the status at failure.
			if (42 <= action_code && 48 >= action_code && _ssi_cmd == true) { // LED actions sent as SSI commands
				switch (action_code) {
				case 42:
					// LED bit used: codes 42 and 43 use 0x01, 45 and 46 use 0x04, 47 and 48 use
					// 0x02.
					if (SSI_STATUS_SUCCESS == ledOff((char) 0x01)) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 43:
					if (SSI_STATUS_SUCCESS == ledOn((char) 0x01)) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 45:
					if (SSI_STATUS_SUCCESS == ledOn((char) 0x04)) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 46:
					if (SSI_STATUS_SUCCESS == ledOff((char) 0x04)) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 47:
					if (SSI_STATUS_SUCCESS == ledOn((char) 0x02)) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				case 48:
					if (SSI_STATUS_SUCCESS == ledOff((char) 0x02)) {
						status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					}
					break;
				}
			}
			else if (0 <= action_code && 26 >= action_code && _ssi_cmd == true) { // Beeper actions sent as SSI commands
		        // Codes 0 to 26 become a beep frame whose parameter byte is the code itself.
		        if (SSI_STATUS_SUCCESS == soundBeeper((char) action_code)) {
		            status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		        }
		    }
			else {
			    // Any other code, and every code when _ssi_cmd is false, goes out through
			    // setAction; its management response is thrown away by the reset.
			    if (SSI_STATUS_SUCCESS == setAction((byte) action_code)) {
			        status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			        mgmtData.reset();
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
	DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] symbolFlashCommand, boolean isLastDlBlock) {
		// Returns null instead of a DCSSDK_RESULT value.
		return null;
	}
	
	@Override
	boolean isSsiPlusSupported() {
		// Reports false whatever the ssiPlusSupport field holds.
		return false;
	}

	@Override
	public void cleanUp() {
	}

	/**
	 * Handles the incoming command responses e.g ACK/NAK etc
	 * 
	 */
	protected void readDataFromScanner(byte[] cReadData, int iLen) {
		// A buffer whose second byte is 'r', 'p' or 0x93 is handled whole as a delta command and
		// never reaches the frame parser.
		if (iLen >=2 && isDeltaCommand((char) (cReadData[1] & 0xff))) {
			processDeltaCommand(cReadData, iLen);
		} else {
			char c;
			Packet packet = new Packet();
			// The parser restarts for each buffer, so a partial frame at the end of this buffer is
			// not carried into the next call.
			packetState = PACKET_STATE_BYTE1;
	
			// Process incoming packet one byte at a time, using a simple state
			// machine.
			for (int i = 0; i < iLen; i++) {
	
				c = (char) (cReadData[i] & 0xff);
	
				switch (packetState) {
	
				// Waiting for first byte of a packet.
				case PACKET_STATE_BYTE1: {
					// Each frame gets its own Packet, so nothing from an earlier frame in the same
					// buffer carries over.
					packet = new Packet();
					packet.setLength(c);
	
					// A length below 4 cannot hold the four header bytes. A char made from a
					// masked byte never exceeds 255, so the upper test does not trigger.
					if (packet.getLength() < 4 || packet.getLength() > BYTE_MAX) {
						// Check if it is an actual delta command first
						if (packet.getLength() >= 2 && iLen >= (i + 1)
								&& isDeltaCommand((char) (cReadData[i + 1] & 0xff))) {							
							// Copies the short frame plus its two checksum bytes. With length 3 at
							// i=0, bytes 0 to 4 are copied and i becomes 4, so parsing resumes at
							// byte 5. A range that runs past the buffer is padded with zeros by
							// copyOfRange.
							byte[] deltaBuffer = Arrays.copyOfRange(cReadData, i, i + packet.getLength() + 2);
							processDeltaCommand(deltaBuffer, deltaBuffer.length);
							i += packet.getLength() + 1; // the loop's i++ moves to the next frame
							packetState = PACKET_STATE_BYTE1;
							break;
						} else {
							packetState = PACKET_STATE_ERROR;
							// Stepping i back makes the ERROR case run on the next pass, and that
							// case ends the loop; the rest of the buffer is dropped.
							i--;
							break;
						}
					}
	
					// The computed checksum starts at 0x10000 and loses every header and data
					// byte, so it equals the 16-bit two's complement the sender appends. For frame
					// 04 D0 04 00 it is 0x10000-216 = 0xFF28, which matches trailing bytes FF 28.
					packet.setComputedChecksum(0x10000);
					packet.setComputedChecksum(packet.getComputedChecksum() - c);
	
					packetState = PACKET_STATE_BYTE2;
					break;
				}
	
				// Second packet header byte: type.
				case PACKET_STATE_BYTE2:
					packet.setType(c);
					packet.setComputedChecksum(packet.getComputedChecksum() - c);
					packetState = PACKET_STATE_BYTE3;
					break;
	
				// Third packet header byte: source.
				case PACKET_STATE_BYTE3:
					packet.setSource(c);
					packetState = PACKET_STATE_BYTE4;
					packet.setComputedChecksum(packet.getComputedChecksum() - c);
					break;
	
				// Fourth packet header byte: status.
				case PACKET_STATE_BYTE4:
					packet.setStatus(c);
					packet.setComputedChecksum(packet.getComputedChecksum() - c);
					if (packet.getLength() == 4) {
						// If packet length is just four, then we just have a
						// packet
						// header and no data.
						// Go to state PACKET_STATE_CHECKSUM_BYTE1 to read the
						// checksum
						// in next byte.
						packetState = PACKET_STATE_CHECKSUM_BYTE1;
					} else {
						// If packet length is greater than four, then we have
						// one or more
						// data bytes to read. Go to state PACKET_STATE_DATA.
						packetState = PACKET_STATE_DATA;
					}
	
					// Counts the four header bytes, so data[bytesReceived-4] indexes the payload
					// from 0.
					packet.setBytesReceived(4);
	
					break;
	
				// Reading a data byte.
				case PACKET_STATE_DATA:
					// Payload byte k lands in data[k]. A frame of length 6 fills data[0] and
					// data[1], then expects the checksum.
					packet.getData()[packet.getBytesReceived() - 4] = c;
					packet.setBytesReceived(packet.getBytesReceived() + 1);
					packet.setComputedChecksum(packet.getComputedChecksum() - c);
					if (packet.getBytesReceived() == packet.getLength())
						packetState = PACKET_STATE_CHECKSUM_BYTE1;
	
					break;
	
				// Reading first checksum byte.
				case PACKET_STATE_CHECKSUM_BYTE1:
					// Stores a zero right after the payload, at data[length-4].
					packet.getData()[packet.getBytesReceived() - 4] = '\0';
					packet.setChecksum(c << 8);
				    packetState = PACKET_STATE_CHECKSUM_BYTE2;
				    break;
	
				// Reading second checksum byte.
				case PACKET_STATE_CHECKSUM_BYTE2:
					// Completes the big-endian checksum. A mismatch drops the frame without any
					// reply to the scanner.
					packet.setChecksum(packet.getChecksum() | c);
					
					// If the computed checksum for the new packet, matches the
					// checksum read from the data stream, we have successfully
					// read
					// a packet.
					if (packet.getChecksum() == packet.getComputedChecksum())
						processData(packet);
	
					// The parser returns to the first header state only when bytes remain after
					// this frame.
					if (iLen > (i + 1)) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"RECEIVED DATA CONTAINS MORE THAN ONE SSI PACKET");
						// Reset state to PACKET_STATE_BYTE1 to begin reading the
						// next packet.
						packetState = PACKET_STATE_BYTE1;
					}
					break;
	
				// There was an error reading in the data stream. Stop processing the rest of the buffer.
				case PACKET_STATE_ERROR:
					// Setting i to iLen ends the loop after this pass.
					i = iLen;
					break;
	
				default:
					break;
				}
			}
		}
	}

	/**
	 * Second-byte values that mark delta commands. They are checked both for whole buffers and for
	 * short frames met inside the parser.
	 */
	private boolean isDeltaCommand(char c) {
		switch (c) {
		case 'r': // SESSION_LOCK_END
		case 'p': // SESSION_LOCK_REQ
		case '\u0093': // SSI_PARAM_BARCODE
			return true;
		}
		
		return false;
	}

	private void processDeltaCommand(byte[] cmdBuffer, int len) {
		Packet packet = new Packet();
		// Only byte 1 of cmdBuffer is read. Each handler gets an empty Packet and builds its reply
		// without it.
		char c = (char) (cmdBuffer[1] & 0xff);
		
		switch (c) {
		case 'p':
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_REQ");
			processSessionReq(packet);
			break;
		case 'r':
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SESSION_LOCK_END");
			processLockEnd(packet);
			break;
		case '\u0093':
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDeltaCommand SSI_PARAM_BARCODE");
			processParamBarcode(packet);
			break;
		default:
			break;
		}
	}

	/**
	 * Answers a session lock request with opcode 'q' and no parameters: 3+113+0 = 116, checksum
	 * 0x10000-116 = 0xFF8C. Nothing waits for a reply.
	 */
	private void processSessionReq(Packet packet) {
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		SSIBuffer[1] = 'q';
		SSIBuffer[2] = 0;
		SSIBuffer[0] = 3;

		/* Calculate the 2_byte checksum of the entire message buffer */
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		/* Add checksum to SSI message buffer */
		SSIBuffer[3] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[4] = (char) (-Checksum & 0xff);
		
		try {
			// Write data to decoder
			writeData(String.valueOf(SSIBuffer, 0, 5).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private void processLockEnd(Packet packet) {
		// A session lock end is answered with a plain ACK frame.
		cmdAck();
	}
	

	/**
	 * Four-byte ACK frame 04 D0 04 00, followed by checksum FF 28 (0x10000-216). Sent without
	 * waiting. For scanners without SSI-plus it also answers every decode packet, and it answers
	 * every imager-mode packet.
	 */
	private void cmdAck() {
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		SSIBuffer[1] = 208;// CMD_ACK
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[0] = 4;

		/* Calculate the 2_byte checksum of the entire message buffer */
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		/* Add checksum to SSI message buffer */
		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try {
			// Write data to decoder
			writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}



	private void processParamBarcode(Packet packet) {
		
		// Every parameter-barcode delta command is answered through ackParamBarcode.
		ackParamBarcode();
	}
	
	/**
	 * Same frame layout as soundBeeper with parameter 1: 5+230+4+0+1 = 240, checksum 0xFF10.
	 * Succeeds once written; nothing waits for an ACK.
	 */
	private int ackParamBarcode() {
		char[] SSIBuffer = new char[257];
		iCommandStatus = SSI_STATUS_TIMEOUT;
		int Checksum = 0;

		SSIBuffer[1] = 230;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = 1;
		
		SSIBuffer[0] = 5;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"ackParamBarcode command write successful");
					iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return iCommandStatus;
	}
	
	/**
	 * Opcode 230 with the beep code in byte 4. Code 0 gives 5+230+4+0+0 = 239 and checksum 0xFF11.
	 * The status becomes success as soon as the frame is written; nothing waits for an ACK.
	 */
	private int soundBeeper(char soundBeep) {
		char[] SSIBuffer = new char[257];
		iCommandStatus = SSI_STATUS_TIMEOUT;
		int Checksum = 0;

		SSIBuffer[1] = 230;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = soundBeep;
		SSIBuffer[0] = 5;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"soundBeeper command write successful. Wait for Status.");
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    return iCommandStatus;
	}

	/**
	 * Byte 3 is 8 here where most frames carry 0, and it counts in the checksum: 4+234+4+8 = 250,
	 * checksum 0xFF06. Then blocks for an ACK or NAK as sendHostInit does.
	 */
	private int scanDisable() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		SSIBuffer[1] = 234;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 8;
		SSIBuffer[0] = 4;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += (int) (SSIBuffer[i]);
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"scanDisable command write successful. Wait for Status.");
				
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"scanDisable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"scanDisable Waiting completed");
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
	 * Same frame as scanDisable with opcode 233: 4+233+4+8 = 249, checksum 0xFF07. Blocks for an
	 * ACK or NAK.
	 */
	private int scanEnable() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		SSIBuffer[1] = 233;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 8;
		SSIBuffer[0] = 4;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += (int) (SSIBuffer[i]);
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"scanEnable command write successful. Wait for Status.");
				
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"scanEnable wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"scanEnable Waiting completed");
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
	 * Opcode 228 with no parameter: 4+228+4+0 = 236, checksum 0xFF14. Blocks for an ACK or NAK up
	 * to STATUS_WAITING_TIMEOUT.
	 */
	private int pullTrigger() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		SSIBuffer[1] = 228;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[0] = 4;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += (int) (SSIBuffer[i]);
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"pullTrigger command write successful. Wait for Status.");
				
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"pullTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"pullTrigger Waiting completed");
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
	 * Opcode 229: 4+229+4+0 = 237, checksum 0xFF13. Same ACK or NAK wait as pullTrigger.
	 */
	private int releaseTrigger() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		SSIBuffer[1] = 229;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[0] = 4;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += (int) (SSIBuffer[i]);
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"releaseTrigger command write successful. Wait for Status.");
				
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"releaseTrigger wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"releaseTrigger Waiting completed");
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
	 * Opcode 196: 4+196+4+0 = 204, checksum 0xFF34. Waits for an ACK or NAK.
	 */
	private int aimOff() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		SSIBuffer[1] = 196;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[0] = 4;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += (int) (SSIBuffer[i]);
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"aimOff command write successful. Wait for Status.");
				
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"aimOff wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"aimOff Waiting completed");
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
	 * Opcode 197: 4+197+4+0 = 205, checksum 0xFF33. Waits for an ACK or NAK.
	 */
	private int aimOn() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		SSIBuffer[1] = 197;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[0] = 4;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += (int) (SSIBuffer[i]);
		}

		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"aimOn command write successful. Wait for Status.");
				
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"aimOn wait until WAIT_OBJECT_CMD_ACK_NACK notify");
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
	

	// Function to initialize the image capture in the scanner
	private int captureImage() {
		// Same opcode 247 frame as captureBarcode, but with IMAGE_MODE: 5+247+4+0+1 = 257,
		// checksum 0xFEFF. Succeeds once written, without waiting; image data that comes back is
		// handled by processMultipacketData under payload type 177.
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;
		/*
		 * Fill the SSI message buffer with command bytes
		 */
		SSIBuffer[1] = 247;// 2 byte command
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = IMAGE_MODE; // Image capture mode.
		SSIBuffer[0] = 5; // Length byte.
		/*
		 * Calculate the 2_byte checksum of the entire message buffer
		 */
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		/* Add checksum to SSI message buffer */
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"captureImage command write successful");
				
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}
	
	/**
	 * Opcode 247 with DECODE_MODE: 5+247+4+0+0 = 256, checksum 0xFF00. Unlike captureImage, it
	 * blocks for an ACK or NAK.
	 */
	private int captureBarcode() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;
		/*
		 * Fill the SSI message buffer with command bytes
		 */
		SSIBuffer[1] = 247;// 2 byte command
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = DECODE_MODE; // Decode mode.
		SSIBuffer[0] = 5; // Length byte.
		/*
		 * Calculate the 2_byte checksum of the entire message buffer
		 */
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		/* Add checksum to SSI message buffer */
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"captureImage command write successful. Wait for Status.");
				synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
					try {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"captureImage wait until WAIT_OBJECT_CMD_ACK_NACK notify");
						WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
								"captureImage Waiting completed");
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
	 * Opcode 202 with parameter 0: 5+202+4+0+0 = 211, checksum 0xFF2D. Success once written, no
	 * wait.
	 */
	private int vibrationFeedback() {
		iCommandStatus = SSI_STATUS_TIMEOUT;
		char[] SSIBuffer = new char[257];
		int Checksum = 0;
		/*
		 * Fill the SSI message buffer with command bytes
		 */
		SSIBuffer[1] = 202;// 2 byte command
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = 0; 
		SSIBuffer[0] = 5; // Length byte.
		/*
		 * Calculate the 2_byte checksum of the entire message buffer
		 */
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		/* Add checksum to SSI message buffer */
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}
	
	/**
	 * Wraps the action id as the eighth byte of a fixed nine-byte management payload, then waits
	 * for the management response through mgmtCommand.
	 */
	private int setAction(byte actionID) {
		byte[] managementData = { 0x00, 0x09, 0x05, 0x00, 0x17, 0x70, 0x58, actionID, 0x00 };
		return mgmtCommand(managementData, true, false);
	}
	
	/**
	 * Interpreter for all the management commands
	 * 
	 */
	private int mgmtCommand(byte[] mgmtData, boolean isWaitforResponse, boolean isWaitForAck) {
		// Wraps a raw payload in a type 0x80 frame. The length is payload+4, which fits one byte
		// only for payloads up to 251 bytes. setAction's 9-byte payload gives length 13 and a
		// 15-byte frame.
		byte[] SSIBuffer;
		int CommandLength;
		iCommandStatus = SSI_STATUS_TIMEOUT;

		// Create command data packet. Management commands are raw data. They are
		// unlike other messages that
		// have attribute lengths, string lengths, null terminators, etc.
		CommandLength = mgmtData.length + 4;
		SSIBuffer = new byte[CommandLength + 2];
		SSIBuffer[0] = (byte) (CommandLength);
		SSIBuffer[1] = (byte) (0x80);
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;

		// Insert command payload into the SSI Message
		System.arraycopy(mgmtData, 0, SSIBuffer, 4, mgmtData.length);

		// Calculate the 2_byte checksum of the entire message buffer.
		int Checksum = 0;
		for (int i = 0; i < CommandLength; i++) {
			// The mask turns signed bytes into 0 to 255 before summing; without it a byte such as
			// 0x80 would subtract 128.
			Checksum += (SSIBuffer[i] & 0xff);
		}

		SSIBuffer[CommandLength] = (byte) ((-Checksum >> 8) & 0xff);
		SSIBuffer[CommandLength + 1] = (byte) (-Checksum & 0xff);

		try {
			if (writeData(SSIBuffer) > 0) {
				// With isWaitForAck the caller first waits for an ACK or NAK, then for the
				// management response if isWaitforResponse is set; each wait has its own timeout.
				if (isWaitForAck) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
					}
				}
				// While waiting, the status stays SSI_STATUS_TIMEOUT unless processMgmtData sets
				// success. A NAK that arrives meanwhile sets failure but does not end this wait
				// early. Without a wait, the write alone counts as success.
				if (isWaitforResponse) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"mgmtCommand command write successful. Wait for Results.");

					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"mgmtCommand wait until WAIT_OBJECT_SSI_MGMT_RSP notify");
							WAIT_OBJECT_SSI_MGMT_RSP.wait(RESPONSE_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
					}
				} else
					iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (Exception e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * Interpreter for all the management commands, waiting up to the given time for the response
	 * 
	 */
	private int mgmtCommand(byte[] mgmtData, boolean isWaitforResponse, boolean isWaitForAck, int waitTime) {
		// Same frame and waits as the three-argument form; only the response wait uses waitTime.
		// Object.wait(0) has no time limit, so a zero waitTime blocks until a response notifies.
		byte[] SSIBuffer;
		int CommandLength;
		iCommandStatus = SSI_STATUS_TIMEOUT;

		// Create command data packet. Management commands are raw data. They are
		// unlike other messages that
		// have attribute lengths, string lengths, null terminators, etc.
		CommandLength = mgmtData.length + 4;
		SSIBuffer = new byte[CommandLength + 2];
		SSIBuffer[0] = (byte) (CommandLength);
		SSIBuffer[1] = (byte) (0x80);
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;

		// Insert command payload into the SSI Message
		System.arraycopy(mgmtData, 0, SSIBuffer, 4, mgmtData.length);

		// Calculate the 2_byte checksum of the entire message buffer.
		int Checksum = 0;
		for (int i = 0; i < CommandLength; i++) {
			Checksum += (SSIBuffer[i] & 0xff);
		}

		SSIBuffer[CommandLength] = (byte) ((-Checksum >> 8) & 0xff);
		SSIBuffer[CommandLength + 1] = (byte) (-Checksum & 0xff);

		try {
			if (writeData(SSIBuffer) > 0) {
				if (isWaitForAck) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"mgmtCommand command write successful. Wait for Status.");
					synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"mgmtCommand wait until WAIT_OBJECT_CMD_ACK_NACK notify");
							WAIT_OBJECT_CMD_ACK_NACK.wait(STATUS_WAITING_TIMEOUT);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"mgmtCommand Waiting completed");
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							e.printStackTrace();
						}
					}
				}
				if (isWaitforResponse) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"mgmtCommand command write successful. Wait for Results.");

					synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
						try {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"mgmtCommand wait " + waitTime + " or until WAIT_OBJECT_SSI_MGMT_RSP notify");
							WAIT_OBJECT_SSI_MGMT_RSP.wait(waitTime);
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
									"mgmtCommand Waiting completed");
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
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtCommand returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * turn on the LED
	 * 
	 */
	private int ledOn(char ledCode) {
		// Opcode 231 with the LED bit in byte 4. Bit 0x01 gives 5+231+4+0+1 = 241 and checksum
		// 0xFF0F. Success once written; nothing waits for an ACK.
		char[] SSIBuffer = new char[257];
		iCommandStatus = SSI_STATUS_TIMEOUT;
		int Checksum = 0;

		SSIBuffer[1] = 231;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = ledCode;
		SSIBuffer[0] = 5;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}
	
	/**
	 * turn off the LED
	 * 
	 */
	private int ledOff(char ledCode) {
		// Opcode 232 with the LED bit. Bit 0x01 gives 5+232+4+0+1 = 242 and checksum 0xFF0E.
		// Success once written.
		char[] SSIBuffer = new char[257];
		iCommandStatus = SSI_STATUS_TIMEOUT;
		int Checksum = 0;

		SSIBuffer[1] = 232;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = ledCode;
		SSIBuffer[0] = 5;

		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}
	

	/**
	 * Unwraps the raw SSI Packet
	 * 
	 */
	private void processData(Packet packet) {
		// Runs on the reader thread for each frame whose checksum matched. Types 208 and 145 both
		// count as an ACK, 121 is only logged, and unknown types are logged and dropped.
		switch (packet.getType()) {
		case 115: // SSI_MULTIPACKET
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_MULTIPACKET");
			processMultipacketData(packet);
			break;
		case 121: // SSI_BT_BULK_PAUSE
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_BT_BULK_PAUSE");
			break;
		case 209: // CMD_NAK
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData CMD_NAK");
			processNack();
			break;
		case 208: // CMD_ACK
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData CMD_ACK");
			processAck();
			break;
		case 243: // DECODE_DATA
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData DECODE_DATA");
			processDecodeData(packet);
			break;
		case 128: // SSI_MGMT_COMMAND
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_MGMT_COMMAND");
			processMgmtData(packet);
			break;
		case 247: // IMAGER_MODE
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData IMAGER_MODE");
			processImagerMode(packet);
			break;
		case 145: // SSI_SCANNER_INIT
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData SSI_SCANNER_INIT");
			processAck();
			break;
		default:
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Error: processData default case reached.");
		}
	}
	
	private void processAck() {
		// Sets the status inside the monitor before notify, so the woken sender reads success when
		// it returns from wait; notify wakes at most one waiting sender.
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, 
					"processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_SUCCESS.");
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}
	
	private void processNack() {
		// Same hand-off as processAck, but the woken sender reads SSI_STATUS_FAILED.
		synchronized (WAIT_OBJECT_CMD_ACK_NACK) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, 
					"processData notify WAIT_OBJECT_CMD_ACK_NACK: Status SSI_STATUS_FAILED.");
			iCommandStatus = SSI_STATUS_FAILED;
			WAIT_OBJECT_CMD_ACK_NACK.notify();
		}
	}
	
	private void processMgmtData(Packet packet) {
		synchronized (WAIT_OBJECT_SSI_MGMT_RSP) {
			try {
				// The payload is length-4 bytes starting at data[0]; each char is narrowed to a
				// byte. A length-9 frame adds 5 bytes.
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
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, 
					"processMgmtData notify WAIT_OBJECT_SSI_MGMT_RSP");
			iCommandStatus = SSI_STATUS_SUCCESS;
			WAIT_OBJECT_SSI_MGMT_RSP.notify();
		}
	}
	
	/**
	 * Processes the all the decode data
	 * 
	 */
	private void processDecodeData(Packet packet)  {
		boolean bIgnoreBarcode = false;
		// Status bit 0x02 marks a continuation: its bytes are appended and nothing is delivered
		// yet.
		if ((packet.getStatus() & 2) > 0) {
			try {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"ProtocolDefs.DECODE_DATA decode data Continuation enqueue into buffer");
				if (isSsiPlusSupport()) {
					byte[] rawDecodeData = SSIDecodeDataPlus.getRawDecodeData(packet);
					if (rawDecodeData != null) {
						this.rawDecodeData.write(rawDecodeData);
					}
				} 
				else {
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
				}
			} catch (IOException e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"ProtocolDefs.DECODE_DATA Final packet received");
			try {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"ProtocolDefs.DECODE_DATA decode data enqueue into buffer");
				if (isSsiPlusSupport()) {
					byte[] rawDecodeData = SSIDecodeDataPlus.getRawDecodeData(packet);
					if (rawDecodeData != null) {
						this.rawDecodeData.write(rawDecodeData);
					}
				}
				else {
					rawDecodeData.write(SSIDecodeData.getDecodeData(packet));
				}
			} catch (IOException e) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						"ProtocolDefs.DECODE_DATA Exception occurred. " + e.getMessage());
				e.printStackTrace();
			}

			// Status bit 0x01 marks a retransmission. It is dropped only when its bytes equal
			// those of the previous barcode; otherwise it is delivered as new.
			if ((packet.getStatus() & 1) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, 
						"ProtocolDefs.DECODE_DATA retransmit");
				if (previousDecodeData != null && Arrays.equals(previousDecodeData.toByteArray(), rawDecodeData.toByteArray())) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, 
							"ProtocolDefs.DECODE_DATA retransmit and same as previous barcode. Ignore this.");
					bIgnoreBarcode = true;
				}
			}

			if (!bIgnoreBarcode) {
				// Turns the raw bytes into event data according to the SSI-plus flag and operation
				// mode; the type reported is this packet's data[0].
				byte[] barcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData,
						isSsiPlusSupport(), getOperationMode());
				int barcodeType = SSIDecodeData.getDecodeDataType(packet);
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, 
						"ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
				barcodeEvent(barcodeData, barcodeType);
			}
			// previousDecodeData keeps this stream object. clearDecodeDataBuffers then swaps in a
			// new one, so the saved bytes survive.
			previousDecodeData = rawDecodeData;
			clearDecodeDataBuffers();
		
			// SSI-plus scanners get host result 1 after the final packet. Others get cmdAck below
			// after every decode packet, continuations included.
			if (isSsiPlusSupport()) 
				cmdHostResult((byte) 0x01, false, false);
		}
		if (!isSsiPlusSupport())
			cmdAck();
	}

	private int getInt(char c1, char c2) {
		// No masking is applied; the parser's chars lie in 0 to 255, so data[8]=0x01 and
		// data[9]=0x2C give 300.
		int c = c1 << 8;
		c = c | c2;
		return c;
	}

	private void clearDecodeDataBuffers() {
		// decodeData is reset in place, while rawDecodeData gets a new stream.
		decodeData.reset();
		// A new stream, so that previousDecodeData keeps the barcode just processed.
		rawDecodeData = new ByteArrayOutputStream();
		decodeDataLength = 0;
	}

	/**
	 * Opcode 150 with the result byte and a flags byte where 0x2 asks for a beep and 0x4 for the
	 * LED. Result 1 with no flags gives 6+150+4+0+1+0 = 161, checksum 0xFF5F. Success once
	 * written.
	 */
	private int cmdHostResult(byte hostResult, boolean isScanBeep, boolean isScanLED) {
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		/*
		 * Fill the SSI message buffer with command bytes
		 */

		SSIBuffer[0] = 6;
		SSIBuffer[1] = 150;// 2 byte command
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = (char) hostResult;
		SSIBuffer[5] = 0;
		if (isScanBeep) {
			SSIBuffer[5] |= 0x2;
		}

		if (isScanLED) {
			SSIBuffer[5] |= 0x4;
		}

		/*
		 * Calculate the 2_byte checksum of the entire message buffer
		 */
		for (int i = 0; i < SSIBuffer[0]; i++) {
			Checksum += SSIBuffer[i];
		}

		/*
		 * Add checksum to SSI message buffer
		 */
		SSIBuffer[6] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[7] = (char) (-Checksum & 0xff);
		// Write data
		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 8).getBytes("ISO-8859-1")) > 0) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}

	/**
	 * Single-packet decode layout without SSI-plus: data[0] holds the barcode type and data[1]
	 * onward the decoded bytes.
	 */
	private static class SSIDecodeData {

		public static byte[] getDecodeData(Packet ssiPacket) {
			// Length 10 gives 5 bytes, copied from data[1] to data[5]. Length 4 makes the size -1,
			// and the array allocation throws NegativeArraySizeException.
			byte[] decodeData = new byte[ssiPacket.getLength() - 4 - 1];
			char[] receivedData = ssiPacket.getData();
			for(int i=1; i<=decodeData.length; i++){
				decodeData[i-1] = (byte)receivedData[i];
			}
			return decodeData;
		}

		public static int getDecodeDataType(Packet packet) {
			// The char is widened, so the type is between 0 and 255.
			int dataType = packet.getData()[0];
			return dataType;
		}
	}
	
	private static class ImagePreamble {

		public static char getImageType(Packet ssiPacket) {
			// In a first image packet, data[6] to data[15] form the 10-byte preamble skipped
			// before the image bytes, and this reads data[14] from it.
			return ssiPacket.getData()[14];
		}
	}
	
	public static class SSIDecodeDataPlus {

		/**
		 * Walks the raw bytes as records and keeps only the bodies of ADF_ASCII records, joined in
		 * order.
		 */
		public static ByteArrayOutputStream getASCIIDataFromRawData(ByteArrayOutputStream rawData) {
			ByteArrayOutputStream extractedASCII = new ByteArrayOutputStream();
			try {
				byte[] data = rawData.toByteArray();
				int i = 0;
				while ( i < data.length) {
						switch(data[i]) {
							case ADF_ASCII:
								// Bytes 01 00 03 x y z copy x, y and z and move i to 6. A size
								// running past the end is padded with zeros by copyOfRange; a
								// header cut short throws inside the try, and the bytes collected
								// so far are returned.
								int size = getInt(data[i+1],data[i+2]);
								byte[] asciiBarcodeData = Arrays.copyOfRange(data, i+3, i+3+size);
								extractedASCII.write(asciiBarcodeData);
								i = i+3+size;
								break;
							case ADF_PAUSE: 
								// A pause record is two bytes long and has no size field.
								i = i+2;
								break;
							default:
								// Any other tag is skipped by its size without being copied.
								size = getInt(data[i+1],data[i+2]);
								i = i+3+size;
								break;
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return extractedASCII;			
		}	
		
		public static byte[] getRawDecodeData(Packet ssiPacket) {			
			// Returns null for length 8 or less, that is, when at most three payload bytes follow
			// the type byte. Otherwise it takes length-5 bytes from data[1], as
			// SSIDecodeData.getDecodeData does.
			if (ssiPacket.getLength() > 8) {
				byte[] rawDecodeData = new byte[ssiPacket.getLength() - 4 - 1];
				char[] receivedData = ssiPacket.getData();
				int padding = 1;
				for (int i = 0; i < rawDecodeData.length; i++) {
					rawDecodeData[i] = (byte) receivedData[i + padding];
				}
				return rawDecodeData;
			}
			return null;
		}
	}

	private static class SSIMultipacketDecodeDataPlus {

		public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber) {
			byte[] decodeData = new byte[data_size];
			char[] receivedData = ssiPacket.getData();
			for(int i = 0; i < data_size; i++){
				if (packetNumber == 0)
					decodeData[i] = (byte)receivedData[i+7+3];
				else
					decodeData[i] = (byte)receivedData[i+1];
			}
			return decodeData;
		}

		/**
		 * In the first packet, data_size+3 bytes are copied from data[7], so data[7] to data[9],
		 * which include the two length bytes read into decodeDataLength, stay in the raw stream.
		 * Later packets copy data_size bytes from data[1].
		 */
		public static byte[] getRawDecodeData(Packet ssiPacket,int data_size, int packetNumber) {
			if (packetNumber == 0)
				data_size = data_size + 3;
			byte[] decodeData = new byte[data_size];
			char[] receivedData = ssiPacket.getData();
			for(int i = 0; i < data_size; i++){
				if (packetNumber == 0)
					decodeData[i] = (byte)receivedData[i+7];
				else
					decodeData[i] = (byte)receivedData[i+1];
			}
			return decodeData;
		}
		
	}
	
	private void processMultipacketData(Packet packet) {
		int data_size;
		// The packet number is the first payload byte, between 0 and 255.
		int currentPacketNumber = packet.getData()[0];
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				"processMultipacketData: Packet Number =  " + currentPacketNumber + " last packet number = " + lastPacketNumber);
		if(lastPacketNumber >= BYTE_MAX) {
			// Workaround for multipacket sessions of more than 255 packets, as the packet number is a single byte.
			currentPacketNumber = lastPacketNumber + 1;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processMultipacketData: WORKAROUND required. More than 255 packets. Making currentPacketNumber = " + currentPacketNumber);			
		}
		// Packet 0 opens a session. Partial decode bytes from an unfinished session are discarded;
		// imageData is not touched here.
		if (currentPacketNumber == 0) { 
			if (lastPacketNumber != -1) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "New processMultipacketData session while previous is not terminated");
				clearDecodeDataBuffers();
			}
			lastPacketNumber = 0;
			multiPacketPayloadType = packet.getData()[1];
			multiPacketDataTotalLen = 0;
			multiPacketDataCurrentLen = 0;
			// 4-byte data total length
			multiPacketDataTotalLen = (multiPacketDataTotalLen << 8) | (packet.getData()[2]);
			multiPacketDataTotalLen = (multiPacketDataTotalLen << 8) | (packet.getData()[3]);
			multiPacketDataTotalLen = (multiPacketDataTotalLen << 8) | (packet.getData()[4]);
			multiPacketDataTotalLen = (multiPacketDataTotalLen << 8) | (packet.getData()[5]);
			// Both sizes count payload bytes after the header fields. The SSI-plus decode form
			// subtracts 3 more, and SSIMultipacketDecodeDataPlus.getRawDecodeData adds them back.
			if (243 == multiPacketPayloadType && isSsiPlusSupport()) {
				// minus Header 4, Packet Number 1, ADF 1, data Length 4 and multipacket related field 3
				data_size = packet.getLength() - 4 - 1 - 1 - 4 - 3; 
			} else {
				// minus Header 4, Packet Number 1, ADF 1, data Length 4
				data_size = packet.getLength() - 4 - 1 - 1 - 4; 
			}
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					"processMultipacketData: First Packet Payload Type =  "+String.format("%02x", multiPacketPayloadType)+" Size =  " + multiPacketDataTotalLen);
		} else if (currentPacketNumber == (lastPacketNumber + 1)) {
			// Later packets carry length-5 payload bytes after the packet number.
			data_size = packet.getLength() - 4 - 1; // minus Header 4, Packet Number 1
			lastPacketNumber = currentPacketNumber;
		} else {
			// A number that is neither 0 nor last+1 gets NAK reason 1. lastPacketNumber and the
			// buffers stay unchanged, so the expected next number is still last+1.
			cmdNak((byte) 0x01);
			return;
		}

		if (243 == multiPacketPayloadType) { // DECODE_DATA
			try {
				if (currentPacketNumber == 0) {
					// First decode packet of length 50: without SSI-plus, data_size is 40-1 = 39.
					// With SSI-plus it is 37-1 = 36, and getRawDecodeData adds 3. Either way 39
					// bytes are counted.
					barcodeType = (int)packet.getData()[6];
					data_size = data_size - 1;
				}
				if (isSsiPlusSupport()) {
					rawDecodeData.write(SSIMultipacketDecodeDataPlus.getRawDecodeData(packet, data_size, currentPacketNumber));
				} else {
					rawDecodeData.write(SSIMultipacketDecodeData.getDecodeData(packet, data_size, currentPacketNumber));
				}
				if (isSsiPlusSupport() && currentPacketNumber == 0) {
					multiPacketDataCurrentLen = multiPacketDataCurrentLen + (data_size+3);
					decodeDataLength = getInt(packet.getData()[8],packet.getData()[9]);
				} else {
					multiPacketDataCurrentLen = multiPacketDataCurrentLen + data_size;				
				}
				// Each accepted packet is acknowledged with its number; for packet 0,
				// lastPacketNumber was already set to 0 above.
				cmdMPAck(lastPacketNumber);
				
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,"Total Received = " + multiPacketDataCurrentLen + " Current Packet Data Length =  " + data_size
						+ " Total Length = " + multiPacketDataTotalLen);

				// Completion only compares the counted bytes with the announced total, so a count
				// above the total also completes the session.
				if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
					cmdHostResult((byte) 0x01, false, false);
					byte[] barcodeData = DecodeDataProcessor.getDecodeDataForBarcodeEvent(rawDecodeData,
							isSsiPlusSupport(), getOperationMode());
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							"ProtocolDefs.DECODE_DATA Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = " + barcodeType);
					barcodeEvent(barcodeData, barcodeType);
					clearDecodeDataBuffers();
					// With -1, only a packet numbered 0 is accepted next; any other number gets a
					// NAK.
					lastPacketNumber = -1;
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (177 == multiPacketPayloadType) { // image data
			try {
				// The count is taken before the preamble is subtracted, so it includes the 10
				// preamble bytes of packet 0.
				multiPacketDataCurrentLen = multiPacketDataCurrentLen + data_size;
				if (currentPacketNumber == 0) {
					// First image packet of length 50: 40 bytes are counted, then 30 image bytes
					// are copied from data[16] to data[45], and imageType is read from data[14].
					data_size -= IMAGE_PREAMBLE_SIZE; // skip 10 bytes preamble data
					imageType = ImagePreamble.getImageType(packet);
				}
				imageData.write(SSIMultipacketImageDataPlus.getImageData(packet, data_size, currentPacketNumber));

				cmdMPAck(lastPacketNumber);
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Total Received = " + multiPacketDataCurrentLen 
						+ " Current Packet Data Length =  " + data_size + " Total Length = " + multiPacketDataTotalLen);

				if (multiPacketDataCurrentLen >= multiPacketDataTotalLen) {
					cmdHostResult((byte) 0x01, false, false);
					byte[] imageBytes = imageData.toByteArray();
					imageEvent(imageBytes);
					imageData.reset();
					lastPacketNumber = -1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Opcode 209 with the reason in byte 4. Reason 1 gives 5+209+4+0+1 = 219, checksum 0xFF25.
	 * Success once written.
	 */
	private int cmdNak(byte nakReason) {
		char[] SSIBuffer = new char[257];
		iCommandStatus = SSI_STATUS_TIMEOUT;
		int Checksum = 0;
		/*
		 * Create the NAK message
		 */
		SSIBuffer[1] = 209;
		SSIBuffer[2] = 4;
		SSIBuffer[3] = 0;
		SSIBuffer[4] = (char) nakReason;
		SSIBuffer[0] = 5;

		/*
		 * Calculate the 2_byte checksum of the entire message buffer
		 */
		for (int i = 0; i < SSIBuffer[0]; i++)
			Checksum += SSIBuffer[i];

		/*
		 * Add checksum to SSI message buffer
		 */
		SSIBuffer[5] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[6] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 7).getBytes("ISO-8859-1")) > 0) {
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}
	
	/**
	 * Four-byte frame with opcode 116, byte 2 set to zero and the packet number in byte 3. Numbers
	 * above 255 wrap, so 256 goes out as 0. Packet 3 gives 4+116+0+3 = 123, checksum 0xFF85.
	 */
	public int cmdMPAck(int _packetNumber) {
		char[] SSIBuffer = new char[257];
		int Checksum = 0;

		/*
		 * Create the multipacket ACK message
		 */

		SSIBuffer[0] = 4;
		SSIBuffer[1] = 116;
		SSIBuffer[2] = 0;
		SSIBuffer[3] = (char) ((_packetNumber > BYTE_MAX) ? _packetNumber % (BYTE_MAX + 1) : _packetNumber);

		/*
		 * Calculate the 2_byte checksum of the entire message buffer
		 */
		for (int i = 0; i < SSIBuffer[0]; i++)
			Checksum += SSIBuffer[i];

		/*
		 * Create tail of the ACK message
		 */
		SSIBuffer[4] = (char) ((-Checksum >> 8) & 0xff);
		SSIBuffer[5] = (char) (-Checksum & 0xff);

		try {
			if (writeData(String.valueOf(SSIBuffer, 0, 6).getBytes("ISO-8859-1")) > 0) {
	
				iCommandStatus = SSI_STATUS_SUCCESS;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return iCommandStatus;
	}
	
	/**
	 * Processes the image mode data
	 * 
	 */
	private void processImagerMode(Packet packet) {
		char mode = packet.getData()[0];
		// Every imager-mode packet is answered with a plain cmdAck.
		cmdAck();
	}

	private static class SSIMultipacketImageDataPlus {

		/**
		 * Image bytes start at data[16] in the first packet, after the number, type, total length
		 * and 10-byte preamble, and at data[1] in later packets.
		 */
		public static byte[] getImageData(Packet ssiPacket, int data_size, int packetNumber) {
			byte[] imageData = new byte[data_size];
			char[] receivedData = ssiPacket.getData();
			for (int i = 0; i < data_size; i++) {
				if (packetNumber == 0)
					imageData[i] = (byte) receivedData[i + 7 + 9];
				else
					imageData[i] = (byte) receivedData[i + 1];
			}
			return imageData;
		}
	}

	private static class SSIMultipacketDecodeData {

		/**
		 * In the first packet, data starts at data[7], after the barcode type in data[6]. Later
		 * packets start at data[1].
		 */
		public static byte[] getDecodeData(Packet ssiPacket, int data_size, int packetNumber) {
			// First packet of length 50: data_size 39 copies data[7] to data[45], which is the
			// last payload byte of that frame.
			byte[] decodeData = new byte[data_size];
			char[] receivedData = ssiPacket.getData();
			for (int i = 0; i < data_size; i++) {
				if (packetNumber == 0)
					decodeData[i] = (byte) receivedData[i + 7];
				else
					decodeData[i] = (byte) receivedData[i + 1];
			}
			return decodeData;
		}
	}

	/**
	 * Broadcast receiver class for getting the responses from usb service
	 * thread.
	 */
	private class ResponseBroadCastReceiver extends BroadcastReceiver {
		/**
		 * Process the responses received from USB service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles only intents whose action equals USB_CDC_RESPONSE_ACTION, ignoring case, and
			// reads their "response" byte-array extra.
			if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(USB_CDC_RESPONSE_ACTION)) {
				byte[] byteData = intent.getByteArrayExtra("response");
			}
		}
	}

}
