package jp.co.solritec.USB;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;
import java.util.List;

import jp.co.solritec.MIDIClient.MidiClientDevice;
import usb.midi.UsbMidiPort;

/**
 * Reads one bulk IN endpoint on a background thread with synchronous transfers, so that the
 * connection's requestWait is left to the writer; splits the 4-byte USB-MIDI event packets
 * and hands each MIDI message to the listener with the port of its cable.
 */
public final class UsbMidiReader {

    public interface MidiPacketListener {
        void onMidiData(MidiClientDevice.EndpointApi endpoint, byte[] data, long msec);
    }

    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private final MidiPacketListener listener;
    /**
     * Ports in cable order: the port of cable n is at index n.
     */
    private final List<UsbMidiPort> ports = new ArrayList<UsbMidiPort>();
    /**
     * One SysEx buffer per cable; as in UsbMidiEncoder, bytes beyond the 511th are dropped so
     * that F7 still fits, and length 0 means no SysEx is being collected.
     */
    private final byte[][] sysexBuffers = new byte[16][512];
    /**
     * Used only by the read thread, so no lock is taken.
     */
    private final int[] sysexLengths = new int[16];
    private final ReadThread readThread;
    /**
     * A read waits at most this long for data, so that stop() ends the thread soon.
     */
    private static final int readTimeoutMillis = 100;

    public UsbMidiReader(UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, MidiPacketListener listener) {
        this.connection = usbDeviceConnection;
        this.endpoint = usbEndpoint;
        this.listener = listener;
        // The thread starts before any port is added; packets read until then are dropped in send.
        this.readThread = new ReadThread(usbEndpoint.getMaxPacketSize());
        this.readThread.start();
    }

    public void addPort(UsbMidiPort port) {
        synchronized (this.ports) {
            this.ports.add(port);
        }
    }

    /**
     * Ends the thread once its read in progress has ended.
     */
    public void stop() {
        this.readThread.running = false;
    }

    // Splits received bytes into 4-byte packets: cable number in the high nibble of byte 0, code
    // index number (CIN) in the low nibble. Times are on the clock of MIDI timestamps (nanoTime).
    private void onPackets(byte[] data, int length) {
        // One stamp is shared by every packet of this read.
        long msec = System.nanoTime() / (1000 * 1000);
        // i + 3 < length skips a trailing partial packet: a 10-byte read yields two packets and
        // leaves 2 bytes unread.
        for (int i = 0; i + 3 < length; i += 4) {
            // Always 0-15, so it indexes sysexBuffers directly.
            int cable = (data[i] >> 4) & 0x0f;
            int size;
            switch (data[i] & 0x0f) {
                case 0x2:
                case 0xc:
                case 0xd: {
                    // CIN 2 is two-byte system common; 0xc and 0xd are program change and channel
                    // pressure.
                    size = 2;
                    break;
                }
                case 0x3:
                case 0x8:
                case 0x9:
                case 0xa:
                case 0xb:
                case 0xe: {
                    // CIN 3 is three-byte system common; 8 to 0xb and 0xe are channel voice
                    // messages.
                    size = 3;
                    break;
                }
                case 0xf: {
                    // CIN 0xf carries a single byte, such as a real-time message.
                    size = 1;
                    break;
                }
                case 0x4:
                case 0x7: {
                    // SysEx start or continue (4), or end with three bytes (7).
                    onSysex(cable, data[i + 1], msec);
                    onSysex(cable, data[i + 2], msec);
                    onSysex(cable, data[i + 3], msec);
                    continue;
                }
                case 0x6: {
                    // CIN 6 ends a SysEx with two bytes.
                    onSysex(cable, data[i + 1], msec);
                    onSysex(cable, data[i + 2], msec);
                    continue;
                }
                case 0x5: {
                    // A single F7 ends a SysEx; any other byte is a one-byte system common message.
                    if (data[i + 1] == (byte)0xf7) {
                        onSysex(cable, data[i + 1], msec);
                        continue;
                    }
                    size = 1;
                    break;
                }
                default: {
                    // CIN 0 and 1 are reserved; zero padding packets fall here.
                    continue;
                }
            }
            byte[] message = new byte[size];
            System.arraycopy(data, i + 1, message, 0, size);
            send(cable, message, msec);
        }
    }

    private void onSysex(int cable, byte value, long msec) {
        byte[] buffer = this.sysexBuffers[cable];
        if (value == (byte)0xf0) {
            // F0 discards any unfinished SysEx on this cable; F0 itself is then stored at index 0,
            // making the length nonzero.
            this.sysexLengths[cable] = 0;
        } else if (this.sysexLengths[cable] == 0) {
            // Bytes with no SysEx start before them are dropped.
            return;
        }
        if (value == (byte)0xf7) {
            // Always fits: collection stops at 511 bytes, leaving the last slot for F7.
            buffer[this.sysexLengths[cable]++] = value;
            byte[] message = new byte[this.sysexLengths[cable]];
            System.arraycopy(buffer, 0, message, 0, message.length);
            this.sysexLengths[cable] = 0;
            send(cable, message, msec);
        } else if (this.sysexLengths[cable] < buffer.length - 1) {
            buffer[this.sysexLengths[cable]++] = value;
        }
    }

    // Messages on a cable with no port are dropped.
    private void send(int cable, byte[] message, long msec) {
        UsbMidiPort port = null;
        synchronized (this.ports) {
            // A cable beyond the ports added so far has no port.
            if (cable < this.ports.size()) {
                port = this.ports.get(cable);
            }
        }
        if (port != null) {
            // The listener runs on the read thread, outside the ports lock.
            this.listener.onMidiData(port, message, msec);
        }
    }

    private final class ReadThread
    extends Thread {
        private final byte[] buffer;
        volatile boolean running = true;

        ReadThread(int maxPacketSize) {
            this.buffer = new byte[maxPacketSize];
        }

        @Override
        public void run() {
            // running is volatile, so a stop() from another thread is seen at the next check.
            while (this.running) {
                // -1 when nothing came within the timeout, or the connection is closed.
                int length = UsbMidiReader.this.connection.bulkTransfer(UsbMidiReader.this.endpoint, this.buffer, this.buffer.length, readTimeoutMillis);
                // A read whose length is not a multiple of 4 leaves its tail unused.
                if (length > 0) {
                    onPackets(this.buffer, length);
                }
            }
        }
    }
}
