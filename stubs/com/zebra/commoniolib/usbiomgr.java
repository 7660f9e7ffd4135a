// Stand-in for the scanner maker's USB I/O library (not to be had here): see the class comment and README.
package com.zebra.commoniolib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import androidx.core.content.ContextCompat;

import com.zebra.scannercontrol.USBCDCScanner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the scanner maker's USB I/O library, which cannot be had here: a small working
 * replacement with only the members USBCDCScanner calls. It does the real I/O through
 * android.hardware.usb for the scanner's CDC device: it asks for permission when the app has none,
 * claims the CDC data interface, writes with bulk OUT transfers and hands each chunk read from the
 * bulk IN endpoint to USBCDCScanner.postData.
 */
public class usbiomgr {

    public interface UsbPermissionStatusListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    private static final String ACTION_PERMISSION = "com.zebra.commoniolib.USB_PERMISSION";
    private static final int READ_SIZE = 16384;

    private final Context context;
    private final USBCDCScanner scanner;
    private final String packageName;
    private UsbPermissionStatusListener permissionListener;
    private UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;
    private volatile boolean connected;

    private usbiomgr(Context context, USBCDCScanner scanner, String packageName) {
        this.context = context;
        this.scanner = scanner;
        this.packageName = packageName;
    }

    /**
     * A manager for this scanner's device.
     */
    public static usbiomgr getInstance(Context context, USBCDCScanner scanner, String packageName) {
        return new usbiomgr(context, scanner, packageName);
    }

    public void setUsbPermissionStatusListener(UsbPermissionStatusListener listener) {
        permissionListener = listener;
    }

    /**
     * Opens the device and starts reading. Without permission it asks for it, returns false and
     * tells the listener the answer.
     */
    public boolean UsbConnect(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = manager.getDeviceList().get(scanner.getInternalName());
        if (device == null) {
            return false;
        }
        if (!manager.hasPermission(device)) {
            requestPermission(manager, device);
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = device.getInterface(i);
            }
        }
        if (dataInterface == null) {
            return false;
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointIn = endpoint;
                } else {
                    endpointOut = endpoint;
                }
            }
        }
        connection = manager.openDevice(device);
        if (endpointIn == null || endpointOut == null || connection == null || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        connected = true;
        new Thread(this::read, "usbiomgr-reader").start();
        return true;
    }

    public void UsbDisconnect() {
        connected = false;
        if (connection != null) {
            connection.releaseInterface(dataInterface);
            connection.close();
            connection = null;
        }
    }

    public void send(byte[] data) {
        UsbDeviceConnection current = connection;
        if (current != null) {
            current.bulkTransfer(endpointOut, data, data.length, 1000);
        }
    }

    private void read() {
        UsbDeviceConnection current = connection;
        UsbRequest request = new UsbRequest();
        // Room for a whole transfer, as the scanner's frames can be longer than one USB packet.
        ByteBuffer buffer = ByteBuffer.allocate(READ_SIZE);
        if (!request.initialize(current, endpointIn)) {
            return;
        }
        while (connected) {
            buffer.clear();
            if (!request.queue(buffer, buffer.capacity()) || current.requestWait() != request) {
                break;
            }
            if (connected && buffer.position() > 0) {
                scanner.postData(Arrays.copyOf(buffer.array(), buffer.position()));
            }
        }
        request.close();
    }

    private void requestPermission(UsbManager manager, UsbDevice device) {
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                receiverContext.unregisterReceiver(this);
                if (permissionListener == null) {
                    return;
                }
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    permissionListener.onPermissionGranted();
                } else {
                    permissionListener.onPermissionDenied();
                }
            }
        }, new IntentFilter(ACTION_PERMISSION), ContextCompat.RECEIVER_NOT_EXPORTED);
        Intent intent = new Intent(ACTION_PERMISSION).setPackage(packageName);
        // Mutable, so that the system can add whether permission was granted.
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE));
    }
}
