/*
 * Drives a barcode scanner attached over USB: it finds the device's HID and vendor-specific
 * interfaces, opens a connection to each, and turns SDK command packets into HID output reports or
 * bulk writes. A HID reader thread (run) takes every 32-byte input report and routes it by report
 * ID, while a second thread (bulkReader) rebuilds image, document and video transfers from two
 * bulk IN endpoints. Each command writer presets the shared iCommandStatus, writes while holding
 * IN_STATUS and waits on it; the HID reader stores the device's status byte and notifies, and
 * management replies build up in mgmtData and are signalled through IN_MGMT_DATA. initialize must
 * run enumeration first, since every later step depends on the connections and the HID reader it
 * starts.
 */
package com.zebra.scannercontrol;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * USB scanner management
 *
 */
/* package */ class USBScanner extends Scanner implements Runnable{

	/**
	 * TAG is static, so each constructor reassigns it from the runtime class's simple name and all
	 * instances share the last value.
	 */
	private static String				TAG;
	/**
	 * Must be set with setmHWDevice, together with mUSBManager through setmUSBManager, before
	 * enumerateEndPointsAndStartReading runs, because that method dereferences both.
	 */
	private UsbDevice					mHWDevice;
	private UsbManager					mUSBManager;
	/**
	 * HID connection used by writeData and by the reader loop in run; it stays null until the HID
	 * interface is claimed, and writeData then returns -1.
	 */
	private UsbDeviceConnection 		mConnection;
	private UsbInterface				mIntfHid;
	private UsbInterface				mIntfBulk;
	/**
	 * Last IN endpoint of the HID interface; run queues every 32-byte read on it.
	 */
	private UsbEndpoint 				mEndpointHidIn;
	/**
	 * The image endpoint is the bulk IN endpoint at index 0 of the vendor interface; any later IN
	 * endpoint becomes the video endpoint.
	 */
	private UsbEndpoint 				mEndpointBulkInImage;
	private UsbEndpoint 				mEndpointBulkInVideo;
	private UsbEndpoint 				mEndpointBulkOut;
	/**
	 * Second connection to the same device that owns the vendor-specific interface; bulkReader,
	 * initializeImageRequest, initializeVideoRequest and writeDataBulk use only this one.
	 */
	private UsbDeviceConnection			mConnectionBulk;
	/**
	 * Requests are made anew for each read and the fields only hold the latest one; the image and
	 * video requests are queued on mConnectionBulk at the same time.
	 */
	private UsbRequest					request;
	private UsbRequest					imageRequest;
	private UsbRequest					videoRequest;
	/**
	 * decodeData holds decode pieces until the last packet arrives, mgmtData holds management
	 * reply pieces until a command thread takes and resets it, and imageData and videoData hold
	 * bulk transfers up to the length their header gave.
	 */
	private ByteArrayOutputStream	decodeData;
	private ByteArrayOutputStream	mgmtData;
	private ByteArrayOutputStream	imageData;
	private ByteArrayOutputStream	videoData;
	private String						GUID;
	private int							VendorID;
	private int							ProductID;
	/**
	 * Set during interface enumeration; processInterfaceCommand reads it to decide whether a flash
	 * record may use the bulk channel.
	 */
	private boolean						bulkFirmwareUpdateAvailable;
	private String						internalName;

	/**
	 * getInternalName
	 *
	 * @return getInternalName
	 */
	public String getInternalName() {
		return internalName;
	}

	/**
	 * setInternalName
	 *
	 * @param in_internalName
	 *          in_internalName
	 */
	public void setInternalName(String in_internalName) {
		this.internalName = in_internalName;
	}

	/**
	 * returns true is bulk end point is available
	 *
	 * @return bulkFirmwareUpdateAvailable
	 */
	public boolean isBulkFirmwareUpdateAvailable() {
		return bulkFirmwareUpdateAvailable;
	}

	/**
	 * setter for bulkFirmwareUpdateAvailable
	 *
	 * @param bulkFirmwareUpdateAvailable
	 *          bulkFirmwareUpdateAvailable
	 */
	public void setBulkFirmwareUpdateAvailable(boolean bulkFirmwareUpdateAvailable) {
		this.bulkFirmwareUpdateAvailable = bulkFirmwareUpdateAvailable;
	}

	/**
	 * report IDs IN (device to host)
	 */
	private final byte REPORT_IN_STATUS = 0x21;
	/**
	 * First byte of every HID input report; processData switches on these values and ignores any
	 * other ID.
	 */
	private final byte REPORT_IN_DECODE_DATA = 0x22;
	private final byte REPORT_IN_LARGE_DECODE_DATA = 0x26;
	private final byte REPORT_IN_NOTIFICATION = 0x24;
	private final byte REPORT_IN_MGMT = 0x27;

	/**
	 * report IDs OUT (host to device)
	 */
	private final byte REPORT_OUT_STATUS = 0x01;
	/**
	 * First byte of host-to-device reports; the control methods build two-byte reports of one of
	 * these IDs plus one argument, while management reports are 32 bytes and status acks 4 bytes.
	 */
	private final byte REPORT_OUT_AIM = 0x02;
	private final byte REPORT_OUT_CAPTURE = 0x03;
	private final byte REPORT_OUT_SCAN = 0x06;
	private final byte REPORT_OUT_TRIGGER = 0x0A;
	private final byte REPORT_OUT_BEEP = 0x04;
	private final byte REPORT_OUT_MGMT = 0x0D;
	private final byte REPORT_OUT_LED = 0x05;

	/**
	 * Status byte placed in the acks that processData sends back for each data report.
	 */
	private final byte STATUS_SUCCESS = 0x01;
	/**
	 * Written by command threads before a write and by processStatus on the reader thread; it
	 * carries the device's status byte back to the waiting caller, so its value only means
	 * something inside an IN_STATUS exchange.
	 */
	private int iCommandStatus;
	/**
	 * All three are milliseconds; the status and management waits use Object.wait with these
	 * limits, so a reply that never comes leaves iCommandStatus at its preset value once the time
	 * runs out.
	 */
	private final int STATUS_WAITING_TIMEOUT = 5000;
	private final int MGMT_DATA_WAITING_TIMEOUT = 5000;
	private final int BULK_DATA_WAITING_TIMEOUT = 3000;
	/**
	 * Upper bound for each bulk read after a header; longer transfers are read in chunks of this
	 * size followed by one shorter chunk.
	 */
	public static final int INTERMEDIATE_IMAGE_PACKET_SIZE = 1024;

	/**
	 * The negative codes are made locally (write failed, no status in time); the positive ones are
	 * device status values that processStatus copies in unchanged.
	 */
	private final int SNAPI_STATUS_WRITE_FAILED = -2;
	private final int SNAPI_STATUS_TIMEOUT = -1;

	private final int SNAPI_STATUS_SUCCESS = 1;
	private final int SNAPI_STATUS_FAILED = 2;
	private final int SNAPI_STATUS_NOT_SUPPORTED = 3;
	private final int SNAPI_STATUS_CANNOT_COMPLETE = 4;

	/**
	 * Monitors that pair a writer with the reader thread: IN_STATUS for the status report every
	 * HID command gets, IN_MGMT_DATA for the last piece of a management reply.
	 */
	private final Object IN_STATUS = new Object();
	private final Object IN_MGMT_DATA = new Object();

	private final int SNAPI_MAX_DECODE_DATA_SIZE = 6630;

	private final int IMAGE_EVENT = 0x01;
	private final int VIDEO_EVENT = 0x02;

	/**
	 * Argument bytes for the two-byte trigger, scan, capture and aim reports chosen in
	 * processInterfaceCommand.
	 */
	private final byte RELEASE_TRIGGER = 0x00;
	private final byte PULL_TRIGGER = 0x01;
	private final byte SCAN_ENABLE = 0x01;
	private final byte SCAN_DISABLE = 0x00;
	private final byte DECODE_DATA = 0x00;
	private final byte IMAGE = 0x01;
	private final byte VIDEO = 0x02;
	private final byte AIM_OFF = 0x00;
	private final byte AIM_ON = 0x01;
	private final byte AIM_ON_ALWAYS = 0x02;
	/**
	 * Separator and terminator bytes of the ISO 15434 envelope checked in processISO15434DocCap
	 * and walked by ISO15434formatEnvelope.
	 */
	private final byte ISO_RS = 0x1e;
	private final byte ISO_GS = 0x1d;
	private final byte ISO_EOT = 0x04;
	private final byte MSG_EASYCAP = 0x00;
	/**
	 * Bulk rebuild state for bulkReader: the totals come from the last header, the current lengths
	 * count bytes appended since, and the start flags say whether the next completed read is a
	 * header.
	 */
	private int			imagePacketTotalLen;
	private int			videoPacketTotalLen;
	private int			imagePacketCurrentLen;
	private int			videoPacketCurrentLen;
	private boolean		imagePacketStart = true;
	private boolean		videoPacketStart = true;
	/**
	 * Loop condition of the bulk reader thread; disconnect clears it and initialize sets it again
	 * on success.
	 */
	private boolean		scannerConnected = true;
	/**
	 * Shared by image and video headers: byte 8 of whichever header arrived last, used by
	 * processImageData to choose the event.
	 */
	private int			imageType = 0;

	/**
	 * public constructor for the class
	 *
	 * @param context in_context
	 */
	public USBScanner(Context context) {
		// Creates all four rebuild buffers; the bulk paths write into imageData and videoData, so
		// bulk transfers need an instance built by this constructor.
		super(context);
		TAG = this.getClass().getSimpleName();
		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
		imageData = new ByteArrayOutputStream();
		videoData = new ByteArrayOutputStream();
	}

	/**
	 * constructor
	 *
	 * @param context
	 *          in_context
	 * @param parent
	 *          in_parent
	 */
	public USBScanner(Context context, USBScanner parent) {
		// Reuses the parent's HID connection instead of opening one, and creates only the decode
		// and management buffers.
		super(context);
		TAG = this.getClass().getSimpleName();
		decodeData = new ByteArrayOutputStream();
		mgmtData = new ByteArrayOutputStream();
		this.mConnection = parent.mConnection;
	}

	/**
	 * constructor
	 *
	 * @param oldAux in_oldAux
	 */
	public USBScanner(Scanner oldAux) {
		// Relies on Scanner's copy constructor alone; neither TAG nor any of this class's buffers
		// are set here.
		super(oldAux);
	}

	/**
	 * clean up
	 */
	@Override
	public void cleanUp() {
		// Same effect as disconnect: releases both interfaces and closes both connections.
		this.disconnect();
	}

	/**
	 * enumerate end points and start reading
	 */
	protected boolean enumerateEndPointsAndStartReading() {
		// Returns true if either the HID or the bulk interface was opened and claimed; an
		// exception ends enumeration and returns whatever bRet held by then.
		boolean bRet = false;

		try {

			int nInterfaceCount = 0;

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Started for "
			        + mHWDevice.getDeviceName());
			nInterfaceCount = mHWDevice.getInterfaceCount();

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() " + mHWDevice.getDeviceName()
			        + " has " + nInterfaceCount + " interfaces");
			UsbInterface usbInterface;

			// Only the HID interface is reset here; when several HID interfaces exist, the last
			// one found wins.
			mIntfHid = null;
			for (int il = 0; il < nInterfaceCount; il++) {
				usbInterface = mHWDevice.getInterface(il);
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_HID interface found");
					mIntfHid = usbInterface;
				}
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					        "enumerateEndPointsAndStartReading() USB_CLASS_VENDOR_SPEC interface found");
					mIntfBulk = usbInterface;
					setBulkFirmwareUpdateAvailable(true);
				}
				else if (mIntfBulk == null)
					setBulkFirmwareUpdateAvailable(false);

			}
			if (mIntfHid != null) {

				mEndpointHidIn = null;

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_HID interface has "
				        + mIntfHid.getEndpointCount() + " endpoints");

				// Keeps the last IN endpoint; OUT endpoints are only logged, since output reports
				// go out through control transfers in writeData.
				for (int i = 0; i < mIntfHid.getEndpointCount(); i++) {
					if (mIntfHid.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i
						        + " direction is USB_DIR_IN");
						mEndpointHidIn = mIntfHid.getEndpoint(i);
					}
					else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i
						        + " direction is " + mIntfHid.getEndpoint(i).getDirection());
					}
				}
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for "
				        + mHWDevice.getDeviceName());

				// A null connection means the open failed; nothing is claimed and bRet keeps its
				// value.
				UsbDeviceConnection connection = mUSBManager.openDevice(mHWDevice);

				if (connection != null) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() UsbDeviceConnection for "
					        + mHWDevice.getDeviceName() + " opened. Claim HID interface");
					// Claiming with force set detaches a kernel driver bound to the interface, so
					// its reports reach this reader.
					if (connection.claimInterface(mIntfHid, true)) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() HID interface of " + mHWDevice.getDeviceName()
						        + " claimed");
						mConnection = connection;
						this.setScannerHWSerialNumber( connection.getSerial() );
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() GUID of this device is "
						        + this.getGUID());
						// The HID reader starts only after mConnection is set, because run builds
						// its requests on mConnection and mEndpointHidIn.
						Thread thread = new Thread(this);
						thread.start();
						bRet = true;
					}
					else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						        "enumerateEndPointsAndStartReading() Unable to open claim HID interface for " + mHWDevice.getDeviceName());
						// A failed claim closes the connection so no handle stays open.
						connection.close();
					}
				}
				else {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for "
					        + mHWDevice.getDeviceName());
				}
			}

			if (mIntfBulk != null) {

				mEndpointBulkInImage = null;
				mEndpointBulkInVideo = null;

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() USB_CLASS_VENDOR_SPEC interface has "
				        + mIntfBulk.getEndpointCount() + " endpoints");

				for (int i = 0; i < mIntfBulk.getEndpointCount(); i++) {
					if (mIntfBulk.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
						// Position decides the role: the image endpoint must be the first endpoint
						// of the vendor interface, a later IN endpoint is taken as video, and the
						// last OUT endpoint becomes mEndpointBulkOut.
						if (i == 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i
							        + " image");
							mEndpointBulkInImage = mIntfBulk.getEndpoint(i);
						}
						else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i
							        + " video");
							mEndpointBulkInVideo = mIntfBulk.getEndpoint(i);
						}
					}
					else {
						mEndpointBulkOut = mIntfBulk.getEndpoint(i);
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Endpoint " + i
						        + " direction is " + mIntfBulk.getEndpoint(i).getDirection());
					}
				}
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for "
				        + mHWDevice.getDeviceName());

				// A second connection to the same device is opened for the bulk interface, giving
				// HID and bulk traffic separate request queues; the bulk reader itself is started
				// later, from initialize.
				UsbDeviceConnection connection = mUSBManager.openDevice(mHWDevice);

				if (connection != null) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() UsbDeviceConnection for "
					        + mHWDevice.getDeviceName() + " opened. Claim HID interface");
					if (connection.claimInterface(mIntfBulk, true)) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() HID interface of " + mHWDevice.getDeviceName()
						        + " claimed");
						mConnectionBulk = connection;
						// The serial number is read again from this connection, so whichever claim
						// succeeds last sets it.
						this.setScannerHWSerialNumber( connection.getSerial() );
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() GUID of this device is "
						        + this.getGUID());
						bRet = true;
					}
					else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						        "enumerateEndPointsAndStartReading() Unable to open claim Bulk interface for " + mHWDevice.getDeviceName());
						connection.close();
					}
				}
				else {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for "
					        + mHWDevice.getDeviceName());
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * getGUID
	 *
	 * @return GUID
	 */
	public String getGUID() {
		return GUID;
	}

	/**
	 * setGUID
	 *
	 * @param in_GUID
	 *          in_GUID
	 */
	public void setGUID(String in_GUID) {
		this.GUID = in_GUID;
	}

	/**
	 * getVendorID
	 *
	 * @return VendorID
	 */
	public int getVendorID() {
		return VendorID;
	}

	/**
	 * setVendorID
	 *
	 * @param vendorID
	 *          in_vendorID
	 */
	public void setVendorID(int vendorID) {
		VendorID = vendorID;
	}

	/**
	 * getProductID
	 *
	 * @return ProductID
	 */
	public int getProductID() {
		return ProductID;
	}

	/**
	 * setProductID
	 *
	 * @param productID
	 *          in_productID
	 */
	public void setProductID(int productID) {
		ProductID = productID;
	}

	/**
	 * processInterfaceCommand implementation as per USB interface
	 *
	 * @param in_cmd
	 *          in_cmd
	 * @param r
	 *          r
	 * @param isSSICommand
	 *          isSSICommand
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processInterfaceCommand(CommandPacket in_cmd, ResponsePacket r, boolean isSSICommand) {

	// Runs on the caller's thread and blocks inside the report methods until the reader thread
	// answers or the timeouts pass; management cases copy mgmtData into r and reset it only on
	// success.
	DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand started for " + getScannerName());
	// Opcodes without a case keep this FAILURE result.
	DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
	switch (in_cmd.getOpcode()) {
	case RSM_GET_PACKET_SIZE:
		// A payload of 28 bytes or fewer goes out as one report with the first-packet flag,
		// waiting for reply data.
		if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(in_cmd.getManagementPayload(), true, false ,true)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			r.addResponse(mgmtData.toByteArray());
			mgmtData.reset();
			r.setOpcode(RSM_GET_PACKET_SIZE);
		}
		break;
	case RSM_ATTR_GET: {
		byte[] attrGetPayload = in_cmd.getManagementPayload();
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload " + DebugConfig.GetLogHexString(attrGetPayload));
		// The 28 comes from mgmtOutputReport's 32-byte report: report ID, flag, a zero byte and
		// the length byte leave 28 bytes for payload.
		if (attrGetPayload.length > 28) {
			int numberOfPackets = 0;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload length is "
			        + attrGetPayload.length);

			// Ceiling division. Example: a 70-byte payload gives 70/28 = 2 plus 1 for the 14 left
			// over, so 3 packets covering bytes 0-27, 28-55 and 56-69.
			numberOfPackets = (( attrGetPayload.length / 28) + (( attrGetPayload.length % 28 != 0) ? 1 : 0 ));

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
			        "processInterfaceCommand ATTRIBUTE_GET num of packets required is " + numberOfPackets);

			int startPosition = 0;
			byte[] pktPayload = null;

			int mgmtOutputReportRetVal = SNAPI_STATUS_FAILED;
			for (int i = 0; i < numberOfPackets; i++) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET packet # " + (i + 1)
				        + " started");
				// every packet but the last is a full 28 byte block; the last takes what is left
				pktPayload = Arrays.copyOfRange(attrGetPayload, startPosition, Math.min(startPosition + 28, attrGetPayload.length));
				// Flags per packet: the first of several is sent with firstPacket and
				// isContinuation (0xC0), middle ones with isContinuation only (0x80), the last
				// with neither (0x00); only the last waits for reply data.
				if (i == 0) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					        "processInterfaceCommand ATTRIBUTE_GET Sending First Packet");
					mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, true, true, false);
				}
				else if ((i + 1) == numberOfPackets) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					        "processInterfaceCommand ATTRIBUTE_GET Sending Last Packet");
					mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, false, false, true);
				}
				else {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					        "processInterfaceCommand ATTRIBUTE_GET Sending Intermediate Packet");
					mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, false, true, false);
				}
				startPosition = startPosition + 28;

				if (startPosition >= attrGetPayload.length) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET startPosition is " + startPosition
					        + " breaking loop");
					break;
				}
			}

			// Only the last packet's result is checked; earlier return codes are overwritten.
			if (SNAPI_STATUS_SUCCESS == mgmtOutputReportRetVal) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				r.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				r.setOpcode(RSM_ATTR_GET);
			}

		}
		else {
			// Payloads of exactly 28 bytes still fit one report and take this single-packet path.
			if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(in_cmd.getManagementPayload(), true, false, true)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				r.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				r.setOpcode(RSM_ATTR_GET);
			}
		}
		break;
	}
	// Opcode 4 is sent as a single management report and the reply opcode is set to 4.
	case 4:
		if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(in_cmd.getManagementPayload(), true, false, true)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			r.addResponse(mgmtData.toByteArray());
			mgmtData.reset();
			r.setOpcode((short) 4);
		}
		break;
	// Opcode 5 shares the store path; the reply opcode echoes whichever opcode came in.
	case 5:
	case RSM_ATTR_STORE: {
		byte[] headerLess = in_cmd.getManagementPayload();
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET payload " + DebugConfig.GetLogHexString(headerLess));
		if (headerLess.length > 28) {
			int numberOfPackets = 0;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_GET payload length is "
			        + headerLess.length);

			numberOfPackets = (( headerLess.length / 28) + (( headerLess.length % 28 != 0) ? 1 : 0 ));

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
			        "processInterfaceCommand ATTRIBUTE_SET num of packets required is " + numberOfPackets);

			int startPosition = 0;
			byte[] pktPayload = null;

			int mgmtOutputReportRetVal = SNAPI_STATUS_FAILED;
			for (int i = 0; i < numberOfPackets; i++) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET packet # " + (i + 1)
				        + " started");
				if (i == 0) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					        "processInterfaceCommand ATTRIBUTE_SET Sending First Packet");
					// Same split as attribute get, but slices are cut per branch: full 28-byte
					// slices for the first and middle packets and the remainder for the last.
					// Example: 60 bytes gives packets of 28, 28 and 4 bytes.
					pktPayload = Arrays.copyOfRange(headerLess, startPosition, startPosition + 28);
					mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, true, true, false);
					startPosition = startPosition + 28;
				}
				else if ((i + 1) == numberOfPackets) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					        "processInterfaceCommand ATTRIBUTE_SET Sending Last Packet");
					pktPayload = Arrays.copyOfRange(headerLess, startPosition, headerLess.length);
					mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, false, false, true);
					startPosition = headerLess.length;
				}
				else {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
					        "processInterfaceCommand ATTRIBUTE_SET Sending Intermediate Packet");
					pktPayload = Arrays.copyOfRange(headerLess, startPosition, startPosition + 28);
					mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, false, true, false);
					startPosition = startPosition + 28;
				}

				if (startPosition >= headerLess.length) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand ATTRIBUTE_SET startPosition is " + startPosition
					        + " breaking loop");
					break;
				}
			}

			if (SNAPI_STATUS_SUCCESS == mgmtOutputReportRetVal) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				r.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				r.setOpcode(in_cmd.getOpcode());
			}

		}
		else {
			if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(in_cmd.getManagementPayload(), true, false, true)) {
				status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
				r.addResponse(mgmtData.toByteArray());
				mgmtData.reset();
				r.setOpcode(in_cmd.getOpcode());
			}
		}
		break;
	}
	// These opcodes always fit a single management report and echo the incoming opcode in the
	// reply.
	case 16:
	case 17:
	case 18:
	case 19:
	case RSM_START_NEW_FIRMWARE:
		if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(in_cmd.getManagementPayload(), true, false, true)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			r.addResponse(mgmtData.toByteArray());
			mgmtData.reset();
			r.setOpcode(in_cmd.getOpcode());
		}
		break;

	case RSM_REGISTER_EVENTS:
		if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(in_cmd.getManagementPayload(), true, false, true)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
			r.addResponse(mgmtData.toByteArray());
			mgmtData.reset();
			r.setOpcode(RSM_REGISTER_EVENTS);
		}
		break;

	case RSM_FLASH_RECORD: {
		byte[] isoPayLoad = in_cmd.getManagementPayload();
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD payload " + DebugConfig.GetLogHexString(isoPayLoad));

		// Bulk is used only when the payload has more than five bytes, its third byte equals
		// RSM_FLASH_RECORD, its fifth byte is 5 and a vendor interface was found; otherwise the
		// record goes out as HID reports.
		if (( isoPayLoad.length > 5) && (RSM_FLASH_RECORD == isoPayLoad[2]) && (5 == isoPayLoad[4]) &&
		        (isBulkFirmwareUpdateAvailable())) {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
			        "processInterfaceCommand FLASH_RECORD command can use bulk channel");

			// Bulk writes are split into 64-byte chunks. Example: 150 bytes gives 150/64 = 2 plus
			// 1 for the 22 left over, so chunks 0-63, 64-127 and 128-149.
			if ( isoPayLoad.length  > 64) {
				int				numberOfPackets = 0;
				numberOfPackets = (( isoPayLoad .length / 64) + (( isoPayLoad .length % 64 != 0) ? 1 : 0));
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				        "processInterfaceCommand FLASH_RECORD bulk payload length is " +  isoPayLoad .length);
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				        "processInterfaceCommand FLASH_RECORD bulk num of packets required is " + numberOfPackets);
				int startPosition = 0;
				byte[] pktPayload = null;

				int mgmtOutputReportRetVal = SNAPI_STATUS_FAILED;
				for (int i = 0; i < numberOfPackets; i++) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD bulk packet # "
					        + (i + 1) + " started");
				
						// Bulk chunks carry no record flag, so first and middle chunks are handled
						// alike; only the last is cut to the remaining length.
						if ((i + 1) == numberOfPackets) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							        "processInterfaceCommand FLASH_RECORD bulk Sending Last Packet");
							pktPayload = Arrays.copyOfRange(isoPayLoad, startPosition,  isoPayLoad .length);
							mgmtOutputReportRetVal = mgmtOutputReportBulk(pktPayload, in_cmd.isWaitForResponse());
							startPosition =  isoPayLoad .length;
						}
						else {
							// First or Intermediate Packet
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
							        "processInterfaceCommand FLASH_RECORD bulk Sending First/Intermediate Packet");
							pktPayload = Arrays.copyOfRange(isoPayLoad, startPosition, startPosition + 64);
							mgmtOutputReportRetVal = mgmtOutputReportBulk(pktPayload, in_cmd.isWaitForResponse());
							startPosition = startPosition + 64;
						}
					

					if (startPosition >=  isoPayLoad .length) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						        "processInterfaceCommand FLASH_RECORD bulk startPosition is " + startPosition
						              + " breaking loop");
						break;
					}
				}

				// Success here means the final bulk write reported more than zero bytes;
				// mgmtOutputReportBulk does not wait for a status report.
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReportRetVal) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					r.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					r.setOpcode(in_cmd.getOpcode());
				}

			}
			else {
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReportBulk(in_cmd.getManagementPayload(), in_cmd.isWaitForResponse())) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					r.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					r.setOpcode(in_cmd.getOpcode());
				}
			}

		}
		else {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
			        "processInterfaceCommand FLASH_RECORD command can't use bulk channel");

			// Records whether the multi-packet path ran, so the single-report send below happens
			// only for payloads of 28 bytes or fewer.
			boolean sentPackets = false;
			if ( isoPayLoad .length > 28) {
				int		numberOfPackets = 0;
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				        "processInterfaceCommand FLASH_RECORD payload length is " +  isoPayLoad .length);
				numberOfPackets = (( isoPayLoad .length / 28) + (( isoPayLoad .length % 28 != 0) ? 1 : 0));

				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
				        "processInterfaceCommand FLASH_RECORD num of packets required is " + numberOfPackets);
				int startPosition = 0;
				byte[] pktPayload = null;

				int mgmtOutputReportRetVal = SNAPI_STATUS_FAILED;
				for (int i = 0; i < numberOfPackets; i++) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand FLASH_RECORD packet # "
					        + (i + 1) + " started");
					if (i == 0) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						        "processInterfaceCommand FLASH_RECORD Sending First Packet");
						pktPayload = Arrays.copyOfRange(isoPayLoad, startPosition, startPosition + 28);
						mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, true, true, false);
						startPosition = startPosition + 28;
					}
					else if ((i + 1) == numberOfPackets) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						        "processInterfaceCommand FLASH_RECORD Sending Last Packet");
						pktPayload = Arrays.copyOfRange(isoPayLoad, startPosition,  isoPayLoad .length);
						// Only the last HID packet follows the command's wait flag for reply data;
						// every packet still waits for its own status.
						mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, false, false, in_cmd.isWaitForResponse());
						startPosition =  isoPayLoad .length;
					}
					else {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						        "processInterfaceCommand FLASH_RECORD Sending Intermediate Packet");
						pktPayload = Arrays.copyOfRange(isoPayLoad, startPosition, startPosition + 28);
						mgmtOutputReportRetVal = mgmtOutputReport(pktPayload, false, true, false);
						startPosition = startPosition + 28;
					}

					if (startPosition >=  isoPayLoad.length) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG,
						        "processInterfaceCommand FLASH_RECORD startPosition is " + startPosition
						              + " breaking loop");
						break;
					}
				}

				if (SNAPI_STATUS_SUCCESS == mgmtOutputReportRetVal) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					r.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					r.setOpcode(in_cmd.getOpcode());
				}
				sentPackets = true;
			}

			if (!sentPackets) {
				// Single report whose reply wait follows the command's wait flag, unlike the other
				// management cases, which always wait.
				if (SNAPI_STATUS_SUCCESS == mgmtOutputReport(in_cmd.getManagementPayload(), true, false, in_cmd.isWaitForResponse())) {
					status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
					r.addResponse(mgmtData.toByteArray());
					mgmtData.reset();
					r.setOpcode(in_cmd.getOpcode());
				}
			}

		}
		break;
	}

	// From here on the opcodes carry no management payload; each maps to a two-byte control report
	// and succeeds only when the device's status equals SNAPI_STATUS_SUCCESS.
	case 2002:
		if (SNAPI_STATUS_SUCCESS == aimControlOutputReport(AIM_OFF)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	case 2003:
		if (SNAPI_STATUS_SUCCESS == aimControlOutputReport(AIM_ON)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	case 2011:
		if (SNAPI_STATUS_SUCCESS == triggerControlOutputReport(PULL_TRIGGER)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	case 2012:
		if (SNAPI_STATUS_SUCCESS == triggerControlOutputReport(RELEASE_TRIGGER)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	case 2013:
		if (SNAPI_STATUS_SUCCESS == scanControlOutputReport(SCAN_DISABLE)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	case 2014:
		if (SNAPI_STATUS_SUCCESS == scanControlOutputReport(SCAN_ENABLE)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	// Reported as not supported without sending anything to the device.
	case 2020:
		status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
		break;

	// Capture mode reports: 3000 selects IMAGE, 3500 DECODE_DATA and 4000 VIDEO.
	case 3000:
		if (SNAPI_STATUS_SUCCESS == captureModeOutputReport(IMAGE)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	case 3500:
		if (SNAPI_STATUS_SUCCESS == captureModeOutputReport(DECODE_DATA)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	case 4000:
		if (SNAPI_STATUS_SUCCESS == captureModeOutputReport(VIDEO)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;

	case 6000: {
		// The first parameter must be a decimal string; a non-numeric value throws
		// NumberFormatException out of this method, and values above 127 wrap when cast to byte.
		int action_code = Integer.parseInt((String) in_cmd.getParams().get(0).getAttributeValue());
		if (SNAPI_STATUS_SUCCESS == setAction((byte) action_code)) {
			status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
		}
		break;
	}

	default:
		break;
	}

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processInterfaceCommand retuning "+ status);
		return status;
	}

	/**
	 * processFasterFirmwareInterfaceCommand implementation as per USB interface
	 *
	 * @param in_symbolFlashCommand
	 *          in_symbolFlashCommand
	 * @param isLastDlBlock
	 *          isLastDlBlock
	 */
	@Override
	DCSSDKDefs.DCSSDK_RESULT processFasterFirmwareInterfaceCommand(byte[] in_symbolFlashCommand, boolean isLastDlBlock) {
		// Always returns FAILURE without touching the device; it only logs an error.
		DCSSDKDefs.DCSSDK_RESULT status = DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
		Log.e(TAG, "Try to perform faster firmware update with USB connection. This is not supported yet");
		return status;
	}

	/**
	 * isSsiPlusSupported
	 *
	 * @return false always
	 */
	@Override
	boolean isSsiPlusSupported() {
		return false;
	}

	/**
	 * vibrationFeedback
	 *
	 * @return int
	 */
	private int vibrationFeedback() {
		// Returns 0 without sending any report.
		return 0;
	}

	/**
	 * setAction
	 *
	 * @param actionID
	 *          in_actionID
	 * @return int
	 */
	private int setAction(byte actionID) {
		// Fixed nine-byte management payload with the action ID at index 7, sent as one
		// first-packet report that waits for reply data.
		byte[] setAction = { 0x00, 0x09, 0x05, 0x00, 0x17, 0x70, 0x58, actionID,0x00 };
		return mgmtOutputReport(setAction, true, false, true);
	}

	
	private int mgmtOutputReportBulk(byte[] mgmtPayload, boolean waitForResponse) {
		
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReportBulk started.");
		// The result rests only on bulkTransfer's byte count: success when more than zero bytes
		// were written, SNAPI_STATUS_WRITE_FAILED otherwise; no status report is awaited.
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		// Bulk writes take IN_STATUS like the HID writers, so none runs while another thread sits
		// between its write and the start of its wait.
		synchronized (IN_STATUS) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReportBulk write command in bulk channel");
			
			if (writeDataBulk(mgmtPayload) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReportBulk command write successful in Bulk channel.");
				iCommandStatus = SNAPI_STATUS_SUCCESS;
			}
			else
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReportBulk returning " + iCommandStatus);
		return iCommandStatus;
	}
	
	/**
	 * mgmtOutputReport
	 *
	 * @param mgmtPayload
	 *          mgmtPayload
	 * @param firstPacket
	 *          firstPacket
	 * @param isContinuation
	 *          isContinuation
	 * @param waitForResponse
	 *          waitForResponse
	 * @return int
	 */
	private int mgmtOutputReport(byte[] mgmtPayload,boolean firstPacket, boolean isContinuation, boolean waitForResponse) {
		// Builds one 32-byte output report: report ID, record flag, a zero byte, payload length,
		// then the payload. The payload must be 28 bytes or fewer or arraycopy throws; unused tail
		// bytes stay zero.
		int bufLength = 32;
		byte[] mgmtPacket;
		int index = 0;
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport started.");
		// Preset so that a status report that does not arrive within the timeout yields
		// SNAPI_STATUS_TIMEOUT.
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		mgmtPacket = new byte[bufLength];

		mgmtPacket[index++] = REPORT_OUT_MGMT;
		if (firstPacket && isContinuation)
			// Continuation Record Type
			// SSI Header header removed
			// packet started
			mgmtPacket[index++] = (byte) 0xC0;
		else if (firstPacket)
			// First Record Type
			// SSI Header present
			// Packet started
			mgmtPacket[index++] = 0x40;
		else if (isContinuation)
			// Intermediate Record Type
			// SSI Header removed
			// packet started
			mgmtPacket[index++] = (byte) 0x80;
		else
			// Last Packet
			mgmtPacket[index++] = 0x00;

		mgmtPacket[index++] = 0x00;
		// The cast keeps the low 8 bits, which is enough because the payload is at most 28 bytes.
		mgmtPacket[index++] = (byte) mgmtPayload.length;
		System.arraycopy(mgmtPayload, 0, mgmtPacket, index, mgmtPayload.length);

		// Write and wait happen under one lock: processStatus must take IN_STATUS to notify, so it
		// cannot notify before this thread is waiting, and the status is not lost.
		synchronized (IN_STATUS) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport write command in hid channel");
			if (writeData(mgmtPacket) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport Waiting completed");
					// Reply data is awaited only after a successful status and only when
					// requested; on a status timeout or failure the method returns that value at
					// once.
					if (iCommandStatus == SNAPI_STATUS_SUCCESS && waitForResponse) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport STATUS is  SNAPI_STATUS_SUCCESS. Wait for output data");
						synchronized (IN_MGMT_DATA) {
							try {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport wait until IN_MGMT_DATA notify");
								// processMgmtData notifies here once a reply piece without the
								// continuation flag arrives; the return value is still the status,
								// whether or not data came.
								IN_MGMT_DATA.wait(MGMT_DATA_WAITING_TIMEOUT);
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport Waiting completed. Data received");
							}
							catch (InterruptedException e) {
								// Restores the interrupt flag so callers can still see it; the
								// status value is returned as it stands.
								Thread.currentThread().interrupt();
								e.printStackTrace();
							}
						}
					}
				}
				catch (InterruptedException e1) {
					Thread.currentThread().interrupt();
					e1.printStackTrace();
				}
			}
			else
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "mgmtOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * aimControlOutputReport
	 *
	 * @param onOffOrAlwaysOn
	 *          onOffOrAlwaysOn
	 * @return int
	 */
	private int aimControlOutputReport(byte onOffOrAlwaysOn) {
		// Same exchange as every two-byte control report: preset TIMEOUT, write under IN_STATUS,
		// then wait up to STATUS_WAITING_TIMEOUT for processStatus to store the device's status.
		byte[] scan;

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		scan = new byte[2];

		scan[0] = REPORT_OUT_AIM;
		scan[1] = onOffOrAlwaysOn;

		synchronized (IN_STATUS) {
			if (writeData(scan) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport Waiting completed");
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
			else
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "aimControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * triggerControlOutputReport
	 *
	 * @param pullOrRelease
	 *          int pullOrRelease
	 * @return int
	 */
	private int triggerControlOutputReport(byte pullOrRelease) {
		byte[] trigger;

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport started.");
		// Two-byte trigger report; its outcome arrives through processStatus like the other
		// control reports.
		iCommandStatus = SNAPI_STATUS_TIMEOUT;
		trigger = new byte[2];

		trigger[0] = REPORT_OUT_TRIGGER;
		trigger[1] = pullOrRelease;

		synchronized (IN_STATUS) {
			if (writeData(trigger) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport Waiting completed");
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
			else
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "triggerControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * scanControlOutputReport
	 *
	 * @param enableOrDisable
	 *          enableOrDisable
	 * @return int
	 */
	private int scanControlOutputReport(byte enableOrDisable) {
		byte[] scan;

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport started.");
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		scan = new byte[2];

		scan[0] = REPORT_OUT_SCAN;
		scan[1] = enableOrDisable;

		synchronized (IN_STATUS) {
			if (writeData(scan) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport Waiting completed");
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
			else
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "scanControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * captureModeOutputReport
	 *
	 * @param captureMode
	 *          captureMode
	 * @return int
	 */
	private int captureModeOutputReport(byte captureMode) {
		byte[] scan;

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport started.");
		// The mode byte is DECODE_DATA, IMAGE or VIDEO as chosen by processInterfaceCommand.
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		scan = new byte[2];

		scan[0] = REPORT_OUT_CAPTURE;
		scan[1] = captureMode;

		synchronized (IN_STATUS) {
			if (writeData(scan) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport Waiting completed");
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
			else
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "captureModeOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * start reader thread
	 */
	@Override
	public void run() {

		// Reader loop for the HID IN endpoint: one request at a time, each with a fresh 32-byte
		// buffer, so every input report reaches processData whole on this thread.
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread Started");

		int bufferDataLength = 32;

		while (true) {
			ByteBuffer buffer = ByteBuffer.allocate(bufferDataLength);

			request = new UsbRequest();

			// Setting up or queueing a request fails once the connection is closed, and that is
			// the only way out of this loop.
			if (!request.initialize(mConnection, mEndpointHidIn)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread returning. Cannot initialize UsbRequest");
				break;
			}

			if (!request.queue(buffer, bufferDataLength)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread returning. Cannot queue UsbRequest");
				break;
			}

			// wait for response
			if (mConnection.requestWait() == request) {
				// requestWait returns whichever request on mConnection completed; with only this
				// one queued, any other result means no data and the buffer is dropped.
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Reader Thread Receive " + DebugConfig.GetLogHexString(buffer.array()));
				// All status, decode and management handling runs here on the reader thread, so
				// nothing reached from processData may wait for a status report.
				processData(buffer.array());
			}
			// Each request is closed to free its resources before a new one is made for the next
			// report.
			request.close();
		}
	}

	/**
	 * bulk data reader function
	 */
	private void bulkReader() {

		// Runs a second thread that keeps one image and one video request queued on
		// mConnectionBulk at once and reacts to whichever completes, switching each stream between
		// a 32-byte header read and data reads sized from that header.
		Thread bulkReader = new Thread(new Runnable() {

			/**
			 * start bulk reader thread
			 */
			@Override
			public void run() {
				ByteBuffer buffer = ByteBuffer.allocate(32);
				ByteBuffer bufferVideo = ByteBuffer.allocate(32);

				// The counters restart for each new reader thread, but the start flags keep their
				// values, so a fresh reader expects a header only if the last transfer was
				// completed.
				imagePacketCurrentLen = 0;
				videoPacketCurrentLen = 0;

				// Without a bulk connection or image endpoint the thread returns at once; the same
				// holds for video below, so both endpoints are needed.
				if(!initializeImageRequest(buffer)) {
					return ;
				}
				
				if(!initializeVideoRequest(bufferVideo)) {
					return ;
				}
				
				while (scannerConnected) {

					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: Waiting for bulk data");
					// Blocks until either queued request completes; a null result, as when the
					// connection is closed, ends the thread.
					UsbRequest returnedRequest = mConnectionBulk.requestWait();
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: Waiting completed");
					if (returnedRequest == null) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: Waiting completed returned null. Exiting");
						break;
					}
					if (returnedRequest.getEndpoint() == mEndpointBulkInImage) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: data received from image end point");
						// An empty completion just requeues the same buffer.
						if (buffer.position() > 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: image data available in buffer");
							if(imagePacketStart) {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: image header packet received");
								processImageHeader(buffer.array());
								// The next read takes the whole image if it fits in 1024 bytes,
								// else one 1024-byte chunk. Example: a 2500-byte image is read as
								// 1024, 1024 and then 452 bytes.
								buffer = ByteBuffer.allocate(Math.min(imagePacketTotalLen, INTERMEDIATE_IMAGE_PACKET_SIZE));
								if(!initializeImageRequest(buffer)) {
									return ;
								}
							} else {
								int currentLength = processImageData(buffer.array());
								// processImageData returns 0 once the image is complete and sent
								// on, so the next read is a 32-byte header again.
								if(currentLength == 0) {
									DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: complete image received. Prepare for header.");
									buffer = ByteBuffer.allocate(32);
								} else {
									// The remaining byte count sets the next read size. Example
									// with total 2500: after 2048 bytes, 452 remain and a 452-byte
									// buffer is queued.
									int remainingSize = imagePacketTotalLen - currentLength; 
									DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: " + remainingSize + " bytes are remaining in current image");
									if(remainingSize < INTERMEDIATE_IMAGE_PACKET_SIZE) {
										buffer = ByteBuffer.allocate(remainingSize);
									} else {
										buffer = ByteBuffer.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
									}
								}
								if(!initializeImageRequest(buffer)) {
									return ;
								}
							}
						} else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: No data available in image buffer");
							if(!initializeImageRequest(buffer)) {
								return ;
							}
						}

					}					
				else if (returnedRequest.getEndpoint() == mEndpointBulkInVideo) {
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: data received from video end point");
						if (bufferVideo.position() > 0) {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: video data available in buffer");
							if(videoPacketStart) {
								DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: video header packet received");
								// Unlike images, a video header is checked: processVideoHeader
								// returns 0 for a rejected header, and the stream stays in header
								// mode with another 32-byte read.
								int totalLength = processVideoHeader(bufferVideo.array());
								if(totalLength > 0) {
									DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: video header is correct. totalLength is " + totalLength);
									// A total of exactly 1024 bytes is read in one buffer,
									// matching the image path, where min also picks 1024.
									if(totalLength <= INTERMEDIATE_IMAGE_PACKET_SIZE) {
										DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: total size is below INTERMEDIATE_IMAGE_PACKET_SIZE");
										bufferVideo = ByteBuffer.allocate(totalLength);
									} else {
										DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: total size is greater than INTERMEDIATE_IMAGE_PACKET_SIZE");
										bufferVideo = ByteBuffer.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
									}
									
								} else {
									DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: video header is not correct. Read BULK_IMAGE_HEADER_SIZE again");
									bufferVideo = ByteBuffer.allocate(32); 
								}
								if(!initializeVideoRequest(bufferVideo)) {
									return ;
								}
							} else {
								int currentLength = processVideoData(bufferVideo.array());
								if(currentLength == 0) {
									DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: complete video frame received. Prepare for header.");
									bufferVideo = ByteBuffer.allocate(32);
								} else {
									// Same chunking as images, using videoPacketTotalLen.
									int remainingSize = videoPacketTotalLen - currentLength; 
									DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: " + remainingSize + " bytes are remaining in current video frame");
									if(remainingSize < INTERMEDIATE_IMAGE_PACKET_SIZE) {
										bufferVideo = ByteBuffer.allocate(remainingSize);
									} else {
										bufferVideo = ByteBuffer.allocate(INTERMEDIATE_IMAGE_PACKET_SIZE);
									}
								}
								if(!initializeVideoRequest(bufferVideo)) {
									return ;
								}
							}
						} else {
							DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: No data available in video buffer");
							if(!initializeVideoRequest(bufferVideo)) {
								return ;
							}
						}

					}					
				}
			}
		});

		bulkReader.start();
	}
	
	private boolean initializeVideoRequest(ByteBuffer bufferVideo) {
		// Replaces videoRequest with a new request reading into bufferVideo's full capacity; a
		// false return, which ends the bulk reader, means the bulk connection or video endpoint is
		// missing or the request could not be set up or queued.
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeVideoRequest: started. bufferImage capacity = " + bufferVideo.capacity());
		videoRequest = new UsbRequest();
		if ((mConnectionBulk != null) && (mEndpointBulkInVideo != null)) {
			if (!videoRequest.initialize(mConnectionBulk, mEndpointBulkInVideo)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: returning. Cannot initialize UsbRequest");
				return false;
			}
			if (!videoRequest.queue(bufferVideo, bufferVideo.capacity())) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "bulkReader: returning. Cannot queue UsbRequest");
				return false;
			}
		} else {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning. Connection or endpoint not available.");
			return false;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning.");
		return true;
		
	}

	private boolean initializeImageRequest(ByteBuffer bufferImage) {
		// Image counterpart of initializeVideoRequest; the buffer's capacity sets how many bytes
		// this read asks for.
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: started. bufferImage capacity = " + bufferImage.capacity());
		imageRequest = new UsbRequest();
		if ((mConnectionBulk != null) && (mEndpointBulkInImage != null)) {
			if (!imageRequest.initialize(mConnectionBulk, mEndpointBulkInImage)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning. Cannot initialize UsbRequest");
				return false;
			}
			if (!imageRequest.queue(bufferImage, bufferImage.capacity())) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning. Cannot queue UsbRequest");
				return false;
			}
		} else {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning. Connection or endpoint not available.");
			return false;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "initializeImageRequest: returning.");
		return true;
	}

	/**
	 * processVideoData: Process the bulk data which are sent
	 * separately in multiple packets for a video frame
	 * @param byteBuffer
	 * 			byte[] containing the data received across usb bulk channel
	 */
	private int processVideoData(byte[] byteBuffer) {
		
		try {
			// Appends the whole array and counts its full length, so the buffer must be sized to
			// the bytes expected, as bulkReader does.
			videoData.write(byteBuffer);
			videoPacketCurrentLen += byteBuffer.length;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processBulkData: multiPacket data current length = " + videoPacketCurrentLen);
			// On completion the frame goes out as one video event and the state returns to header
			// mode; the 0 returned then tells bulkReader to queue a header read.
			if(videoPacketCurrentLen >= videoPacketTotalLen) {
				videoEvent(videoData.toByteArray());
				videoData.reset();
				videoPacketStart = true;
				videoPacketCurrentLen = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return videoPacketCurrentLen;
	}
	
	/**
	 * processImageData: Process the bulk data which are sent
	 * separately in multiple packets for images
	 * @param byteBuffer
	 * 			byte[] containing the data received across usb bulk channel
	 */
	private int processImageData(byte[] byteBuffer) {
		
		try {
			imageData.write(byteBuffer);
			imagePacketCurrentLen += byteBuffer.length;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processBulkData: image data current length = " + imagePacketCurrentLen);
			// The finished transfer is routed by imageType from the header: 49, 51 and 52 become
			// image events, 181 an ISO 15434 document, and any other type is logged and dropped,
			// though the state is still reset.
			if(imagePacketCurrentLen >= imagePacketTotalLen) {
				byte[] imageBytes = imageData.toByteArray();
				switch (imageType) {
					case 49: /** JPG **/
					case 51: /** BMP **/
					case 52: /** TIF **/
						imageEvent(imageBytes);
						break;
					case 181: /** ISO15434 **/
						// The SDK's IDC configuration decides whether the raw document goes out as
						// one binary event or is parsed here into barcode and image events.
						boolean isSendIDCDataAsBinaryDataEventEnabled = sdkHandler.dcssdkGetIDCConfig().getSendIDCDataAsBinaryEventEnabledFlag();
						if(isSendIDCDataAsBinaryDataEventEnabled){
							binaryDataEvent(imageBytes);
						} else {
							processISO15434DocCap(imageBytes);
						}
						break;
					default:
						DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, " processBulkData:  Invalid image type received = " + imageType);
						break;
				}
				imageData.reset();
				this.imagePacketStart = true;
				this.imagePacketCurrentLen = 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imagePacketCurrentLen;
	}
	
	/**
	 * processImageHeader: Process the bulk header
	 * for any incoming data transfer through the image bulk end
	 * point
	 * @param byteBuffer
	 * 			byte[] containing the header data received across bulk channel
	 */
	private int processImageHeader(byte[] byteBuffer) {
		// The length is read only from a full 32-byte header, with the type taken from byte 8;
		// nothing else is checked, so any 32-byte read in header mode starts an image.
		imagePacketTotalLen = 0;
		if(byteBuffer.length == 32) {
			imagePacketTotalLen = SnapiImageDecodeData.getPacketDataTotalLength(byteBuffer);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processBulkHeader: Image data total length = " + imagePacketTotalLen);
			imageType = byteBuffer[8] & 0xff;
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processBulkHeader: Image type value = " + imageType);
			this.imagePacketStart = false;
		}
		return imagePacketTotalLen;
	}
	
	/**
	 * processVideoHeader: Process the bulk header
	 * for any incoming data transfer through the video bulk end
	 * point
	 * @param byteBuffer
	 * 			byte[] containing the header data received across bulk channel
	 */
	private int processVideoHeader(byte[] byteBuffer) {
		// Returns the frame length, or 0 when the header is rejected for a negative length or a
		// type other than 49; only an accepted header leaves header mode.
		videoPacketTotalLen = 0;
		if(byteBuffer.length == 32) {
			
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processVideoHeader: Received " + DebugConfig.GetLogHexString(byteBuffer));
			videoPacketTotalLen = SnapiImageDecodeData.getPacketDataTotalLength(byteBuffer);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processVideoHeader: Video data total length = " + videoPacketTotalLen);
			imageType = byteBuffer[8] & 0xff;
			if((videoPacketTotalLen < 0) || (imageType != 49)) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processVideoHeader: This is not a valid header packet");
				videoPacketTotalLen = 0;
				return videoPacketTotalLen;
			}
			
			this.videoPacketStart = false;

		}
		return videoPacketTotalLen;
	}

	private void processISO15434DocCap(byte [] rawData) {
		// Two phases: the outer envelope is checked first and any mismatch drops the whole message
		// after a log line; then each format 09 envelope becomes a barcode or image event.
		int XmitIDlength = 0;
		try {
			// Bytes 0 to 3 are a big-endian count of all bytes after them. Example: a 100-byte
			// message must carry 96 here.
			int packetLength = (rawData[0] << 24) | ((rawData[1] & 0xFF) << 16) | ((rawData[2] & 0xFF) << 8) | (rawData[3] & 0xFF);
			 if(packetLength + 4 != rawData.length)
				 throw new Exception("bytes received doesn't match packet length (" + (packetLength+4) + " vs " + rawData.length + ")");
			 if(rawData[4] != MSG_EASYCAP)
				 throw new Exception("invalid MSG type. Got " + rawData[4] + " expected 0");
			 // Look for the "[)>" + RS header
			 if(rawData[5] != '[' || rawData[6] != ')' || rawData[7] != '>' || rawData[8] != ISO_RS)
				 throw new Exception("invalid MSG header");
			 // The message must end with ISO_EOT, which is also what stops
			 // ISO15434formatEnvelope.getNext.
			 if(rawData[rawData.length-1] != ISO_EOT)
				 throw new Exception("invalid MSG trailer. Got " + rawData[rawData.length-1] + " expected " + ISO_EOT);
		} catch (Exception exc) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Bad ISO15434 envelope: " + exc.getMessage());
			return;
		}

		try {
			// Parsing starts at index 9, just past the four-byte length, the message type byte and
			// the four header bytes.
			ISO15434formatEnvelope anEnvelope = new ISO15434formatEnvelope(rawData, 9);
			while(anEnvelope.getNext()) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Envelop file type : " + anEnvelope.getFileType());
				if(anEnvelope.getFileType().toString().equals("BarCode")) {
					// For BarCode entries the first data byte is the barcode type and the rest is
					// the barcode; an entry with zero data length makes the array size negative,
					// which throws and ends parsing.
					byte[] decRaw = new byte[anEnvelope.getDataLength()-1];
					System.arraycopy(rawData, anEnvelope.getDataIndex()+1, decRaw, 0, anEnvelope.getDataLength()-1);
					barcodeEvent(decRaw, rawData[anEnvelope.getDataIndex()]);
				} else {
					// Other entries are capture images: an optional three-byte prefix (']Z3' or
					// 'P0X') is skipped, then byte 1 must be 0, bytes 2 to 5 give a big-endian
					// bitmap length, and the image follows at byte 6.
					XmitIDlength = 0;
					int i = anEnvelope.getDataIndex();
					if(rawData[i] == ']' && rawData[i+1] == 'Z' && rawData[i+2] == '3')
						XmitIDlength=3;
					else if(rawData[i] == 'P' && rawData[i+1] == '0' && rawData[i+2] == 'X')
						XmitIDlength=3;
					i += XmitIDlength;
					int bitmapLength = (rawData[i + 2] << 24) | ((rawData[i + 3] & 0xFF) << 16) | ((rawData[i + 4] & 0xFF) << 8) | (rawData[i + 5] & 0xFF);
					if(rawData[i + 1] != 0)
						throw new Exception("expected sigcap type of 0. Got " + rawData[i + 1]);
					// The 6 counts the bytes before the bitmap; a mismatch with the envelope's
					// length throws, which also stops any later envelopes in this message.
					if(bitmapLength + 6 != (anEnvelope.getDataLength() - XmitIDlength))
						throw new Exception("length mismatch between bitmap and ISO msg:" + (bitmapLength + 6) + " vs " + anEnvelope.getDataLength());
					SendCaptureImage(rawData, i);
				}
			}
		} catch (Exception exc) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "Bad ISO15434 message: " + exc.getMessage());
		}
	}
	
	/**
	 * Searches source from its own start and adds start, so callers pass a copy beginning at start
	 * and get an index into the original array. Example: a copy taken from offset 20 with the
	 * match at 3 gives 23; no match gives -1.
	 */
	public static int indexOf(byte[] source, byte match, int start) {
		for(int i = 0; i < source.length; i++)
			if(source[i] == match)
				return i + start;
		return -1;
	}
	
	private void SendCaptureImage(byte [] rawData, int start) {
		// Reads the same big-endian length as the caller and sends the bytes from start + 6 only
		// when all of them lie inside rawData; otherwise nothing is sent.
		int length = (rawData[start + 2] << 24) | ((rawData[start + 3] & 0xFF) << 16) | ((rawData[start + 4] & 0xFF) << 8) | (rawData[start + 5] & 0xFF);
		if(length + start + 6 <= rawData.length) {
			byte[] imgData = Arrays.copyOfRange(rawData, start + 6, start + 6 + length);
			imageEvent(imgData);
		}
	}
	
	private class ISO15434formatEnvelope {
		/**
		 * Cursor over the envelopes of one ISO 15434 message: each getNext call moves index past
		 * skipped envelopes to the next format 09 one and fills fileType, dataLength and dataIndex
		 * for it.
		 */
		private byte [] data;
		private int index;
		private String fileType;
		private int dataLength;
		private int dataIndex;

		public ISO15434formatEnvelope(byte [] rawData, int i) {
			data = rawData;
			index = i;
		}

		public String getFileType() {
			return fileType;
		}

		public int getDataLength() {
			return dataLength;
		}

		public int getDataIndex() {
			return dataIndex;
		}

		public Boolean getNext() {
			// Returns false at ISO_EOT or on any parse error, and true after filling the fields
			// for one 09 envelope.
			Boolean result = false, gotAn09 = false;
			for( ; ; ) {
				if(data[index] == ISO_EOT)
					return result;
				try {
					byte[] bs = Arrays.copyOfRange(data, index, index+2);
					// The format indicator is two ASCII digits; anything non-numeric throws and
					// ends the walk.
					int indicator = Integer.parseInt(new String(bs, "UTF-8"));
					switch(indicator) {
						case 01:
						case 03:
						case 04:
						case 05:
						case 06:
						case 07:
						// 8 is written without a leading zero because 08 is not a valid octal
						// literal in Java; 01 to 07 are octal but equal their decimal values.
						case 8:
							// Unsupported formats are skipped by moving to the byte after the next
							// ISO_RS.
							index = indexOf(Arrays.copyOfRange(data, index, data.length), ISO_RS, index);
							if(index < 0)
								throw new Exception("no Rs found while skipping unsupported envelope " + indicator);
							index++;
							break;
						case 9: gotAn09 = true; break; // we will deal with this next
						default:
							throw new Exception("unexpected envelope: " + indicator);
					}
					if(gotAn09)
						break;
				} catch(Exception exc) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "error parsing envelope: " + exc.getMessage());
					return result;
				}
			}
			// Inside a 09 envelope the fields are GS-separated: file type, two skipped fields, a
			// decimal data length, then the data itself, followed by ISO_RS.
			int curIndex = index + 2;
			try {
				if(data[curIndex] != ISO_GS)
					throw new Exception("expecting Gs after indicator, got " + data[curIndex]);
				curIndex += 1; // skip over the ISO_GS
				// The searches leave out the last byte of data, the trailing ISO_EOT.
				int searchIndex = indexOf(Arrays.copyOfRange(data, curIndex, data.length - 1), ISO_GS, curIndex);
				byte[] bs = Arrays.copyOfRange(data, curIndex, searchIndex);
				fileType = new String(bs, "UTF-8");
				// skip over the next two elements (doc type and user group type) to end up with the
				//  document length
				curIndex = searchIndex + 1;
				searchIndex = indexOf(Arrays.copyOfRange(data, curIndex, data.length - 1), ISO_GS, curIndex);
				curIndex = searchIndex + 1;
				searchIndex = indexOf(Arrays.copyOfRange(data, curIndex, data.length - 1), ISO_GS, curIndex);
				bs = Arrays.copyOfRange(data, curIndex, searchIndex);
				String cnt = new String(bs, "UTF-8");
				// A non-numeric length throws and ends the walk; the RS check below rejects
				// lengths that do not land on a separator.
				dataLength = Integer.parseInt(cnt);
				dataIndex = searchIndex + 1;
				if (data[dataIndex + dataLength] != ISO_RS)
					throw new Exception("missing Rs after data, got " + data[dataIndex + dataLength]);
				// Leaves index on the first byte after the RS, ready for the next envelope or
				// ISO_EOT.
				index = dataIndex + dataLength + 1;
			} catch(Exception exc) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "error parsing 09 envelope: " + exc.getMessage());
				return result;
			}
			return true;
		}
	}

	private int sendLEDControlOutputReport(byte ledCode) {
		byte[] beep;

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport started.");
		// Two-byte LED report with the usual preset, write and status wait under IN_STATUS.
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		beep = new byte[2];

		beep[0] = REPORT_OUT_LED;
		beep[1] = ledCode;

		synchronized (IN_STATUS) {
			if (writeData(beep) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport Waiting completed");
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
			else
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendLEDControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * sendBeeperControlOutputReport
	 *
	 * @param beepCode
	 *          beepCode
	 * @return int
	 */
	private int sendBeeperControlOutputReport(byte beepCode) {
		byte[] beep;

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport started.");
		// Same status exchange as the LED report, with REPORT_OUT_BEEP as the ID.
		iCommandStatus = SNAPI_STATUS_TIMEOUT;

		beep = new byte[2];

		beep[0] = REPORT_OUT_BEEP;
		beep[1] = beepCode;

		synchronized (IN_STATUS) {
			if (writeData(beep) > 0) {
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport command write successful. Wait for Status.");
				try {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport wait until IN_STATUS notify");
					IN_STATUS.wait(STATUS_WAITING_TIMEOUT);
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport Waiting completed");
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
			}
			else
				iCommandStatus = SNAPI_STATUS_WRITE_FAILED;
		}
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "sendBeeperControlOutputReport returning " + iCommandStatus);
		return iCommandStatus;
	}

	/**
	 * sendStatusOutputReport
	 *
	 * @param reportID
	 *          in_reportID
	 * @param commandStatus
	 *          in_commandStatus
	 * @return int
	 */
	private int sendStatusOutputReport(byte reportID, byte commandStatus) {

		// Ack for a received report; it is called from the reader thread, so it only writes and
		// never waits on IN_STATUS, since that same thread is the one that would deliver the
		// status.
		byte[] ack = new byte[4];

		ack[0] = REPORT_OUT_STATUS;
		ack[1] = reportID;
		ack[2] = commandStatus;
		ack[3] = 0x00;

		return writeData(ack);
	}

	/**
	 * writeData
	 *
	 * @param snapiCommand
	 *          in_snapiCommand data to write
	 * @return int
	 */
	private int writeData(byte[] snapiCommand) {

		if (null != mConnection) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeData " + DebugConfig.GetLogHexString(snapiCommand));
			// Output reports go out as control transfers rather than through an OUT endpoint,
			// which is why enumeration keeps no HID OUT endpoint; the result is the transferred
			// byte count or a negative value.
			return mConnection.controlTransfer(0x21, 9, 0x0201, 0, snapiCommand, snapiCommand.length, 0);
		}

		return -1;

	}

	// Only for bulk data channel
	private int writeDataBulk(byte[] snapiCommand) {
		if (null != mConnectionBulk) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "writeDataBulk " + DebugConfig.GetLogHexString(snapiCommand));
			// Needs mEndpointBulkOut from enumeration; like writeData it returns the byte count or
			// a negative value, and -1 when no bulk connection exists.
			return mConnectionBulk.bulkTransfer(mEndpointBulkOut, snapiCommand, snapiCommand.length, 0);
		}
		return -1;

	}

	/**
	 * processData
	 *
	 * @param byteBuffer
	 *          data received
	 */
	private void processData(byte[] byteBuffer) {
		// Reports are dropped entirely while isAtleastOneActive() is false.
		if (isAtleastOneActive()) {

			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData started report ID = " + byteBuffer[0]);

			switch (SnapiData.getReportID(byteBuffer)) {
			case REPORT_IN_STATUS:
				// Status reports are not acknowledged; they only wake the waiting command.
				processStatus(byteBuffer);
				break;
			case REPORT_IN_DECODE_DATA:
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData send STATUS_SUCCESS for  REPORT_IN_DECODE_DATA");
				// Each data report is acknowledged before it is processed.
				sendStatusOutputReport(REPORT_IN_DECODE_DATA, STATUS_SUCCESS);
				processDecodeData(SnapiData.getPayload(byteBuffer));
				break;
			case REPORT_IN_NOTIFICATION:
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData send STATUS_SUCCESS for  REPORT_IN_NOTIFICATION");
				sendStatusOutputReport(REPORT_IN_NOTIFICATION, STATUS_SUCCESS);
				processNotification(byteBuffer);
				break;

			case REPORT_IN_LARGE_DECODE_DATA:
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData send STATUS_SUCCESS for  REPORT_IN_LARGE_DECODE_DATA");
				sendStatusOutputReport(REPORT_IN_LARGE_DECODE_DATA, STATUS_SUCCESS);
				processLargeDecodeData(SnapiData.getPayload(byteBuffer));
				break;
			case REPORT_IN_MGMT:
				DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processData send STATUS_SUCCESS for  REPORT_IN_MGMT");
				sendStatusOutputReport(REPORT_IN_MGMT, STATUS_SUCCESS);
				processMgmtData(SnapiData.getPayload(byteBuffer));
				break;
			}
		}
	}

	/**
	 * saveImage
	 *
	 * @param imageBytes,type
	 *          saveImage
	 */
	private void saveImage(byte[] imageBytes, int type) {
		File photo;

		// Saves to the root of external storage under a time-stamped name; an existing file of
		// that name is deleted first.
		photo = new File(Environment.getExternalStorageDirectory(), getFileName(type));
		if (photo.exists()) {
			photo.delete();
		}

		// try-with-resources closes the stream even when the write fails; failures are only
		// logged.
		try (FileOutputStream fos = new FileOutputStream(photo.getPath())) {
			fos.write(imageBytes);
		}
		catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "saveImage Exception " + e);
		}
	}

	/**
	 * getFileName
	 *
	 * @return String
	 * @param type
	 *          type
	 */
	private String getFileName(int type) {

		// Type codes 0x31, 0x33 and 0x34 equal the image types 49, 51 and 52; any other type gives
		// a name with no extension. Names carry only seconds, so two saves within one second share
		// a name.
		String fileName = "ASSDK_IMG_";

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date currDate = new Date();
		fileName += formatter.format(currDate);
		switch (type) {
		case 0x31:
			fileName += "_.jpg";
			break;
		case 0x33:
			fileName += "_.bmp";
			break;
		case 0x34:
			fileName += "_.tif";
			break;

		}

		return fileName;
	}

	/**
	 * processNotification
	 *
	 * @param byteBuffer
	 *          not in use
	 */
	private void processNotification(byte[] byteBuffer) {
	}

	/**
	 * processMgmtData
	 *
	 * @param byteBuffer
	 *          in_byteBuffer
	 */
	private void processMgmtData(byte[] byteBuffer) {
		// Runs on the reader thread and appends each reply piece to mgmtData; the caller waiting
		// in mgmtOutputReport reads and resets the buffer afterwards.
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData started for " + DebugConfig.GetLogHexString(byteBuffer));
		try {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData writing " +
			        DebugConfig.GetLogHexString(SnapiMgmtData.getMgmtData(byteBuffer)));
			// Copies byteBuffer[1] bytes starting at index 2 of the payload.
			mgmtData.write(SnapiMgmtData.getMgmtData(byteBuffer));
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData mgmt data enqueue into buffer. Buffer = "
			        + DebugConfig.GetLogHexString(mgmtData.toByteArray()));
		}
		catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}

		// A first payload byte of 0x10 marks more pieces to come; any other value ends the reply.
		if (!SnapiMgmtData.isContinuation(byteBuffer)) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData continuation over buffer = "
			        + DebugConfig.GetLogHexString(mgmtData.toByteArray()));
			// Replies whose opcode is 0x30 are passed to rsmEvent and cleared here, and no waiting
			// command is woken.
			if (0x30 == RSMResponse.getOpcode(mgmtData.toByteArray())) {
				rsmEvent(mgmtData.toByteArray());
				mgmtData.reset();
			}
			else {
				synchronized (IN_MGMT_DATA) {
					DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processMgmtData notify IN_MGMT_DATA");
					IN_MGMT_DATA.notify();
				}
			}
		}
	}

	/**
	 * processLargeDecodeData
	 *
	 * @param payLoad
	 *          in_payLoad
	 */
	private void processLargeDecodeData(byte[] payLoad) {
		// Large decode reports carry 16-bit little-endian packet count, packet number and code
		// type, so a barcode can span more packets than a one-byte count allows.
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData started");

		try {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData decode data enqueue into buffer");
			decodeData.write(SnapiLargeDecodeData.getDecodeData(payLoad));
		}
		catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}

		int numOfPackets = SnapiLargeDecodeData.getNumOfPackets(payLoad);
		// Packet numbers start at 0, so adding 1 lets the last one equal the count. Example: with
		// 3 packets, numbers 0, 1 and 2 arrive and the barcode goes out on 2.
		int packetNumber = SnapiLargeDecodeData.getPacketNumber(payLoad) + 1;

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData packets " + packetNumber + " received out of "
		        + numOfPackets);
		if (packetNumber == numOfPackets) {
			byte[] barcodeData = null;
			int barcodeType = 0;
			barcodeData = decodeData.toByteArray();
			barcodeType = SnapiLargeDecodeData.getCodeType(payLoad);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processLargeDecodeData Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = "
			        + barcodeType);
			// The buffer is reset even when no event is sent because this scanner is inactive.
			if (isActive())
				barcodeEvent(barcodeData, barcodeType);
			decodeData.reset();
		}
	}

	/**
	 * processStatus
	 *
	 * @param byteBuffer
	 *          in_byteBuffer
	 */
	private void processStatus(byte[] byteBuffer) {
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processStatus started");

		@SuppressWarnings("unused")
		byte reportID = byteBuffer[1];
		// Byte 2 is the device's status; it is stored before notifying so the woken writer reads
		// it, and only a value equal to SNAPI_STATUS_SUCCESS counts as success.
		byte commandStatus = byteBuffer[2];
		iCommandStatus = commandStatus;
		synchronized (IN_STATUS) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processStatus notify IN_STATUS");
			// notify wakes a single thread waiting on IN_STATUS.
			IN_STATUS.notify();
		}

	}

	/**
	 * processDecodeData
	 *
	 * @param payLoad
	 *          in_payLoad
	 */
	private void processDecodeData(byte[] payLoad) {

		// Small decode reports use one signed byte for count and number; otherwise the flow
		// matches processLargeDecodeData: collect pieces, then send the barcode on the last one.
		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData started");

		try {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData decode data enqueue into buffer");
			// Copies the length given by payload byte 2, starting at index 5.
			decodeData.write(SnapiDecodeData.getDecodeData(payLoad));
		}
		catch (IOException e) {
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData Exception occurred. " + e.getMessage());
			e.printStackTrace();
		}

		byte numOfPackets = SnapiDecodeData.getNumOfPackets(payLoad);
		byte packetNumber = (byte) (SnapiDecodeData.getPacketNumber(payLoad) + 1);

		DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData packets " + packetNumber + " received out of "
		        + numOfPackets);
		if (packetNumber == numOfPackets) {
			byte[] barcodeData = null;
			int barcodeType = 0;
			barcodeData = decodeData.toByteArray();
			barcodeType = SnapiDecodeData.getCodeType(payLoad);
			DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "processDecodeData Barcode Data = " + DebugConfig.GetLogHexString(barcodeData) + " Type = "
			        + barcodeType);
			if (isActive())
				barcodeEvent(barcodeData, barcodeType);
			decodeData.reset();
		}
	}

	/**
	 * setmUSBManager
	 *
	 * @param in_mUSBManager
	 *          in_mUSBManager
	 */
	protected void setmUSBManager(UsbManager in_mUSBManager) {
		mUSBManager = in_mUSBManager;
	}

	/**
	 * setmHWDevice
	 *
	 * @param in_mHWDevice
	 *          in_mHWDevice
	 */
	protected void setmHWDevice(UsbDevice in_mHWDevice) {
		mHWDevice = in_mHWDevice;
	}

	/**
	 * disconnect
	 */
	public void disconnect() {
		// Cleared first so the bulk loop stops instead of waiting again once its request returns.
		scannerConnected = false;
		// Closing the connections ends the readers' waits, and so the reader threads.
		if (mConnection != null) {
			mConnection.releaseInterface(mIntfHid);
			mConnection.close();
		}
		if (mConnectionBulk != null) {
			mConnectionBulk.releaseInterface(mIntfBulk);
			mConnectionBulk.close();
		}
	}

	/**
	 * update PairedScannerName
	 */
	public void updateScannerName() {
		String model = null;
		String serial = null;

		model = this.getScannerModel();
		serial = this.getSerialNumber();

		// The name is the first six characters of the model, a colon and the serial. Example:
		// model ABCDEFGH and serial 123 give ABCDEF:123. A model of six characters or fewer leaves
		// the name unchanged.
		if (( model != null) && ( serial != null) && ( model.length() > 6)) {
			String strScannerName = model.substring(0, 6);
			strScannerName += ":";
			strScannerName += serial;
			super.setScannerName(strScannerName);
		}
	}

	public boolean initialize(SDKHandler inSdkHandler) {
		// Active for the span of setup and cleared at the end, whether or not setup succeeded.
		setActive(true);
		boolean ret = enumerateEndPointsAndStartReading();

		if(ret) {
			scannerConnected = true;
			// bulkReader starts only after enumeration has set mConnectionBulk and the endpoints;
			// the steps after it rely on the HID reader that enumeration already started.
			bulkReader();
			getPacketSize();
			updateAssetInfo();
			updateScannerName();
			setTunnelAddress("1");
			setSdkHandler(inSdkHandler);
			enumerateAuxScanners(this);
			this.setupScannerForEvents();
			setReady(true);
		}
		setActive(false);

		return ret;
	}

	/**
	 * SnapiImageDecodeData. This class helps processImageHeader
	 * for bulk transfers to make out the packet length
	 */
	private static class SnapiImageDecodeData {
		static int getPacketDataTotalLength(byte[] byteBuffer) {
			int index = 0;
			int len = 0;
			// Little-endian, byte 0 least significant. Example: bytes C4 09 00 00 give 0x000009C4
			// = 2500; a top byte of 0x80 or more gives a negative length.
			len = ((byteBuffer[index+3] & 0xff ) << 24) | ((byteBuffer[index+2] & 0xff ) << 16) | ((byteBuffer[index+1] & 0xff ) << 8) | ( byteBuffer[index] & 0xff  );
			return len;
		}
	}

	/**
	 * SnapiData
	 */
	private static class SnapiData {

		static byte getReportID(byte[] byteBuffer) {
			// HID input reports carry the report ID in byte 0; getPayload returns everything after
			// it.
			return byteBuffer[0];
		}

		/**
		 * getPayload
		 *
		 * @param byteBuffer
		 *          in_byteBuffer
		 * @return byte[]
		 */
		static byte[] getPayload(byte[] byteBuffer) {
			return Arrays.copyOfRange(byteBuffer, 1, byteBuffer.length);
		}
	}

	/**
	 * SnapiMgmtData
	 */
	private static class SnapiMgmtData {
		static boolean isContinuation(byte[] byteBuffer) {
			// Applied to the payload, that is the report without its ID byte.
			return 0x10 == byteBuffer[0];
		}

		/**
		 * getDataLength
		 *
		 * @param byteBuffer
		 *          in_byteBuffer
		 * @return byte
		 */
		static byte getDataLength(byte[] byteBuffer) {
			return byteBuffer[1];
		}

		/**
		 * getMgmtData
		 *
		 * @param byteBuffer
		 *          in_byteBuffer
		 * @return byte[]
		 */
		static byte[] getMgmtData(byte[] byteBuffer) {
			// The length byte sits at index 1 and the data begins at index 2.
			return Arrays.copyOfRange(byteBuffer, 2, (byteBuffer[1]) + 2);
		}
	}

	/**
	 * SnapiDecodeData
	 */
	private static class SnapiDecodeData {

		static byte getNumOfPackets(byte[] byteBuffer) {
			// Payload layout for small decode reports: byte 0 packet count, byte 1 zero-based
			// packet number, byte 2 data length, byte 3 code type, data from byte 5.
			return byteBuffer[0];
		}

		static byte getPacketNumber(byte[] byteBuffer) {
			return byteBuffer[1];
		}

		static byte getLength(byte[] byteBuffer) {
			return byteBuffer[2];
		}

		static short getCodeType(byte[] byteBuffer) {
			// Masked so code types above 127 stay positive.
			return (short) (byteBuffer[3] & 0xff);
		}

		/**
		 * getDecodeData
		 *
		 * @param byteBuffer
		 *          byteBuffer
		 * @return byte[]
		 */
		static byte[] getDecodeData(byte[] byteBuffer) {
			return Arrays.copyOfRange(byteBuffer, 5, SnapiDecodeData.getLength(byteBuffer) + 5);
		}
	}

	/**
	 * SnapiLargeDecodeData
	 */
	private static class SnapiLargeDecodeData {
		static int getNumOfPackets(byte[] byteBuffer) {
			// Large decode layout: bytes 0-1 packet count, 2-3 packet number and 5-6 code type,
			// each little-endian; byte 4 is the data length and data starts at byte 7. Example:
			// bytes 02 01 give 0x0102 = 258.
			int value = 0;

			value = (byteBuffer[1] & 0xFF) << 8;

			value = value | (byteBuffer[0] & 0xFF);

			return value;
		}

		static int getPacketNumber(byte[] byteBuffer) {
			int value = 0;

			value = (byteBuffer[3] & 0xFF) << 8;

			value = value | (byteBuffer[2] & 0xFF);

			return value;
		}

		static byte getLength(byte[] byteBuffer) {
			return byteBuffer[4];
		}

		static int getCodeType(byte[] byteBuffer) {
			int value = 0;

			value = (byteBuffer[6] & 0xFF) << 8;

			value = value | (byteBuffer[5] & 0xFF);

			return value;
		}

		static byte[] getDecodeData(byte[] byteBuffer) {
			return Arrays.copyOfRange(byteBuffer, 7, SnapiLargeDecodeData.getLength(byteBuffer) + 7);
		}
	}
}
