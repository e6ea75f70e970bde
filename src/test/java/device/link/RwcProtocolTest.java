/*
 * Covers three parts of the RWC link. createChannelMessage puts a four-byte header before a
 * payload. parseDiscoveryResponse turns a device's reply into a map of string values keyed by
 * RWCDevice names. An InputChannel taken from a new RwcConnection passes its sink only whole
 * blocks of what it reads.
 */
package device.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class RwcProtocolTest {

    @Test
    public void headerCarriesTypeChannelFlagAndUnsignedLength() {
        // The header bytes are type 2, then 0x80 for the flag combined with channel 15 to give
        // 0x8f, then the length 0x8000 with the high byte first; read back, the length is 32768,
        // not a negative 16-bit value.
        byte[] message = RwcProtocol.createChannelMessage(15, new byte[0x8000], true);
        assertArrayEquals(new byte[] {2, (byte) 0x8f, (byte) 0x80, 0}, Arrays.copyOf(message, 4));
        assertEquals(2, RwcProtocol.getMessageType(message));
        assertEquals(0x8000, RwcProtocol.getPayloadLength(message));
        assertEquals(4 + 0x8000, message.length);
    }

    @Test
    public void discoveryResponseIsParsedOrRejected() {
        byte[] data = DeviceStandIn.discoveryResponse(0x9abc);
        // A short read leaves the name out; what did arrive still counts.
        HashMap<String, Object> info = RwcProtocol.parseDiscoveryResponse(Arrays.copyOf(data, 52), "10.0.0.7");
        assertEquals("10.0.0.7", info.get("RWCDeviceAddressKey"));
        // The port 0x9abc is reported in decimal, "39612".
        assertEquals("39612", info.get("RWCDevicePortNoKey"));
        assertEquals(DeviceStandIn.UID, info.get("RWCDeviceUIDKey"));
        // The name is empty, since it lay past the 52 bytes kept.
        assertEquals("3/7/1/Maker/1.0/", info.get("RWCDeviceCapsKey") + "/" + info.get("RWCDeviceImageKey") + "/"
                + info.get("RWCDeviceStatusKey") + "/" + info.get("RWCDeviceManufacturerKey") + "/"
                + info.get("RWCDeviceVersionKey") + "/" + info.get("RWCDeviceNameKey"));
        assertNull(RwcProtocol.parseDiscoveryResponse(new byte[84], "10.0.0.7"));
        // A response carrying port 0 is rejected.
        assertNull(RwcProtocol.parseDiscoveryResponse(DeviceStandIn.discoveryResponse(0), "10.0.0.7"));
        // Changing byte 3 of an otherwise valid response also makes the parse return null.
        data[3] = 'Q';
        assertNull(RwcProtocol.parseDiscoveryResponse(data, "10.0.0.7"));
    }

    @Test
    public void inputChannelPassesOnlyWholeBlocks() {
        final StringBuilder written = new StringBuilder();
        // Only the channel's sink is replaced; this sink records each write as its bytes in
        // brackets.
        InputChannel channel = new RwcConnection().inputChannel;
        channel.sink = new ByteSink() {
            @Override
            public void write(byte[] buffer, int len) {
                written.append(Arrays.toString(Arrays.copyOf(buffer, len)));
            }

            @Override
            public void flush() {
            }
        };
        // Each read returns at most the next chunk: 3, then 6, then 5 bytes.
        final int[] chunks = {3, 6, 5};
        InputStream stream = new ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14}) {
            int next = 0;

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each call is capped at the next chunk size, and after three calls reports end of
                // stream whatever is left.
                return next < chunks.length ? super.read(b, off, Math.min(len, chunks[next++])) : -1;
            }
        };
        DataInputStream input = new DataInputStream(stream);
        channel.onStarted();
        // After the first read 3 bytes are in and none are passed on. After the second, 9 are in:
        // 1 to 8 are passed and 9 is held. After the third, 14 are in: 9 to 12 are passed, and 13
        // and 14 are never written.
        for (int i = 0; i < 3; i++) {
            channel.processInput(input, null);
        }
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8][9, 10, 11, 12]", written.toString());
    }
}
