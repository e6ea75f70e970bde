/*
 * Tests UsbBulkWriter against the shadowed USB bus: writer() opens and claims a test device and
 * builds a writer on its bulk OUT endpoint. One test checks that messages larger than a packet
 * arrive whole and in order; the other blocks a transfer and checks stopTransfers still returns.
 */
package usb.midi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;

import host.usb.UsbBus;
import jp.co.solritec.MIDIClient.MIDIDriverTest;
import jp.co.solritec.USB.UsbHostMidiDriverTest;

@RunWith(RobolectricTestRunner.class)
public class UsbBulkWriterTest {

    /** A writer to the bulk OUT endpoint of device, in packets of size bytes. */
    static UsbBulkWriter writer(UsbDevice device, int size) {
        UsbDeviceConnection connection = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).openDevice(device);
        connection.claimInterface(device.getInterface(0), true);
        // Address 0x02 has bit 7 clear, so the endpoint is OUT; size sets the packet length the
        // writer splits data into.
        return new UsbBulkWriter(connection, new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, size, 0));
    }

    @Test
    public void dataLongerThanAPacketGoesOutWhole() throws Exception {
        UsbDevice device = UsbHostMidiDriverTest.keys(0x02);
        UsbBulkWriter writer = writer(device, 8);
        Handler handler = writer.getHandler();
        byte[] data = new byte[36];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // Both messages (20 and 16 bytes) exceed the 8-byte packet, so each must be split and
        // rejoined to total 36 bytes.
        handler.sendMessage(Message.obtain(handler, 0, Arrays.copyOf(data, 20)));
        handler.sendMessage(Message.obtain(handler, 0, Arrays.copyOfRange(data, 20, 36)));
        assertEquals(MIDIDriverTest.hex(data), UsbHostMidiDriverTest.sent(device, 36));
        writer.stopTransfers();
    }

    /** Nothing takes the bytes sent: the stream fills at 1024 and the next transfer never completes. */
    @Test
    public void stopEndsATransferThatNeverCompletes() throws Exception {
        UsbDevice device = UsbHostMidiDriverTest.keys(0x02);
        final UsbBulkWriter writer = writer(device, 64);
        // 1100 bytes exceed the 1024 the unread stream holds, so one transfer is left pending.
        writer.getHandler().sendMessage(Message.obtain(writer.getHandler(), 0, new byte[1100]));
        MIDIDriverTest.idle();
        InputStream stream = shadowOf(UsbBus.connection(device)).getOutgoingDataStream();
        // Poll for up to three seconds until the stream is full, then pause so the stuck transfer
        // is under way.
        for (long end = System.currentTimeMillis() + 3000; stream.available() < 1024 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        Thread.sleep(200);
        // A daemon thread runs stopTransfers, so a hang fails the assertion instead of blocking
        // the test run.
        Thread stop = new Thread(writer::stopTransfers);
        stop.setDaemon(true);
        stop.start();
        stop.join(3000);
        assertFalse(stop.isAlive());
    }
}
