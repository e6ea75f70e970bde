/*
 * Keeps one shared list of Bluetooth LE devices found by a scan filtered on the MIDI service UUID.
 * The list is keyed by address in the order devices were first seen, and is turned into JSON for
 * the page, with each device's connection state taken from the MIDI driver's endpoint infos. The
 * scan callback fills the list while callers read it, so both sides lock on the map. Until
 * setMidiDriver has been called, every device reports not connected and toggleConnect does
 * nothing.
 */
package app.midi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.ParcelUuid;
import android.provider.Settings;

import androidx.core.location.LocationManagerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.solritec.MIDIClient.MIDIDriver;
import jp.co.solritec.quattro.MainActivity;

/**
 * Scans for Bluetooth LE MIDI devices and connects them through the MIDI driver.
 */
public class BleDeviceListManager {

    private static final ParcelUuid MIDI_SERVICE_UUID = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    /**
     * Single shared instance; getInstance replaces its activity on every call, so system services
     * and settings screens are reached through the latest caller.
     */
    private static BleDeviceListManager instance = null;

    private MainActivity activity;
    private MIDIDriver midiDriver = null;
    /**
     * Keyed by address, so repeated scan results for one device add a single entry; the linked map
     * keeps discovery order, which becomes the order of the JSON array.
     */
    private final LinkedHashMap<String, BluetoothDevice> devices = new LinkedHashMap<String, BluetoothDevice>();
    /**
     * Set by the scan callback when a new address arrives, and left set until a caller clears it
     * with setDevicesChanged(false).
     */
    private boolean devicesChanged = false;
    /**
     * Stored for callers only; nothing in this class reads it.
     */
    private boolean autoConnect = true;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            synchronized (devices) {
                if (!devices.containsKey(device.getAddress())) {
                    devices.put(device.getAddress(), device);
                    devicesChanged = true;
                }
            }
        }
    };

    private BleDeviceListManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The one instance, working for the activity that asks last.
     */
    public static synchronized BleDeviceListManager getInstance(MainActivity activity) {
        if (instance == null) {
            instance = new BleDeviceListManager(activity);
        }
        instance.activity = activity;
        return instance;
    }

    public void setMidiDriver(MIDIDriver driver) {
        midiDriver = driver;
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = getAdapter();
        // getBluetoothLeScanner is only asked for when the adapter is on; with no adapter or with
        // Bluetooth off, callers get null and skip the scan.
        return (adapter == null || !adapter.isEnabled()) ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * Clears the list and starts a scan for devices that advertise the MIDI service.
     */
    public void refreshDevices() {
        synchronized (devices) {
            // The list is emptied even when no scan can start, so the page sees no devices while
            // Bluetooth is off.
            devices.clear();
        }
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            filters.add(new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE_UUID).build());
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // Results keep arriving until stopScanning passes this same callback object, which is
            // how the scanner identifies the scan to stop.
            scanner.startScan(filters, settings, scanCallback);
        }
    }

    public void stopScanning() {
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private boolean isConnected(String address) {
        if (midiDriver == null) {
            return false;
        }
        // An address counts as connected when any input or output endpoint info holds it under the
        // MIDIEndpointIndexKey entry.
        ArrayList<HashMap<String, Object>> infos = midiDriver.getInputEndpointInfos();
        infos.addAll(midiDriver.getOutputEndpointInfos());
        for (HashMap<String, Object> info : infos) {
            if (address.equals(info.get("MIDIEndpointIndexKey"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A JSON array of the devices seen, each with its name, address and whether it is connected.
     */
    public String getDeviceListJson() {
        JSONArray list = new JSONArray();
        synchronized (devices) {
            for (BluetoothDevice device : devices.values()) {
                JSONObject item = new JSONObject();
                try {
                    // A device with no cached name gets an empty string, so every item has all
                    // three keys, e.g. a name of "" and connected false.
                    item.put("name", device.getName() == null ? "" : device.getName());
                    item.put("address", device.getAddress());
                    item.put("connected", isConnected(device.getAddress()));
                } catch (JSONException ex) {
                }
                list.put(item);
            }
        }
        return list.toString();
    }

    public boolean getDevicesChanged() {
        return devicesChanged;
    }

    public void setDevicesChanged(boolean changed) {
        devicesChanged = changed;
    }

    public boolean getAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean auto) {
        autoConnect = auto;
    }

    public boolean getLocationEnabled() {
        // False when the system has no location service; otherwise, whether location is switched
        // on.
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && LocationManagerCompat.isLocationEnabled(manager);
    }

    public void enableLocation() {
        // Opens the system location settings screen; no result comes back, so getLocationEnabled
        // must be asked again to see the change.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Connects the device when it is not connected, and closes it when it is.
     */
    public void toggleConnect(String address) {
        if (midiDriver == null) {
            return;
        }
        // The same endpoint lookup as the JSON list decides the direction, so a device shown as
        // connected is closed and any other is connected.
        if (isConnected(address)) {
            midiDriver.closeBluetoothDevice(address);
        } else {
            BluetoothAdapter adapter = getAdapter();
            if (adapter != null) {
                // getRemoteDevice throws IllegalArgumentException for a malformed address; any
                // well-formed address is tried, whether or not the scan found it.
                midiDriver.connectBluetoothDevice(adapter.getRemoteDevice(address));
            }
        }
    }
}
