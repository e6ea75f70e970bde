/*
 * Drives the USB-MIDI host driver under Robolectric against a fake device whose descriptors are
 * served by UsbBus, and checks the endpoints it lists, the events it reports and the bytes it
 * writes. keys builds the device and its descriptors, cables sets each endpoint's cable count, and
 * startKeys attaches the device with permission before starting the driver, so the driver's
 * start-up scan finds it. Input is fed as raw 64-byte transfers through receive and collected from
 * the shared got list by arrived; output is read back from the connection's outgoing stream by
 * sent.
 */
package jp.co.solritec.USB;

import static jp.co.solritec.MIDIClient.MIDIDriverTest.b;
import static jp.co.solritec.MIDIClient.MIDIDriverTest.got;
import static jp.co.solritec.MIDIClient.MIDIDriverTest.hex;
import static jp.co.solritec.MIDIClient.MIDIDriverTest.idle;
import static jp.co.solritec.MIDIClient.MIDIDriverTest.infos;
import static jp.co.solritec.MIDIClient.MIDIDriverTest.start;
import static jp.co.solritec.MIDIClient.MIDIDriverTest.sysex;
import static jp.co.solritec.MIDIClient.MIDIDriverTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.usb.UsbBus;
import jp.co.solritec.MIDIClient.MidiClientDevice;

@RunWith(RobolectricTestRunner.class)
public class UsbHostMidiDriverTest {

    /**
     * Endpoint ids as the tests expect them: the first two fields match the vendor and product ids
     * given in keys, the sixth is 128 for IN endpoints and 0 for OUT, and the last is the cable; a
     * second IN endpoint changes the fourth field, as the first test shows.
     */
    static final String IN0 = "1410:290:1:0:2:128:0", IN1 = "1410:290:1:0:2:128:1";
    static final String OUT0 = "1410:290:1:0:2:0:0", OUT1 = "1410:290:1:0:2:0:1";
    /**
     * The Robolectric application and its UsbManager; the shadow of usb is where tests attach,
     * grant and remove devices.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final UsbManager usb = app.getSystemService(UsbManager.class);

    /** A USB-MIDI device, "Keys" in its product string, with bulk endpoints at addresses. */
    public static UsbDevice keys(int... addresses) {
        // Each address becomes one 64-byte bulk endpoint; bit 7 of the address (0x81, 0x83) marks
        // an IN endpoint and its absence (0x02) an OUT one, per the USB standard.
        Parcelable[] endpoints = new Parcelable[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            endpoints[i] = new UsbEndpoint(addresses[i], UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        }
        // One audio-class interface of subclass 3, the USB audio MIDI streaming subclass, carries
        // all the endpoints.
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midi.setEndpoints(endpoints);
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        config.setInterfaces(new Parcelable[] {midi});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1410, 290, UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0,
                "Maker", "Keys", "1.0", new UsbConfiguration[] {config}, "", false, false, true, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) { return ""; } });
        // Descriptor keys follow the USB GET_DESCRIPTOR value, type in the high byte and index in
        // the low: 0x100 is the device descriptor, whose byte 15 (iProduct) points at string 2,
        // and 0x302 is that string descriptor.
        byte[] descriptor = new byte[18];
        descriptor[15] = 2;
        UsbBus.setDescriptor(device, 0x100, descriptor);
        // A string descriptor is its length, type 3, then UTF-16LE text; the leading NUL encodes
        // to two bytes that are overwritten with those, giving 10 bytes for Keys.
        byte[] product = "\0Keys".getBytes(StandardCharsets.UTF_16LE);
        product[0] = (byte) product.length;
        product[1] = 3;
        UsbBus.setDescriptor(device, 0x302, product);
        return device;
    }

    /** The endpoint descriptors as the driver reads them, bNumEmbMIDIJack at byte 12. */
    static void cables(UsbDevice device, int address, int count) {
        byte[] descriptor = new byte[16];
        descriptor[12] = (byte) count;
        // 0x500 | address keys the endpoint descriptor for that address, type 5 in the high byte.
        UsbBus.setDescriptor(device, 0x500 | address, descriptor);
    }

    /** Keys with one IN and one OUT endpoint of two cables each, attached with permission. */
    UsbHostMidiDriver startKeys(UsbDevice device) {
        // Two cables on each endpoint make the driver list two inputs and two outputs, one per
        // cable.
        cables(device, 0x81, 2);
        cables(device, 0x02, 2);
        // Attaching before start lets the driver's start-up scan find the device without any
        // broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return start(UsbHostMidiDriver.class);
    }

    /** Sends packets in one 64-byte transfer (zero padded); waits for count messages, less msec. */
    static List<String> receive(UsbDevice device, int count, int... packets) throws Exception {
        got.clear();
        // The shadow connection queues the bytes for the driver to read; copyOf pads the transfer
        // to 64 bytes with all-zero packets, which yield no message.
        shadowOf(UsbBus.connection(device)).writeIncomingData(Arrays.copyOf(b(packets), 64));
        return arrived(count);
    }

    /** Waits for count messages since got was cleared, less msec. */
    static List<String> arrived(int count) throws Exception {
        // Polls every 10 ms for at most 3 seconds, running queued work through idle each time; a
        // count of 0 returns at once without idling, so receive(device, 0, ...) only queues its
        // transfer.
        for (long end = System.currentTimeMillis() + 3000; got.size() < count && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        List<String> result = new ArrayList<String>();
        // got is not cleared here, so the result holds everything since the last receive or
        // explicit clear, in arrival order.
        for (String s : got) result.add(s.substring(0, s.lastIndexOf(' ')));
        return result;
    }

    /** Waits for count bytes on the OUT endpoint. */
    public static String sent(UsbDevice device, int count) throws Exception {
        // Runs queued work first so the driver's writes reach the stream; bytes are then read one
        // at a time until count arrive or 3 seconds pass, so a short write shows as a shorter hex
        // string.
        idle();
        InputStream stream = shadowOf(UsbBus.connection(device)).getOutgoingDataStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long end = System.currentTimeMillis() + 3000; out.size() < count && System.currentTimeMillis() < end; ) {
            if (stream.available() > 0) out.write(stream.read());
            else Thread.sleep(10);
        }
        return hex(out.toByteArray());
    }

    @Test
    public void attachedDeviceWithPermissionIsScannedAtStart() {
        // 0x83 has no cable descriptor set and gets a single input; with two IN endpoints the
        // names gain #1 and #2, with two cables the suffixes (1) and (2), while the single OUT
        // endpoint gets only the cable suffix.
        UsbHostMidiDriver driver = startKeys(keys(0x81, 0x83, 0x02));
        assertEquals(Arrays.asList("ADD"), got);
        assertEquals("[Keys|Keys #1 (1)|" + IN0 + "|Keys #1 (1), Keys|Keys #1 (2)|" + IN1 + "|Keys #1 (2), Keys|Keys #2|1410:290:1:1:2:128:0|Keys #2]",
                infos(driver.getInputEndpointInfos()));
        assertEquals("[Keys|Keys (1)|" + OUT0 + "|Keys (1), Keys|Keys (2)|" + OUT1 + "|Keys (2)]", infos(driver.getOutputEndpointInfos()));
    }

    @Test
    public void deviceAttachedWithoutPermissionIsScannedWhenGranted() throws Exception {
        UsbHostMidiDriver driver = start(UsbHostMidiDriver.class);
        UsbDevice device = keys(0x81, 0x02);
        // Attached without permission, the driver reports nothing and asks for permission instead.
        shadowOf(usb).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertEquals("[][]", got + infos(driver.getInputEndpointInfos()));
        // FLAG_NO_CREATE returns the PendingIntent the driver made for its permission request;
        // sending it with EXTRA_PERMISSION_GRANTED acts as the user's grant.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, new Intent("jp.co.solritec.USB.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        assertEquals(Arrays.asList("ADD"), got);
        // With no cable descriptors the single IN endpoint gives one input without a suffix.
        assertEquals("[Keys|Keys|" + IN0 + "|Keys]", infos(driver.getInputEndpointInfos()));
    }

    @Test
    public void packetsArriveAsInputPerCableAndMidiLeavesAsPackets() throws Exception {
        UsbDevice device = keys(0x81, 0x02);
        UsbHostMidiDriver driver = startKeys(device);
        // Each packet's high nibble is the cable and its low nibble the USB-MIDI code index: 09 is
        // a note-on on cable 0, 14 a SysEx start or continue on cable 1, 0c a program change, 1f a
        // single byte and 15 a SysEx end; the real-time fa arrives before the SysEx it interrupts,
        // which is delivered whole once 15 ends it.
        assertEquals(Arrays.asList("INPUT " + IN0 + " 903c64", "INPUT " + IN0 + " c005", "INPUT " + IN1 + " fa", "INPUT " + IN1 + " f07e7f090102f7"),
                receive(device, 4, 0x09, 0x90, 0x3c, 0x64, 0x14, 0xf0, 0x7e, 0x7f, 0x0c, 0xc0, 0x05, 0, 0x14, 0x09, 0x01, 0x02,
                        0x1f, 0xfa, 0, 0, 0x15, 0xf7, 0, 0));
        // Running status: 3e 50 reuses 0x90, so it leaves as a second note-on 19903e50; the 6-byte
        // SysEx splits into 14 (start, three bytes) and 17 (end, three bytes), and fe becomes 1f,
        // all on cable 1: 5 packets, 20 bytes.
        driver.findOutputEndpoint(uid(OUT1)).onData(b(0x90, 0x3c, 0x64, 0x3e, 0x50, 0xf0, 0x01, 0x02, 0x03, 0x04, 0xf7, 0xfe));
        assertEquals("1990" + "3c64" + "19903e50" + "14f00102" + "170304f7" + "1ffe0000", sent(device, 20));
    }

    @Test
    public void inputKeepsArrivingWhileOutputIsSent() throws Exception {
        UsbDevice device = keys(0x81, 0x02);
        MidiClientDevice.EndpointApi out = startKeys(device).findOutputEndpoint(uid(OUT0));
        got.clear();
        StringBuilder packets = new StringBuilder();
        List<String> inputs = new ArrayList<String>();
        // Each round queues one note-on for output and one note-off transfer for input, so 16
        // rounds expect 64 outgoing bytes and 16 inputs, neither direction holding up the other.
        for (int i = 0; i < 16; i++) {
            out.onData(b(0x90, i, 0x64));
            shadowOf(UsbBus.connection(device)).writeIncomingData(Arrays.copyOf(b(0x08, 0x80, i, 0), 64));
            idle();
            packets.append(hex(b(0x09, 0x90, i, 0x64)));
            inputs.add("INPUT " + IN0 + " " + hex(b(0x80, i, 0)));
        }
        assertEquals(packets.toString(), sent(device, 64));
        assertEquals(inputs, arrived(16));
    }

    @Test
    public void detachingBroadcastsRemovalsAndClosesTheConnection() {
        UsbDevice device = keys(0x81, 0x02);
        UsbHostMidiDriver driver = startKeys(device);
        shadowOf(usb).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        // After the ADD from the start, removal is reported as inputs, then outputs, then the
        // device.
        assertEquals(Arrays.asList("ADD", "REMOVE_IN [" + IN0 + ", " + IN1 + "]", "REMOVE_OOT [" + OUT0 + ", " + OUT1 + "]", "REMOVE"), got);
        assertEquals("[][]", infos(driver.getInputEndpointInfos()) + infos(driver.getOutputEndpointInfos()));
        assertTrue(((UsbBus.Connection) Shadow.extract(UsbBus.connection(device))).isClosed());
    }

    @Test
    public void packetsFollowCodeIndexAndCableRules() throws Exception {
        UsbDevice device = keys(0x81, 0x02);
        UsbHostMidiDriver driver = startKeys(device);
        int[] packets = new int[64];
        // Every packet is code index 4 on cable 0 carrying 01 01 01; only the first transfer has
        // f0, so 13 transfers build one long SysEx without ending it.
        for (int i = 0; i < 64; i++) packets[i] = i % 4 == 0 ? 0x04 : 0x01;
        packets[1] = 0xf0;
        // A count of 0 does not wait; nothing arrives until the SysEx ends in the last transfer
        // below.
        receive(device, 0, packets);
        packets[1] = 0x01;
        for (int i = 0; i < 12; i++) receive(device, 0, packets);
        // 06 ends cable 0's SysEx with two bytes; 14 and 16 give a SysEx on cable 1 and 17 a
        // three-byte one; 59 on cable 5, beyond the two cables, is dropped, as are 14 and 15
        // continuing a SysEx never started; 02 gives f3 01 and 05 the single f6.
        assertEquals(Arrays.asList("INPUT " + IN0 + " " + hex(sysex(1, true)), "INPUT " + IN1 + " f0010203f7", "INPUT " + IN1 + " f004f7",
                "INPUT " + IN0 + " f301", "INPUT " + IN0 + " f6"),
                receive(device, 5, 0x06, 0x01, 0xf7, 0, 0x14, 0xf0, 0x01, 0x02, 0x16, 0x03, 0xf7, 0, 0x17, 0xf0, 0x04, 0xf7,
                        0x59, 0x90, 0x3c, 0x64, 0x14, 0x05, 0x06, 0x07, 0x15, 0xf7, 0, 0, 0x02, 0xf3, 0x01, 0, 0x05, 0xf6, 0, 0));
        driver.findOutputEndpoint(uid(OUT0)).onData(sysex(2, false));
        // 684 bytes are 171 packets on cable 0, starting with code index 04 and closing with 06,
        // two data bytes then padding.
        String sent = sent(device, 684);
        assertEquals(684 * 2, sent.length());
        assertEquals("04f00202" + "04020202", sent.substring(0, 16));
        assertEquals("04020202" + "0602f700", sent.substring(sent.length() - 16));
    }

    @Test
    public void updatingDevicesAgainAddsNoSecondPorts() {
        UsbHostMidiDriver driver = startKeys(keys(0x81, 0x02));
        // A second scan of the same device must not duplicate its ports.
        driver.updateDevices();
        assertEquals(2, driver.getInputEndpointInfos().size());
        assertEquals(2, driver.getOutputEndpointInfos().size());
    }

    @Test
    public void messageSplitAcrossOnDataLeavesWhole() throws Exception {
        UsbDevice device = keys(0x81, 0x02);
        MidiClientDevice.EndpointApi out = startKeys(device).findOutputEndpoint(uid(OUT0));
        // Bytes are held across onData calls until a message is complete: 90 3c 64 becomes
        // 09903c64, and f2 10 20, a three-byte system common message, becomes 03f21020.
        out.onData(b(0x90));
        out.onData(b(0x3c, 0x64, 0xf2, 0x10));
        out.onData(b(0x20));
        assertEquals("09903c64" + "03f21020", sent(device, 8));
    }

    /** Also a service destroyed before it was started. */
    @Test
    public void destroyingTheServiceClosesTheDevices() {
        UsbDevice device = keys(0x81, 0x02);
        // onDestroy closes the open connection; the second service is destroyed right after
        // create, before any start, and must not throw.
        startKeys(device).onDestroy();
        assertTrue(((UsbBus.Connection) Shadow.extract(UsbBus.connection(device))).isClosed());
        Robolectric.buildService(UsbHostMidiDriver.class).create().destroy();
    }

    @Test
    public void cableCountStaysWithinOneToSixteen() {
        UsbHostMidiDriver driver = Robolectric.buildService(UsbHostMidiDriver.class).create().get();
        UsbDevice device = keys(0x81);
        UsbEndpoint endpoint = device.getInterface(0).getEndpoint(0);
        StringBuilder counts = new StringBuilder();
        // Jack counts 3, 0, 17 and 0xff give 3, 1, 16 and 1: zero falls back to one and 17 is
        // capped at sixteen.
        for (int jacks : new int[] {3, 0, 17, 0xff}) {
            cables(device, 0x81, jacks);
            counts.append(driver.getCableCount(usb.openDevice(device), endpoint)).append(' ');
        }
        // A 12-byte descriptor ends before byte 12, so the count falls back to one as well.
        UsbBus.setDescriptor(device, 0x581, new byte[12]);
        counts.append(driver.getCableCount(usb.openDevice(device), endpoint));
        assertEquals("3 1 16 1 1", counts.toString());
    }
}
