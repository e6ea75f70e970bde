/*
 * Describes one MIDI input endpoint served by a UsbMidiReader: the constructor registers the port
 * with the reader, getProperties reports its names and stopReader stops the reader. onData, onIdle
 * and close do nothing here.
 */
package usb.midi;

import java.util.HashMap;

import jp.co.solritec.MIDIClient.MidiClientDevice;
import jp.co.solritec.USB.UsbMidiReader;

public final class UsbMidiPort
implements MidiClientDevice.EndpointApi {
    private final UsbMidiReader reader;
    private final String deviceName;
    private final String entityName;
    private final String endpointUid;

    public UsbMidiPort(UsbMidiReader usbMidiReader, String deviceName, String entityName, String endpointUid) {
        this.reader = usbMidiReader;
        this.deviceName = deviceName;
        this.entityName = entityName;
        this.endpointUid = endpointUid;
        usbMidiReader.addPort(this);
    }

    @Override
    public void onData(byte[] data) {
    }

    @Override
    public HashMap<String, Object> getProperties() {
        // A new map is built on each call, so a caller may change it freely.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("MIDIDeviceNameKey", this.deviceName);
        hashMap.put("MIDIEntityNameKey", this.entityName);
        hashMap.put("MIDIEndpointUIDKey", this.endpointUid);
        hashMap.put("MIDIEndpointIndexKey", this.entityName);
        return hashMap;
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void close() {
    }

    /**
     * Stops the whole reader given to the constructor, not just this port.
     */
    public void stopReader() {
        this.reader.stop();
    }
}
