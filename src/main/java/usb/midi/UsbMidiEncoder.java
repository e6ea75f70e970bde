/*
 * Turns a raw MIDI byte stream into 4-byte USB-MIDI event packets and posts each one to a
 * UsbBulkWriter's handler, which sends it as its own transfer. onData keeps state across calls. It
 * holds the running status for data bytes that come without a status byte. A message cut off at
 * the end of one call is joined to the next call's data. A SysEx message is collected in
 * sysexBuffer until 0xF7 arrives and is then sent in three-byte pieces. Byte zero of each packet
 * holds the cable number in the high nibble and the code index number in the low one.
 */
package usb.midi;

import android.os.Handler;
import android.os.Message;

import java.util.Arrays;
import java.util.HashMap;

import jp.co.solritec.MIDIClient.MidiClientDevice;

public final class UsbMidiEncoder
implements MidiClientDevice.EndpointApi {
    private final UsbBulkWriter writer;
    /**
     * Last channel status byte, or 1 while a SysEx message is open and 0 after it ends. Channel
     * statuses are negative as bytes, so only the value 1 counts as greater than zero.
     */
    private byte runningStatus = 0;
    /**
     * Bytes held in sysexBuffer, counting the leading 0xF0.
     */
    private int pendingLength = 0;
    /**
     * Holds at most 511 bytes of an open SysEx message; the last slot is kept for the closing
     * 0xF7.
     */
    private byte[] sysexBuffer = new byte[512];
    /**
     * A message whose data bytes have not all come yet; the next onData completes it.
     */
    private byte[] incomplete = new byte[0];
    private final String deviceName;
    private final String entityName;
    private final String endpointUid;
    private final int cable;

    public UsbMidiEncoder(UsbBulkWriter usbBulkWriter, String deviceName, String entityName, String endpointUid, int cable) {
        this.writer = usbBulkWriter;
        this.deviceName = deviceName;
        this.entityName = entityName;
        this.endpointUid = endpointUid;
        this.cable = cable;
    }

    // Converts a MIDI byte stream into 4-byte USB-MIDI event packets.
    @Override
    public void onData(byte[] data) {
        Handler handler = this.writer.getHandler();
        // If one call ends in 0x90 0x3C, both bytes are kept; the next call's 0x40 is appended
        // after them, so the note-on is parsed whole.
        if (this.incomplete.length > 0) {
            byte[] joined = Arrays.copyOf(this.incomplete, this.incomplete.length + data.length);
            System.arraycopy(data, 0, joined, this.incomplete.length, data.length);
            data = joined;
            this.incomplete = new byte[0];
        }
        int remaining = data.length;
        int position = 0;
        while (remaining > 0) {
            int codeIndex;
            byte status;
            int next;
            int size;
            // Data bytes without a status byte reuse the running status.
            if ((data[position] & 128) != 0) {
                status = data[position];
                next = position + 1;
                --remaining;
            } else {
                status = this.runningStatus;
                next = position;
            }
            // size counts the status and data bytes of the message; codeIndex is its USB-MIDI code
            // index number.
            switch (status & 240) {
                case 128: {
                    codeIndex = 8;
                    this.runningStatus = status;
                    size = 3;
                    break;
                }
                case 144: {
                    codeIndex = 9;
                    this.runningStatus = status;
                    size = 3;
                    break;
                }
                case 160: {
                    codeIndex = 10;
                    this.runningStatus = status;
                    size = 3;
                    break;
                }
                case 176: {
                    codeIndex = 11;
                    this.runningStatus = status;
                    size = 3;
                    break;
                }
                case 192: {
                    codeIndex = 12;
                    this.runningStatus = status;
                    size = 2;
                    break;
                }
                case 208: {
                    codeIndex = 13;
                    this.runningStatus = status;
                    size = 2;
                    break;
                }
                case 224: {
                    codeIndex = 14;
                    this.runningStatus = status;
                    size = 3;
                    break;
                }
                case 240: {
                    // System messages leave the running status unchanged, so data bytes after them
                    // still belong to the last channel message.
                    switch (status & 255) {
                        case 243: 
                        case 241: {
                            codeIndex = 2;
                            size = 2;
                            break;
                        }
                        case 242: {
                            codeIndex = 3;
                            size = 3;
                            break;
                        }
                        case 252: 
                        case 254: 
                        case 255: 
                        case 248: 
                        case 250: 
                        case 251: {
                            codeIndex = 15;
                            size = 1;
                            break;
                        }
                        case 246: {
                            codeIndex = 5;
                            size = 1;
                            break;
                        }
                        // 0xF0 and 0xF7 take size 0, so they go to the SysEx collection below
                        // instead of getting a packet of their own.
                        case 240: {
                            this.runningStatus = 1;
                            codeIndex = 0;
                            size = 0;
                            break;
                        }
                        case 247: {
                            this.runningStatus = 0;
                            codeIndex = 0;
                            size = 0;
                            break;
                        }
                        default: {
                            // Undefined system messages are skipped.
                            position = next;
                            continue;
                        }
                    }
                    break;
                }
                // Reached only for a data byte taken under running status 0 or 1, that is, outside
                // any channel message; it is handled as SysEx data.
                default: {
                    codeIndex = 0;
                    size = 0;
                }
            }
            // With 0x90 0x3C at the end of data, remaining is 1, fewer than the 2 data bytes
            // needed, so both bytes are kept from position to next + remaining.
            if (remaining < size - 1) {
                // The data bytes come in the next onData; the message waits for them.
                this.incomplete = Arrays.copyOfRange(data, position, next + remaining);
                break;
            }
            if (size > 0) {
                // A note-on on cable 1 gives 1 << 4 | 9 = 0x19 in byte zero. Unused trailing bytes
                // stay zero for one- and two-byte messages.
                byte[] packet = new byte[]{(byte)(codeIndex | this.cable << 4), status, 0, 0};
                if (size != 1) {
                    packet[2] = data[next++];
                    --remaining;
                    if (size != 2) {
                        packet[3] = data[next++];
                        --remaining;
                    }
                }
                handler.sendMessage(Message.obtain(handler, 0, packet));
            } else {
                switch (status & 255) {
                    case 247: {
                        // A 0xF7 with no open SysEx message sends nothing.
                        if (this.pendingLength <= 0) break;
                        // -9 is 0xF7 as a signed byte.
                        this.sysexBuffer[this.pendingLength++] = -9;
                        int index = 0;
                        // Sends the collected SysEx message in chunks of up to three bytes.
                        while (this.pendingLength > 0) {
                            byte[] packet = new byte[]{0, 0, 0, 0};
                            if (this.pendingLength > 3) {
                                packet[0] = (byte)(this.cable << 4 | 4);
                                packet[1] = this.sysexBuffer[index++];
                                packet[2] = this.sysexBuffer[index++];
                                packet[3] = this.sysexBuffer[index++];
                            } else if (this.pendingLength == 1) {
                                packet[0] = (byte)(this.cable << 4 | 5);
                                packet[1] = this.sysexBuffer[index++];
                            } else if (this.pendingLength == 2) {
                                packet[0] = (byte)(this.cable << 4 | 6);
                                packet[1] = this.sysexBuffer[index++];
                                packet[2] = this.sysexBuffer[index++];
                            } else if (this.pendingLength == 3) {
                                packet[0] = (byte)(this.cable << 4 | 7);
                                packet[1] = this.sysexBuffer[index++];
                                packet[2] = this.sysexBuffer[index++];
                                packet[3] = this.sysexBuffer[index++];
                            }
                            handler.sendMessage(Message.obtain(handler, 0, packet));
                            this.pendingLength -= 3;
                        }
                        this.pendingLength = 0;
                        break;
                    }
                    case 240: {
                        this.sysexBuffer[0] = status;
                        this.pendingLength = 1;
                        break;
                    }
                    default: {
                        // Data bytes outside a SysEx message, or past a full buffer, are consumed
                        // but dropped.
                        if (this.runningStatus > 0 && this.pendingLength < this.sysexBuffer.length - 1) {
                            this.sysexBuffer[this.pendingLength++] = data[next];
                        }
                        ++next;
                        --remaining;
                    }
                }
            }
            position = next;
        }
    }

    @Override
    public HashMap<String, Object> getProperties() {
        // A new map is built on each call from the names given to the constructor.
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
     * Blocks until the writer's transfer thread has ended. Packets posted after this are queued by
     * the handler but not sent.
     */
    public void stopWriter() {
        this.writer.stopTransfers();
    }
}
