package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import device.link.DeviceStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class RwcBridgeTest {

    private DeviceStandIn device;
    private RwcBridge rwc;

    @Before
    public void setUp() throws Exception {
        // Must be set before the bridge is launched in the next lines.
        System.setProperty("rwc.broadcast", "127.0.0.1");
        device = new DeviceStandIn();
        rwc = Page.bridge(Page.launch(), "rwc");
    }

    @After
    public void tearDown() throws Exception {
        if (device != null) {
            device.close();
        }
        // The check is needed because a test can null the field to keep tearDown from releasing
        // the bridge.
        if (rwc != null) {
            rwc.release();
        }
    }

    /** Waits up to five seconds for count messages starting with prefix. */
    private static List<String> await(String prefix, int count) throws InterruptedException {
        // 250 rounds of 20 ms give the five-second limit. Messages are re-read each round, so
        // earlier matches count towards the total.
        for (int i = 0; i < 250; i++) {
            List<String> hits = new ArrayList<String>();
            for (String message : Page.messages()) {
                if (message.startsWith(prefix)) {
                    hits.add(message);
                }
            }
            if (hits.size() >= count) {
                return hits;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(prefix + " x" + count + " in " + Page.messages());
    }

    private JSONObject found(int count) throws Exception {
        rwc.discovery();
        // Each discovery adds one reply, so the count-th reply is the newest. Its 10-character
        // prefix "rwc\ffound\f" is cut off before parsing.
        return new JSONObject(await("rwc\ffound\f", count).get(count - 1).substring(10));
    }

    private void connect(int count) throws Exception {
        rwc.connect(found(count).toString());
        // Waits for the count-th "connected" message, so repeated connects in one test need
        // increasing counts.
        await("rwc\fconnected\f", count);
    }

    @Test
    public void discoveryReportsTheDeviceEachTime() throws Exception {
        JSONObject info = found(1);
        assertEquals(9, info.length());
        assertEquals("127.0.0.1", info.getString("RWCDeviceAddressKey"));
        assertEquals(String.valueOf(device.getPort()), info.getString("RWCDevicePortNoKey"));
        assertEquals(DeviceStandIn.UID, info.getString("RWCDeviceUIDKey"));
        assertEquals(DeviceStandIn.NAME, info.getString("RWCDeviceNameKey"));
        // A second discovery reports identical information.
        assertEquals(info.toString(), found(2).toString());
    }

    @Test
    public void connectReportsTheDevice() throws Exception {
        assertNull(rwc.device());
        connect(1);
        assertEquals(DeviceStandIn.UID, new JSONObject(rwc.device()).getString("RWCDeviceUIDKey"));
    }

    @Test
    public void connectFailsForSilentPortOrMissingKey() throws Exception {
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket a = new Socket("127.0.0.1", busy.getLocalPort());
                Socket b = new Socket("127.0.0.1", busy.getLocalPort())) {
            // The backlog is full, so the connect is never answered and only the timeout ends it.
            assertEquals(1, rwc.timeout(1));
            // Both the setter and the getter return the one-second timeout.
            assertEquals(1, rwc.timeout());
            // The discovered info is kept but pointed at the busy port.
            JSONObject info = found(1).put("RWCDevicePortNoKey", String.valueOf(busy.getLocalPort()));
            rwc.connect(info.toString());
            await("rwc\fconnectfailed\f", 1);
            // A failed connect leaves no device recorded.
            assertNull(rwc.device());
        }
        // Info without a port key throws at once instead of being reported asynchronously.
        assertThrows(JSONException.class, () -> rwc.connect("{\"RWCDeviceAddressKey\":\"127.0.0.1\"}"));
    }

    @Test
    public void sendReachesChannelZeroAndEchoComesBack() throws Exception {
        connect(1);
        rwc.send("90403f");
        assertTrue(device.await(1, 2, 0, 0x90, 0x40, 0x3f));
        // The device's echo comes back as a message with the payload in lowercase hex.
        assertEquals("rwc\fmessage\f90403f", await("rwc\fmessage\f", 1).get(0));
    }

    @Test
    public void idleLimitKeepsAnsweringDeviceAndDropsSilentOne() throws Exception {
        connect(1);
        // Like timeout, the idle limit is set and read back in seconds.
        assertEquals(1, rwc.keepalive(1));
        assertEquals(1, rwc.keepalive());
        assertTrue(device.await(1, 0, 0, 2, 0, 0, 0, 1));
        // A silent device would be dropped after the second keep-alive.
        assertTrue(device.await(3, 0, 0, 1));
        // An answering device is not dropped while keep-alives keep going.
        assertFalse(Page.messages().toString().contains("rwc\fclosed\f"));
        device.silent = true;
        // Once the device stops answering, the link is reported closed.
        await("rwc\fclosed\f", 1);
    }

    @Test
    public void requestFromDeviceIsAnswered() throws Exception {
        connect(1);
        device.send(new byte[] {0, 0, 0, 1, 1});
        assertTrue(device.await(1, 1, 0, 1, 0));
    }

    @Test
    public void releaseReturnsWhileARequestIsAnswered() throws Exception {
        connect(1);
        final RwcBridge bridge = rwc;
        // A link that never ends must not hold up tearDown as well.
        rwc = null;
        // The bridge's private connection object is read by reflection, so the test can hold its
        // lock.
        final Object link = ReflectionHelpers.getField(bridge, "connection");
        Thread closer = new Thread(() -> {
            // The release takes the link's lock just before the answer to the device's request does.
            synchronized (link) {
                try {
                    device.send(new byte[] {0, 0, 0, 1, 1});
                    // The pause gives the answer to the device's request time to start while the
                    // lock is still held.
                    Thread.sleep(200);
                } catch (Exception ex) {
                }
                bridge.release();
            }
        });
        closer.start();
        closer.join(5000);
        // release must finish within five seconds even though the lock is held, and the request
        // must still have been answered.
        assertFalse(closer.isAlive());
        assertTrue(device.await(1, 1, 0, 1, 0));
    }

    @Test
    public void inputmodeSendsTheLevelSetting() throws Exception {
        connect(1);
        rwc.inputmode(2);
        assertTrue(device.await(1, 0, 0, 3, 0x0b, 2));
    }

    @Test
    public void disconnectEndsQuietlyAndDeviceCloseIsReported() throws Exception {
        connect(1);
        rwc.disconnect();
        assertNull(rwc.device());
        for (int i = 0; i < 250 && device.linked(); i++) {
            Thread.sleep(20);
        }
        assertFalse(device.linked());
        // The second connect needs count 2 because the first "found" and "connected" replies are
        // still in the messages.
        connect(2);
        // A disconnect asked for by the page posts no "closed" message; only a close from the
        // device does.
        assertFalse(Page.messages().toString().contains("rwc\fclosed\f"));
        device.closeLink();
        await("rwc\fclosed\f", 1);
        assertNull(rwc.device());
    }

    @Test
    public void payloadOver0x8000DropsTheLink() throws Exception {
        connect(1);
        // A 4-byte header plus the largest allowed payload of 0x8000 bytes; the header's length is
        // set by byte 2.
        byte[] largest = new byte[4 + 0x8000];
        largest[0] = 2;
        largest[2] = (byte) 0x80;
        device.send(largest);
        // 12 characters of "rwc\fmessage\f" plus two hex digits for each of the 0x8000 bytes give
        // 12 + 0x10000.
        assertEquals(12 + 0x10000, await("rwc\fmessage\f", 1).get(0).length());
        // This header declares one byte more than the largest payload, and the bridge answers by
        // closing the link.
        device.send(new byte[] {2, 0, (byte) 0x80, 1});
        await("rwc\fclosed\f", 1);
    }
}
