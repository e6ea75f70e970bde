package device.link;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Wire format of the device link.
 *
 * Discovery request (UDP to port 9314): "RWCQ", then the TCP port that responses connect back to
 * (16-bit big-endian).
 *
 * Discovery response (sent over that TCP connection, 84 bytes):
 * 0-3 "RWCR", 4-5 control port (16-bit big-endian, never 0), 6-13 UID (reported as 16 hex
 * digits), 14-15 caps, 16-17 image, 18-19 status (16-bit big-endian each, reported as decimal),
 * 20-35 manufacturer, 36-51 version, 52-83 name (UTF-8, padded with zero bytes).
 *
 * Message on the control connection: a 4-byte header, then the payload.
 * Header: 0 type (0 request, 1 response, 2 channel data, 3 notice), 1 channel 0-15 for channel
 * data, with 0x80 set for secure data, 0 otherwise, 2-3 payload length (16-bit big-endian, at most
 * 0x8000).
 * Request payload: command, then its arguments. Commands: 1 keep-alive (none), 2 idle limit
 * (seconds, 32-bit big-endian), 3 setting (id, value). Either side may send requests.
 * Response payload: the command answered, then a status (0 done).
 * Notice payload: a code, then data; the link ignores notices.
 */
abstract class RwcProtocol extends ClientConnection {
    
    /**
     * parseDiscoveryResponse pads or cuts input to this length, so extra bytes are ignored.
     */
    static final int RESPONSE_LENGTH = 84;
    static final byte REQUEST = 0;
    static final byte RESPONSE = 1;
    static final byte CHANNEL_DATA = 2;
    static final byte KEEP_ALIVE = 1;
    static final byte IDLE_LIMIT = 2;
    static final byte SETTING = 3;
    private static final byte[] REQUEST_MAGIC = {'R', 'W', 'C', 'Q'};
    private static final byte[] RESPONSE_MAGIC = {'R', 'W', 'C', 'R'};
    
    /**
     * Time when the link was last reset, the origin of delivered timestamps.
     */
    private long startTime = 0;
    
    static byte[] createDiscoveryRequest(int tcpPort) {
        // Only the low 16 bits of tcpPort are sent; 50000 gives C3 50.
        return new byte[] {REQUEST_MAGIC[0], REQUEST_MAGIC[1], REQUEST_MAGIC[2], REQUEST_MAGIC[3],
            (byte) (tcpPort >> 8), (byte) tcpPort};
    }
    
    /**
     * Reads a discovery response; a shorter array counts as padded with zeros.
     *
     * @return the device info, all values strings, or null when data is no discovery response.
     */
    static HashMap<String, Object> parseDiscoveryResponse(byte[] data, String hostAddress) {
        // Every index read below is now in range. Data under 6 bytes always gives null, because
        // the port then reads 0.
        data = Arrays.copyOf(data, RESPONSE_LENGTH);
        int port = readShort(data, 4);
        if (!Arrays.equals(Arrays.copyOf(data, 4), RESPONSE_MAGIC) || port == 0) {
            return null;
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 6; i < 14; i++) {
            // The mask keeps negative bytes to two digits, so 0xab gives "ab", not a sign-extended
            // value.
            uid.append(String.format("%02x", data[i] & 0xff));
        }
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("RWCDeviceAddressKey", hostAddress);
        info.put("RWCDevicePortNoKey", Integer.toString(port));
        info.put("RWCDeviceUIDKey", uid.toString());
        info.put("RWCDeviceCapsKey", Integer.toString(readShort(data, 14)));
        info.put("RWCDeviceImageKey", Integer.toString(readShort(data, 16)));
        info.put("RWCDeviceStatusKey", Integer.toString(readShort(data, 18)));
        info.put("RWCDeviceManufacturerKey", readText(data, 20, 16));
        info.put("RWCDeviceVersionKey", readText(data, 36, 16));
        info.put("RWCDeviceNameKey", readText(data, 52, 32));
        return info;
    }
    
    static int readShort(byte[] data, int offset) {
        // Unsigned: FF FF gives 65535, never a negative value.
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
    
    /**
     * The text ends at the first zero byte or at the end of the field.
     */
    private static String readText(byte[] data, int offset, int length) {
        int end = offset;
        // Bounded by the field end, so a name filling all 32 bytes without a zero stops there.
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        // Malformed UTF-8 is replaced with the replacement character rather than rejected.
        return new String(data, offset, end - offset, StandardCharsets.UTF_8);
    }
    
    static byte[] createMessage(byte type, int channel, byte[] payload) {
        // The length field holds 16 bits, so callers must keep payloads within the 0x8000 limit.
        byte[] message = new byte[4 + payload.length];
        message[0] = type;
        // Only the low 8 bits of channel are written.
        message[1] = (byte) channel;
        message[2] = (byte) (payload.length >> 8);
        message[3] = (byte) payload.length;
        System.arraycopy(payload, 0, message, 4, payload.length);
        return message;
    }
    
    static byte[] createKeepAlive() {
        return createMessage(REQUEST, 0, new byte[] {KEEP_ALIVE});
    }
    
    static byte[] createIdleLimitMessage(int seconds) {
        // Example: 300 seconds gives payload 02 00 00 01 2C.
        return createMessage(REQUEST, 0, new byte[] {IDLE_LIMIT, (byte) (seconds >> 24),
            (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds});
    }
    
    static byte[] createSettingMessage(byte id, byte value) {
        return createMessage(REQUEST, 0, new byte[] {SETTING, id, value});
    }
    
    static byte[] createChannelMessage(int channel, byte[] data, boolean secure) {
        // Channel 3 sent secure gives 0x83; channel must stay within 0-15 so the flag bit stays
        // separate.
        return createMessage(CHANNEL_DATA, secure ? channel | 0x80 : channel, data);
    }
    
    static int getMessageType(byte[] header) {
        // The byte is signed, so type bytes above 0x7f come back negative.
        return header[0];
    }
    
    static int getPayloadLength(byte[] header) {
        return readShort(header, 2);
    }
    
    void resetState() {
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Answers a request of the device with status 0.
     */
    void handleRequest(byte[] header, byte[] payload) {
        // The payload must hold at least the command byte, which the response echoes.
        send(createMessage(RESPONSE, 0, new byte[] {payload[0], 0}));
    }
    
    /**
     * The device's answers need no action; receiving them already resets the idle count.
     */
    void handleResponse(byte[] header, byte[] payload) {
    }
    
    void handleNotice(byte[] payload) {
    }
    
    /**
     * Hands a copy of the first length bytes to sink, stamped with the milliseconds since the last
     * reset.
     */
    void deliverMessage(byte[] data, int length, MessageListener sink) {
        // The copy lets the caller reuse data; a length beyond data.length pads the copy with
        // zeros.
        sink.onData(Arrays.copyOf(data, length), System.currentTimeMillis() - startTime, length);
    }
    
}
