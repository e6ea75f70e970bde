/*
 * Robolectric tests of the MIDIDriver service with devices added through MidiService. start
 * registers a receiver for the "MIDIServer." broadcasts, launches the page, then binds the
 * requested service and returns the object from its binder's getService after running the main
 * looper. got then holds each broadcast as one string. Tests open endpoints found by uid and push
 * bytes from the device side with synth.send. They check listing and removal, and how INPUT
 * broadcasts handle running status, split messages, realtime bytes inside sysex and the sysex
 * length bound.
 */
package jp.co.solritec.MIDIClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import app.bridge.AppBridge;
import host.midi.MidiService;
import jp.co.solritec.quattro.MainActivity;
import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class MIDIDriverTest {

    /** The MIDIServer broadcasts, as "ACTION uid hexdata msec" or "ACTION [uids]". */
    public static final List<String> got = new ArrayList<String>();
    /**
     * Actions start with "MIDIServer.", eleven characters, which substring(11) drops. uids are
     * sorted through a TreeSet so the string does not depend on their order in the extra, and msec
     * shows -1 when that extra is missing.
     */
    public static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction().substring(11);
            if (intent.hasExtra("uids")) s += " " + new TreeSet<String>(Arrays.asList(intent.getStringArrayExtra("uids")));
            if (intent.hasExtra("data")) s += " " + intent.getStringExtra("uid") + " " + hex(intent.getByteArrayExtra("data")) + " " + intent.getLongExtra("msec", -1);
            got.add(s);
        }
    };
    /**
     * Static so that a test calling start directly can reach the launched activity, as the
     * Bluetooth test does for its bridge and MIDI service.
     */
    public static MainActivity activity;
    MidiService.VirtualDevice synth;

    /** Starts the app, taking the MIDIServer broadcasts, and binds service as the app does. */
    @SuppressWarnings("unchecked")
    public static <T> T start(Class<?> service) {
        got.clear();
        final IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"ADD", "REMOVE_IN", "REMOVE_OOT", "REMOVE", "INPUT"}) filter.addAction("MIDIServer." + a);
        // Page.launch starts a new broadcast manager; this runs first when the launch runs the looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
            }
        });
        activity = Page.launch();
        // A one-element array lets the anonymous connection hand the service back to this method.
        final Object[] bound = new Object[1];
        activity.bindService(new Intent(activity, service), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // getService is found by reflection on the binder's class, so start works with
                    // any service whose binder has a public getService.
                    bound[0] = binder.getClass().getMethod("getService").invoke(binder);
                } catch (Exception ex) {
                    throw new AssertionError(ex);
                }
            }
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        // Running the looper delivers onServiceConnected; without it, bound[0] would still be null
        // here.
        idle();
        return (T) bound[0];
    }

    /** Lists Synth (one input, two outputs) and starts the app. */
    MIDIDriver startSynth() {
        synth = MidiService.addDevice(MidiDeviceInfo.TYPE_USB, "Synth", 1, 2);
        return start(MIDIDriver.class);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        // %02x prints a byte as two digits of its unsigned value, so the byte -16 prints "f0".
        for (byte b : data) s.append(String.format("%02x", b));
        return s.toString();
    }

    /**
     * Each int is cut to its low eight bits, so 0xf0 becomes the byte -16.
     */
    public static byte[] b(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    /** F0, 600 data bytes of value and F7; when bounded, the first 511 bytes and F7. */
    public static byte[] sysex(int value, boolean bounded) {
        // The 602-byte form is F0, 600 values and F7; the 512-byte form is F0, 510 values and F7,
        // which is what a long sysex is expected to be cut to.
        byte[] data = new byte[bounded ? 512 : 602];
        Arrays.fill(data, (byte) value);
        data[0] = (byte) 0xf0;
        data[data.length - 1] = (byte) 0xf7;
        return data;
    }

    public static HashMap<String, Object> uid(String uid) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("MIDIEndpointUIDKey", uid);
        return properties;
    }

    /** Each endpoint as "device|entity|uid|index", sorted. */
    public static String infos(List<HashMap<String, Object>> infos) {
        TreeSet<String> set = new TreeSet<String>();
        for (HashMap<String, Object> i : infos) {
            set.add(i.get("MIDIDeviceNameKey") + "|" + i.get("MIDIEntityNameKey") + "|" + i.get("MIDIEndpointUIDKey") + "|" + i.get("MIDIEndpointIndexKey"));
        }
        return set.toString();
    }

    @Test
    public void devicesPresentAtStartAndAddedLaterAreListed() {
        MIDIDriver driver = startSynth();
        MidiService.addDevice(MidiDeviceInfo.TYPE_VIRTUAL, "Pad", 1, 1);
        idle();
        assertEquals(Arrays.asList("ADD", "ADD"), got);
        // Each uid holds the port index, the device name, a number per device and a side flag. The
        // number is 1 for Synth and 2 for Pad, which was added later. The flag is 1 for the
        // driver's output endpoints and 0 for its input ones. Synth's two outputs give two
        // endpoints and its one input gives one.
        assertEquals("[Pad|Pad|0:Pad:2:1|Pad, Synth|Synth #1|0:Synth:1:1|Synth #1, Synth|Synth #2|1:Synth:1:1|Synth #2]",
                infos(driver.getOutputEndpointInfos()));
        assertEquals("[Pad|Pad|0:Pad:2:0|Pad, Synth|Synth #1|0:Synth:1:0|Synth #1]", infos(driver.getInputEndpointInfos()));
    }

    @Test
    public void deviceBytesArriveAsInputAndSentBytesReachTheDevice() throws Exception {
        MIDIDriver driver = startSynth();
        // Only Synth's second output is opened, so the bytes on its port 0 at 9 ms produce
        // nothing.
        driver.findOutputEndpoint(uid("1:Synth:1:1")).open();
        MidiClientDevice.EndpointApi in = driver.findInputEndpoint(uid("0:Synth:1:0"));
        in.open();
        in.send(b(0x80, 0x3c, 0));
        // Clearing drops the ADD broadcast, so only INPUT ones are compared.
        got.clear();
        // Timestamps are in nanoseconds and msec shows milliseconds, so 5000000 gives 5. Running
        // status splits 90 3c 64 3e 50 into two note messages, and c0 05 is a two-byte message.
        synth.send(1, b(0x90, 0x3c, 0x64, 0x3e, 0x50, 0xc0, 0x05), 5000000L);
        // The sysex starts at 6 ms and ends in the next callback; it is broadcast whole, with that
        // callback's 7 ms.
        synth.send(1, b(0xf0, 0x7e, 0x7f), 6000000L);
        synth.send(1, b(0x09, 0x01, 0xf7), 7000000L);
        synth.send(1, b(0xfc), 8000000L);
        synth.send(0, b(0x90, 0x3c, 0x64), 9000000L);
        idle();
        assertEquals(Arrays.asList("INPUT 1:Synth:1:1 903c64 5", "INPUT 1:Synth:1:1 903e50 5", "INPUT 1:Synth:1:1 c005 5",
                "INPUT 1:Synth:1:1 f07e7f0901f7 7", "INPUT 1:Synth:1:1 fc 8"), got);
        // The bytes sent through the opened input endpoint arrive on Synth's input port 0.
        assertArrayEquals(b(0x80, 0x3c, 0), synth.received(0));
    }

    @Test
    public void removingADeviceClosesItsEndpointsAndBroadcastsTheirUids() throws Exception {
        MIDIDriver driver = startSynth();
        driver.findOutputEndpoint(uid("0:Synth:1:1")).open();
        MidiService.removeDevice(synth);
        idle();
        // Bytes sent after removal produce no INPUT broadcast.
        synth.send(0, b(0x90, 0x3c, 0x64), 0);
        idle();
        // REMOVE_IN carries the uids of the driver's output endpoints and REMOVE_OOT that of its
        // input, both before the final REMOVE.
        assertEquals(Arrays.asList("ADD", "REMOVE_IN [0:Synth:1:1, 1:Synth:1:1]", "REMOVE_OOT [0:Synth:1:0]", "REMOVE"), got);
        assertEquals("[][]", infos(driver.getOutputEndpointInfos()) + infos(driver.getInputEndpointInfos()));
        assertFalse(synth.isOpen());
    }

    /** The page's BLE list toggles a device: connect, then close. */
    @Test
    public void bluetoothDeviceIsOpenedAndClosedAgain() {
        String address = "12:34:56:78:9A:BC";
        // Bluetooth uids put the device address where the port index and name go: the address
        // followed by ":BLE:1" for output and ":BLE:0" for input.
        MidiService.VirtualDevice keys = MidiService.addBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), "Keys");
        MIDIDriver driver = start(MIDIDriver.class);
        AppBridge app = Page.bridge(activity, "app");
        // The first toggle connects and the second closes.
        app.toggleConnectBLEDevice(address);
        idle();
        assertEquals("[Keys|Keys|12:34:56:78:9A:BC:BLE:1|12:34:56:78:9A:BC]", infos(driver.getOutputEndpointInfos()));
        assertEquals("[Keys|Keys|12:34:56:78:9A:BC:BLE:0|12:34:56:78:9A:BC]", infos(driver.getInputEndpointInfos()));
        app.toggleConnectBLEDevice(address);
        idle();
        assertEquals(Arrays.asList("ADD", "REMOVE_IN [12:34:56:78:9A:BC:BLE:1]", "REMOVE_OOT [12:34:56:78:9A:BC:BLE:0]", "REMOVE"), got);
        assertFalse(keys.isOpen());
        // After closing, the platform MIDI service lists no devices.
        assertEquals(0, ((MidiManager) activity.getSystemService(Context.MIDI_SERVICE)).getDevices().length);
    }

    @Test
    public void messageSplitAcrossCallbacksArrivesWhole() throws Exception {
        MIDIDriver driver = startSynth();
        driver.findOutputEndpoint(uid("0:Synth:1:1")).open();
        got.clear();
        synth.send(0, b(0x90), 0);
        // 90 arrives alone, then 3c 64 f2 10, then 20; the receiver joins 90 3c 64 and holds f2 10
        // until 20 completes the three-byte f2 message.
        synth.send(0, b(0x3c, 0x64, 0xf2, 0x10), 0);
        synth.send(0, b(0x20), 0);
        idle();
        assertEquals(Arrays.asList("INPUT 0:Synth:1:1 903c64 0", "INPUT 0:Synth:1:1 f21020 0"), got);
    }

    @Test
    public void receiverKeepsRunningStatusAndBoundsSysex() throws Exception {
        MIDIDriver driver = startSynth();
        MidiClientDevice.EndpointApi out = driver.findOutputEndpoint(uid("0:Synth:1:1"));
        out.open();
        got.clear();
        // 3c 40 has no status byte before it and is dropped.
        synth.send(0, b(0x3c, 0x40), 0);
        synth.send(0, sysex(1, false), 0);
        // The 40 right after the sysex is dropped too, so running status does not carry over a
        // sysex.
        synth.send(0, b(0x40, 0x90, 0x3c, 0x64), 0);
        // The realtime fa inside the sysex is broadcast on its own first, the sysex without it
        // follows, and 3e 50 after the closing f7 is dropped.
        synth.send(0, b(0xf0, 0x01, 0xfa, 0x02, 0xf7, 0x3e, 0x50), 0);
        out.close();
        out.open();
        // After reopening, 3e 50 without a status byte is dropped, and b0 07 64 passes.
        synth.send(0, b(0x3e, 0x50, 0xb0, 0x07, 0x64), 0);
        idle();
        assertEquals(Arrays.asList("INPUT 0:Synth:1:1 " + hex(sysex(1, true)) + " 0", "INPUT 0:Synth:1:1 903c64 0",
                "INPUT 0:Synth:1:1 fa 0", "INPUT 0:Synth:1:1 f00102f7 0", "INPUT 0:Synth:1:1 b00764 0"), got);
    }
}
