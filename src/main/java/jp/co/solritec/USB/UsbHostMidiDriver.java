/*
 * Turns attached USB devices that have MIDI-streaming audio interfaces into input and output
 * endpoints, and reports changes through local broadcasts. onCreate allocates three maps keyed by
 * device. start() then begins listening for attach, detach and permission events and runs
 * updateDevices. When a device has permission, scanDevice opens one connection for it, claims each
 * of its MIDI interfaces, and builds a UsbMidiPort for each input cable and a UsbMidiEncoder for
 * each output cable. Incoming packets arrive in onMidiData and are rebroadcast; clients bind
 * through LocalBinder and look up endpoints by their "MIDIEndpointUIDKey" string. Detaching a
 * device, detachAll and onDestroy all release devices through closeDevice.
 */
package jp.co.solritec.USB;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Binder;
import android.os.IBinder;

import jp.co.solritec.MIDIClient.MidiClientDevice;

import usb.midi.UsbBulkWriter;
import usb.midi.UsbMidiEncoder;
import usb.midi.UsbMidiPort;
import usb.midi.UsbMidiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * UsbHostMidiDriver
 *
 * USB機器を接続/切断したときに、接続機器の変更をブロードキャストで通知します。
 */
public class UsbHostMidiDriver extends UsbMidiService implements UsbMidiReader.MidiPacketListener, MidiClientDevice.DriverApi {

    /**
     * Holds one open connection per scanned device; scanDevice treats a key present here as a
     * device that has already been scanned.
     */
    private Map<UsbDevice, UsbDeviceConnection> connectionsByDevice = null;
    /**
     * Holds the input ports of each device, filled by scanDevice and removed by closeDevice; one
     * device's set may hold ports from several interfaces.
     */
    private Map<UsbDevice,Set<MidiClientDevice.EndpointApi>>  inputEndpoints = null;
    private Map<UsbDevice,Set<MidiClientDevice.EndpointApi>>  outputEndpoints = null;
    /**
     * Set only by start(); until then updateDevices and detachAll return without doing anything.
     */
    private boolean started = false;
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    private void broadcastAdd(){
        // 検知時：Broadcast送信
        Intent intent = new Intent("MIDIServer.ADD");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends up to three broadcasts: REMOVE_IN with the uids of removed input ports and REMOVE_OOT
     * with the uids of removed output ports, each only when its set is non-null, and then REMOVE
     * every time. For example, a device with only inputs produces REMOVE_IN followed by REMOVE.
     */
    private void broadcastRemove(Set<MidiClientDevice.EndpointApi> removedInputs, Set<MidiClientDevice.EndpointApi> removedOutputs){

        if (removedInputs != null) {
            Intent intent = new Intent("MIDIServer.REMOVE_IN");
            // Collect the UIDs of the removed input endpoints.
            Set<String> uidSet = new HashSet<String>();
            for (MidiClientDevice.EndpointApi endpoint : removedInputs) {
                uidSet.add(endpoint.getProperties().get("MIDIEndpointUIDKey").toString());
            }
            String[] uids = new String[uidSet.size()];
            uidSet.toArray(uids);
            intent.putExtra("uids", uids);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        if (removedOutputs != null) {
            Intent intent = new Intent("MIDIServer.REMOVE_OOT");
            // Collect the UIDs of the removed output endpoints.
            Set<String> uidSet = new HashSet<String>();
            for (MidiClientDevice.EndpointApi endpoint : removedOutputs) {
                uidSet.add(endpoint.getProperties().get("MIDIEndpointUIDKey").toString());
            }
            String[] uids = new String[uidSet.size()];
            uidSet.toArray(uids);
            intent.putExtra("uids", uids);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        Intent intent = new Intent("MIDIServer.REMOVE");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Builds an endpoint UID from the device, interface, endpoint and cable numbers.
    private String endpointKey(UsbDevice device, android.hardware.usb.UsbInterface intrface, android.hardware.usb.UsbEndpoint endpoint, int ord, int cable) {

        // The key stays unique across interfaces, endpoints and cables. For example, vendor 1111,
        // product 2222, interface 0, second bulk IN endpoint (ord 1) and cable 3 give
        // "1111:2222:0:1:2:128:3".
        return ""+device.getVendorId()+":"+device.getProductId() + ":" +
                    intrface.getId() + ":" + ord + ":" + endpoint.getType() + ":" +
                    endpoint.getDirection() + ":" + cable;
    }

    /**
     * Reads up to 16 bytes with a 2000 ms timeout and returns the cable count clamped to the range
     * 1..16.
     */
    protected int getCableCount(UsbDeviceConnection connection, UsbEndpoint endpoint) {

        // value[12]の参照について<br>
        // value[12]には"bNumEmbMIDIJack"が格納される。
        // 「ユニバーサルシリアルバスデバイスクラス定義 MIDIデバイス」　USB協議会
        // https://www.usb.org/sites/default/files/midi10.pdf

        final int DESCRIPTOR_BUFSIZE = 16;
        byte value[] = new byte[DESCRIPTOR_BUFSIZE];

        int res;
        int num_cables = 0;
        // GET_DESCRIPTOR (descriptor type 5) for this endpoint's address
        res = connection.controlTransfer(
                UsbConstants.USB_DIR_IN,
                6,
                endpoint.getAddress() | 0x500,
                0,
                value, value.length, 2000);
        // Byte 12 is used only when more than 12 bytes came back; a short or failed transfer
        // (negative res) leaves 0, which the clamp below turns into 1.
        if(res > 12) {
            num_cables = value[12];
        }

        // bNumEmbMIDLJacksが正常に取得できない場合は１ポートとみなす。
        if (num_cables < 1) num_cables = 1;
        // Java bytes are signed, so a stored 200 reads as -56 and becomes 1, while 17..127 become
        // 16; cable numbers therefore run from 0 to 15.
        if (num_cables > 16) num_cables = 16;

        return num_cables;
    }

    protected synchronized void scanDevice(UsbDevice device){

        // Only devices that declare their class per interface are examined; a device that declares
        // a class at the device level is skipped entirely.
        if (device.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) return;
        // A device scanned before already has its readers and ports.
        if (connectionsByDevice.containsKey(device)) return;

        for (int iii = 0; iii < device.getInterfaceCount(); iii++) {
            UsbInterface intrface = device.getInterface(iii);
            if (!matches(intrface.getInterfaceClass(), UsbConstants.USB_CLASS_AUDIO))
                continue;
            // MIDI Streaming subclass
            if (!matches(intrface.getInterfaceSubclass(), 3))
                continue;

            List<UsbEndpoint> inEndpoints = findEndpoints(intrface, UsbConstants.USB_DIR_IN, UsbConstants.USB_ENDPOINT_XFER_BULK);
            List<UsbEndpoint> outEndpoints = findEndpoints(intrface, UsbConstants.USB_DIR_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK);
            // Interfaces with no bulk endpoint in either direction are skipped before any
            // connection is opened.
            if (inEndpoints.size() == 0 && outEndpoints.size() == 0) continue;

            UsbDeviceConnection connection = connectionsByDevice.get(device);
            if (connection == null) {  // open: onece per device

                connection = openConnection(device);
                // A failed open leaves no map entry, so the device's next MIDI interface, or a
                // later scan, tries again.
                if (connection == null) continue;
                connectionsByDevice.put(device, connection);
            }

            String deviceName = readProductName(connection);
            if (deviceName == null)
                deviceName = device.getDeviceName();

            // force=true detaches any kernel driver holding the interface. If the claim fails,
            // only this interface is skipped; the connection stays in the map, so the device still
            // counts as scanned.
            boolean claimed = connection.claimInterface(intrface, true);
            if (!claimed)
                continue;

            if (inEndpoints.size() > 0){

                // Starts from the existing set so a second MIDI interface of the same device adds
                // to it.
                Set<MidiClientDevice.EndpointApi> endpoints = inputEndpoints.get(device);

                for (int ord=0; ord<inEndpoints.size(); ++ord) {

                    UsbEndpoint inEndpoint = inEndpoints.get(ord);
                    // One reader per input endpoint is shared by all of that endpoint's cable
                    // ports, and this service receives its packets.
                    UsbMidiReader reader = new UsbMidiReader(connection, inEndpoint, this);

                    int n_cables = getCableCount(connection, inEndpoint);
                    for (int cable = 0; cable < n_cables; cable++) {
                        // For example, a device "Keys" whose second input endpoint has 2 cables
                        // yields "Keys #2 (1)" and "Keys #2 (2)"; a single endpoint with one cable
                        // keeps the plain name "Keys".
                        String entityName = deviceName;
                        if (inEndpoints.size() > 1)
                            entityName += " #" + (ord + 1);
                        if (n_cables > 1)
                            entityName += " (" + (cable + 1) + ")";

                        String uid = endpointKey(device, intrface, inEndpoint, ord, cable);
                        UsbMidiPort port = new UsbMidiPort(reader, deviceName, entityName, uid);

                        if (endpoints == null)
                            endpoints = new HashSet<>();
                        endpoints.add(port);

                    }
                }
                // Here endpoints is non-null, because there is at least one endpoint and at least
                // one cable.
                inputEndpoints.put(device, endpoints);
            }

            if (outEndpoints.size() > 0){

                Set<MidiClientDevice.EndpointApi> endpoints = outputEndpoints.get(device);

                for (int ord=0; ord<outEndpoints.size(); ++ord) {

                    UsbEndpoint outEndpoint = outEndpoints.get(ord);
                    // One writer per output endpoint is shared by its encoders, and each encoder
                    // is given its own cable number.
                    UsbBulkWriter writer = new UsbBulkWriter(connection, outEndpoint);

                    int n_cables = getCableCount(connection, outEndpoint);
                    for (int cable = 0; cable < n_cables; cable++) {

                        String entityName = deviceName;
                        if (outEndpoints.size() > 1)
                            entityName += " #" + (ord + 1);
                        if (n_cables > 1)
                            entityName += " (" + (cable + 1) + ")";

                        String uid = endpointKey(device, intrface, outEndpoint, ord, cable);
                        UsbMidiEncoder encoder = new UsbMidiEncoder(writer, deviceName, entityName, uid, cable);

                        if (endpoints == null)
                            endpoints = new HashSet<>();
                        endpoints.add(encoder);
                    }
                }
                outputEndpoints.put(device, endpoints);
            }
        }
    }

    /**
     * Call only after onCreate has created the maps; started is set first because updateDevices
     * returns at once while it is false.
     */
    public void start() {
        started = true;
        listenForAttach();
        listenForDetach();
        listenForPermission();
        updateDevices();
    }

    @Override
    public void updateDevices(){

        if (!started) return;

        List<UsbDevice> list = listDevices();
        for (int i=0; i<list.size(); i++){
            UsbDevice device = list.get(i);
            if (device != null){
                // Devices that already have permission are scanned now; the others get a
                // permission request, and their scan waits for onPermissionGranted.
                if (hasUsbPermission(device))
                    onPermissionGranted(device);
                else
                    requestUsbPermission(device);
            }
        }
    }

    @Override
    public MidiClientDevice.EndpointApi findOutputEndpoint(HashMap<String, Object> epInfo){

        // epInfo must carry a "MIDIEndpointUIDKey" entry. The search is linear over every device's
        // set and returns null when no uid matches.
        String uid = epInfo.get("MIDIEndpointUIDKey").toString();

        for (Set<MidiClientDevice.EndpointApi> epSet: outputEndpoints.values()){

            if (epSet == null) continue;

            for (MidiClientDevice.EndpointApi endpoint: epSet){

                if (endpoint == null) continue;
                if (uid.equals(endpoint.getProperties().get("MIDIEndpointUIDKey"))) return endpoint;
            }
        }

        return null;
    }

    @Override
    public void onMidiData(MidiClientDevice.EndpointApi endpoint, byte[] data, long msec){

        // Each packet becomes one local broadcast holding the endpoint uid, the raw bytes and the
        // time value passed in by the reader.
        Intent intent = new Intent("MIDIServer.INPUT");
        String uid = endpoint.getProperties().get("MIDIEndpointUIDKey").toString();
        intent.putExtra("uid", uid);
        intent.putExtra("data", data);
        intent.putExtra("msec", msec);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    synchronized public ArrayList<HashMap<String, Object>> getOutputEndpointInfos(){

        // The list order follows HashMap and HashSet iteration, so it can differ between calls.
        ArrayList<HashMap<String, Object>> epInfos = new ArrayList<HashMap<String, Object>>();

        for (Set<MidiClientDevice.EndpointApi> epSet: outputEndpoints.values()){

            if (epSet == null) continue;

            for (MidiClientDevice.EndpointApi endpoint: epSet){
                if (endpoint == null) continue;
                epInfos.add(endpoint.getProperties());
            }
        }

        return epInfos;
    }

    @Override
    public void detachAll(){

        // Forget everything
        if (!started) return;
        // Iterate over a copy: onDeviceDetached() removes entries from connectionsByDevice.
        for (UsbDevice device: new ArrayList<UsbDevice>(connectionsByDevice.keySet())) {
            // Each detach also sends the remove broadcasts for that device.
            if (device != null)
                onDeviceDetached(device);
        }
    }

    @Override
    public Set<MidiClientDevice.EndpointApi> getOutputEndpoints(){

        // The per-device sets are merged into a new set, so changing the result does not change
        // the maps.
        Set<MidiClientDevice.EndpointApi> eiSet = new HashSet<MidiClientDevice.EndpointApi>();

        for (Set<MidiClientDevice.EndpointApi> epSet: outputEndpoints.values()){

            if (epSet == null) continue;

            eiSet.addAll(epSet);
        }

        return eiSet;
    }

    @Override
    synchronized public ArrayList<HashMap<String, Object>> getInputEndpointInfos(){

        ArrayList<HashMap<String, Object>> epInfos = new ArrayList<HashMap<String, Object>>();

        for (Set<MidiClientDevice.EndpointApi> epSet: inputEndpoints.values()){

            if (epSet == null) continue;

            for (MidiClientDevice.EndpointApi endpoint: epSet){
                if (endpoint == null) continue;
                epInfos.add(endpoint.getProperties());
            }
        }

        return epInfos;
    }

    @Override
    public Set<MidiClientDevice.EndpointApi> getInputEndpoints(){

        Set<MidiClientDevice.EndpointApi> eiSet = new HashSet<MidiClientDevice.EndpointApi>();

        for (Set<MidiClientDevice.EndpointApi> epSet: inputEndpoints.values()){

            if (epSet == null) continue;

            eiSet.addAll(epSet);
        }

        return eiSet;
    }

    @Override
    public MidiClientDevice.EndpointApi findInputEndpoint(HashMap<String, Object> epInfo){

        String uid = epInfo.get("MIDIEndpointUIDKey").toString();

        for (Set<MidiClientDevice.EndpointApi> epSet: inputEndpoints.values()){

            if (epSet == null) continue;

            for (MidiClientDevice.EndpointApi endpoint: epSet){
                if (endpoint == null) continue;
                if (uid.equals(endpoint.getProperties().get("MIDIEndpointUIDKey"))) return endpoint;
            }
        }

        return null;
    }

    @Override
    public void onCreate() {
        // The maps exist only from onCreate until onDestroy; a method that runs outside that
        // window finds them null.
        connectionsByDevice = new HashMap<UsbDevice, UsbDeviceConnection>();
        inputEndpoints = new HashMap<UsbDevice, Set<MidiClientDevice.EndpointApi>>();
        outputEndpoints = new HashMap<UsbDevice,  Set<MidiClientDevice.EndpointApi>>();
    }

    @Override
    public void onDestroy() {

        // stopListening runs only if start() has run.
        if (started)
            stopListening();
        // Iterate over a copy: closeDevice() removes entries from connectionsByDevice.
        for (UsbDevice device: new ArrayList<UsbDevice>(connectionsByDevice.keySet()))
            closeDevice(device);
        // closeDevice has already removed each device; the maps are cleared, then set to null.
        connectionsByDevice.clear();
        inputEndpoints.clear();
        outputEndpoints.clear();
        connectionsByDevice = null;
        inputEndpoints = null;
        outputEndpoints = null;
    }

    @Override
    synchronized protected void onPermissionGranted(UsbDevice device) {

        // ADD is broadcast after every grant, even when scanDevice skipped the device because it
        // was already scanned or is not MIDI.
        scanDevice(device);
        broadcastAdd();
    }

    @Override
    synchronized protected void onDeviceDetached(UsbDevice device) {

        // The sets are read before closeDevice removes them, so the broadcast can still list their
        // uids.
        Set<MidiClientDevice.EndpointApi> i_set = inputEndpoints.get(device);
        Set<MidiClientDevice.EndpointApi> o_set = outputEndpoints.get(device);
        closeDevice(device);
        broadcastRemove(i_set,o_set);
    }

    /**
     * Order matters: output writers and input readers are stopped while the connection is still
     * open, and it is closed last.
     */
    synchronized protected void closeDevice(UsbDevice device){

        Set<MidiClientDevice.EndpointApi> set = outputEndpoints.get(device);

        if (set != null){

            for (MidiClientDevice.EndpointApi endpoint: set){
                // The casts depend on scanDevice putting only UsbMidiEncoder objects in
                // outputEndpoints and only UsbMidiPort objects in inputEndpoints.
                if (endpoint == null) continue;
                ((UsbMidiEncoder)endpoint).stopWriter();
            }
        }

        outputEndpoints.remove(device);

        set = inputEndpoints.get(device);
        if (set != null){
            for (MidiClientDevice.EndpointApi endpoint: set){
                if (endpoint == null) continue;
                ((UsbMidiPort)endpoint).stopReader();
            }
        }

        inputEndpoints.remove(device);

        // For a device that was never scanned, every lookup returns null and every remove does
        // nothing.
        UsbDeviceConnection connection = connectionsByDevice.get(device);
        if (connection != null) {
            connection.close();
        }
        // Once the entry is removed, a later permission grant scans the device again from the
        // start.
        connectionsByDevice.remove(device);
    }

    public class LocalBinder extends Binder {

        public UsbHostMidiDriver getService() {
            // Return this instance so clients can call public methods
            return UsbHostMidiDriver.this;
        }
    }
}
