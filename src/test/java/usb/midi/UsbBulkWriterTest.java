package usb.midi;

import static org.junit.Assert.assertEquals;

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

import java.util.Arrays;

import jp.co.solritec.MIDIClient.MIDIDriverTest;
import jp.co.solritec.USB.UsbHostMidiDriverTest;

@RunWith(RobolectricTestRunner.class)
public class UsbBulkWriterTest {

    @Test
    public void dataLongerThanAPacketGoesOutWhole() throws Exception {
        UsbDevice device = UsbHostMidiDriverTest.keys(0x02);
        UsbDeviceConnection connection = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).openDevice(device);
        connection.claimInterface(device.getInterface(0), true);
        UsbBulkWriter writer = new UsbBulkWriter(connection, new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0));
        Handler handler = writer.getHandler();
        byte[] data = new byte[36];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        handler.sendMessage(Message.obtain(handler, 0, Arrays.copyOf(data, 20)));
        handler.sendMessage(Message.obtain(handler, 0, Arrays.copyOfRange(data, 20, 36)));
        assertEquals(MIDIDriverTest.hex(data), UsbHostMidiDriverTest.sent(device, 36));
        writer.stopTransfers();
    }
}
