/*
 * Base for a service that finds USB devices, gets permission to use them and reports them to a
 * subclass. One BroadcastReceiver handles three actions. An attached device starts a permission
 * request, a granted reply calls onPermissionGranted and a detached device calls onDeviceDetached.
 * Subclasses register the receiver with the listenFor methods before events can arrive, use the
 * helpers to list devices, open connections, pick endpoints and read the product name, and call
 * stopListening to unregister it.
 */
package usb.midi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class UsbMidiService extends Service {
    private final BroadcastReceiver usbEventReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "device" is the UsbDevice extra that UsbManager puts in these broadcasts; intents
            // without one are ignored.
            UsbDevice usbDevice = intent.getParcelableExtra("device");
            if (usbDevice == null) {
                return;
            }
            if ("jp.co.solritec.USB.USB_PERMISSION".equals(action)) {
                // A refused request is ignored.
                if (intent.getBooleanExtra("permission", false)) {
                    UsbMidiService.this.onPermissionGranted(usbDevice);
                }
            } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                UsbMidiService.this.requestUsbPermission(usbDevice);
            } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                UsbMidiService.this.onDeviceDetached(usbDevice);
            }
        }
    };

    /**
     * Exact comparison; a subclass can override it to change how endpoints are matched.
     */
    protected boolean matches(int value, int expected) {
        return value == expected;
    }

    /**
     * Returns an empty list when no endpoint of the interface has the given direction and type.
     */
    protected List<UsbEndpoint> findEndpoints(UsbInterface usbInterface, int direction, int type) {
        ArrayList<UsbEndpoint> endpoints = new ArrayList<UsbEndpoint>();
        int endpointCount = usbInterface.getEndpointCount();
        int i = 0;
        while (i < endpointCount) {
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);
            if (this.matches(usbEndpoint.getDirection(), direction) && this.matches(usbEndpoint.getType(), type)) {
                endpoints.add(usbEndpoint);
            }
            ++i;
        }
        return endpoints;
    }

    protected List<UsbDevice> listDevices() {
        List<UsbDevice> list;
        UsbManager usbManager = (UsbManager)this.getSystemService("usb");
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Returns null rather than an empty list when the manager gives no map.
        if (deviceList == null) {
            return null;
        }
        list = new ArrayList<UsbDevice>();
        Iterator<String> iterator = deviceList.keySet().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice;
            String key = iterator.next();
            if ((usbDevice = deviceList.get(key)) == null) continue;
            list.add(usbDevice);
        }
        return list;
    }

    // Reads the product string descriptor whose index is stored in the device descriptor.
    protected String readProductName(UsbDeviceConnection usbDeviceConnection) {
        String productName;
        byte[] rawDescriptors = usbDeviceConnection.getRawDescriptors();
        try {
            // Offset 15 of the device descriptor holds the index of the product string.
            byte productIndex = rawDescriptors[15];
            byte[] buffer = new byte[255];
            // A standard GET_DESCRIPTOR request: 128 means device to host, 6 is GET_DESCRIPTOR,
            // and the value carries string descriptor type 3 in the high byte and the index in the
            // low byte. It waits up to 2000 ms.
            int length = usbDeviceConnection.controlTransfer(128, 6, 768 | productIndex, 0, buffer, 255, 2000);
            // The first two bytes are the descriptor length and type, so a 10-byte reply yields 8
            // bytes, or 4 UTF-16LE characters. A failed transfer returns a negative value and
            // gives null.
            if (length > 2) {
                productName = new String(buffer, 2, length - 2, "UTF-16LE");
            } else {
                productName = null;
            }
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            productName = null;
        }
        return productName;
    }

    protected boolean hasUsbPermission(UsbDevice usbDevice) {
        return ((UsbManager)this.getSystemService("usb")).hasPermission(usbDevice);
    }

    protected UsbDeviceConnection openConnection(UsbDevice usbDevice) {
        return ((UsbManager)this.getSystemService("usb")).openDevice(usbDevice);
    }

    protected abstract void onDeviceDetached(UsbDevice device);

    protected abstract void onPermissionGranted(UsbDevice device);

    protected void listenForAttach() {
        IntentFilter intentFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        this.registerReceiver(this.usbEventReceiver, intentFilter);
    }

    protected void listenForDetach() {
        IntentFilter intentFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
        this.registerReceiver(this.usbEventReceiver, intentFilter);
    }

    protected void listenForPermission() {
        IntentFilter intentFilter = new IntentFilter("jp.co.solritec.USB.USB_PERMISSION");
        // The reply is the app's own broadcast, not the system's, so it is kept from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.usbEventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.usbEventReceiver, intentFilter);
        }
    }

    /**
     * The answer arrives as the custom permission broadcast, so listenForPermission must have been
     * called first or the reply is lost.
     */
    protected void requestUsbPermission(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return;
        }
        Context context = this.getApplicationContext();
        Intent intent = new Intent("jp.co.solritec.USB.USB_PERMISSION");
        int flags = 0;
        // UsbManager fills the device and the answer into the reply, so it must stay mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        ((UsbManager)this.getSystemService("usb")).requestPermission(usbDevice, pendingIntent);
    }

    /**
     * The receiver must have been registered by a listenFor method first, or unregisterReceiver
     * throws IllegalArgumentException.
     */
    protected void stopListening() {
        this.unregisterReceiver(this.usbEventReceiver);
    }
}
