package host.midi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Android's MIDI service (MidiService in system_server with the device servers and
 * port pipes behind it), which Robolectric does not publish: getSystemService(MIDI_SERVICE) then
 * gives a MidiManager that lists the virtual devices added here, calls device callbacks when one is
 * added or removed, and opens them (also by BluetoothDevice); what an app sends to an input port
 * reaches the device, and what the device sends leaves its output ports.
 * <p>
 * Installed for every test through robolectric.properties: this class shadows MidiManager, and
 * the nested Publisher (ServiceManager, publishing "midi"; all else is Robolectric's
 * ShadowServiceManager), Device (MidiDevice), InputPort (MidiInputPort) and OutputPort
 * (MidiOutputPort). There are no devices until a test adds them; each test starts with none.
 */
@Implements(MidiManager.class)
public class MidiService {

    private static final List<VirtualDevice> devices = new ArrayList<VirtualDevice>();
    private static final Map<String, VirtualDevice> bluetoothDevices = new LinkedHashMap<String, VirtualDevice>();
    private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<MidiManager.DeviceCallback, Handler>();
    private static int lastId = 0;
    private static Object application = null;

    /**
     * A MIDI device on the far side of the service: it records what reaches its input ports and
     * sends bytes out of its output ports to every receiver connected there.
     */
    public static final class VirtualDevice {
        public final MidiDeviceInfo info;
        private final ByteArrayOutputStream[] received;
        private final List<OutputPort> outputPorts = new CopyOnWriteArrayList<OutputPort>();
        private int clients = 0;

        VirtualDevice(int type, int inputPorts, int outputPorts, Bundle properties) {
            this.info = new MidiDeviceInfo(type, ++lastId, inputPorts, outputPorts, null, null, properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
            this.received = new ByteArrayOutputStream[inputPorts];
            for (int i = 0; i < inputPorts; i++) {
                this.received[i] = new ByteArrayOutputStream();
            }
        }

        /** Every byte sent so far to input port port. */
        public synchronized byte[] received(int port) {
            return received[port].toByteArray();
        }

        /** Sends data out of output port port, with timestamp in nanoseconds. */
        public void send(int port, byte[] data, long timestamp) throws IOException {
            // Receivers are called at once on the calling thread; on Android the bytes reach them
            // through a pipe, on the output port's own thread.
            for (OutputPort outputPort : outputPorts) {
                if (outputPort.port == port) {
                    for (MidiReceiver receiver : outputPort.receivers) {
                        receiver.send(data, 0, data.length, timestamp);
                    }
                }
            }
        }

        /** Whether an app holds the device open. */
        public synchronized boolean isOpen() {
            return clients > 0;
        }
    }

    /** Adds a device (TYPE_USB or TYPE_VIRTUAL) named name, telling every device callback. */
    public static VirtualDevice addDevice(int type, String name, int inputPorts, int outputPorts) {
        forThisTest();
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, name);
        VirtualDevice device = new VirtualDevice(type, inputPorts, outputPorts, properties);
        list(device);
        return device;
    }

    /**
     * A Bluetooth MIDI device in range (one port each way): as on Android, it is added when it is
     * opened through openBluetoothDevice and removed when its last user closes it.
     */
    public static VirtualDevice addBluetoothDevice(BluetoothDevice bluetoothDevice, String name) {
        forThisTest();
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        properties.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, bluetoothDevice);
        VirtualDevice device = new VirtualDevice(MidiDeviceInfo.TYPE_BLUETOOTH, 1, 1, properties);
        synchronized (MidiService.class) {
            bluetoothDevices.put(bluetoothDevice.getAddress(), device);
        }
        return device;
    }

    /** Removes the device (as when it is unplugged), telling every device callback. */
    public static void removeDevice(final VirtualDevice device) {
        forThisTest();
        synchronized (MidiService.class) {
            if (!devices.remove(device)) {
                return;
            }
        }
        for (final Map.Entry<MidiManager.DeviceCallback, Handler> entry : callbacksNow()) {
            deliver(entry.getValue(), new Runnable() {
                public void run() {
                    entry.getKey().onDeviceRemoved(device.info);
                }
            });
        }
    }

    private static void list(final VirtualDevice device) {
        synchronized (MidiService.class) {
            devices.add(device);
        }
        for (final Map.Entry<MidiManager.DeviceCallback, Handler> entry : callbacksNow()) {
            deliver(entry.getValue(), new Runnable() {
                public void run() {
                    entry.getKey().onDeviceAdded(device.info);
                }
            });
        }
    }

    private static synchronized List<Map.Entry<MidiManager.DeviceCallback, Handler>> callbacksNow() {
        return new ArrayList<Map.Entry<MidiManager.DeviceCallback, Handler>>(callbacks.entrySet());
    }

    // As on Android, a null handler leaves the calling thread unspecified; this one is used.
    private static void deliver(Handler handler, Runnable runnable) {
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private static void deliverOpened(final MidiManager.OnDeviceOpenedListener listener, final VirtualDevice device, Handler handler) {
        deliver(handler, new Runnable() {
            public void run() {
                listener.onDeviceOpened(device == null ? null : open(device));
            }
        });
    }

    private static MidiDevice open(VirtualDevice device) {
        synchronized (device) {
            device.clients++;
        }
        MidiDevice midiDevice = ReflectionHelpers.callConstructor(MidiDevice.class,
                ClassParameter.from(MidiDeviceInfo.class, device.info),
                ClassParameter.from(IMidiDeviceServer.class, null),
                ClassParameter.from(IMidiManager.class, null),
                ClassParameter.from(IBinder.class, null),
                ClassParameter.from(IBinder.class, null));
        ((Device) Shadow.extract(midiDevice)).device = device;
        return midiDevice;
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        forThisTest();
        synchronized (MidiService.class) {
            callbacks.put(callback, handler);
        }
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        forThisTest();
        synchronized (MidiService.class) {
            callbacks.remove(callback);
        }
    }

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        forThisTest();
        synchronized (MidiService.class) {
            MidiDeviceInfo[] infos = new MidiDeviceInfo[devices.size()];
            for (int i = 0; i < infos.length; i++) {
                infos[i] = devices.get(i).info;
            }
            return infos;
        }
    }

    /** A device that is not listed is reported to the listener as null. */
    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        forThisTest();
        VirtualDevice found = null;
        synchronized (MidiService.class) {
            for (VirtualDevice device : devices) {
                if (device.info.equals(info)) {
                    found = device;
                }
            }
        }
        deliverOpened(listener, found, handler);
    }

    /** A device out of range is reported to the listener as null. */
    @Implementation
    protected void openBluetoothDevice(BluetoothDevice bluetoothDevice, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        forThisTest();
        VirtualDevice device;
        boolean listed;
        synchronized (MidiService.class) {
            device = bluetoothDevices.get(bluetoothDevice.getAddress());
            listed = devices.contains(device);
        }
        if (device != null && !listed) {
            list(device);
        }
        deliverOpened(listener, device, handler);
    }

    /**
     * Robolectric does not reset custom shadows, so the devices and callbacks of an earlier test
     * (another application) are dropped here, on the first call of each test.
     */
    private static synchronized void forThisTest() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            devices.clear();
            bluetoothDevices.clear();
            callbacks.clear();
        }
    }

    /** Publishes the "midi" binder, which the shadowed MidiManager never calls. */
    @Implements(ServiceManager.class)
    public static class Publisher extends ShadowServiceManager {
        @Implementation
        protected static IBinder getService(String name) {
            // A fresh empty Binder on each call, not the binder of the system's MIDI service.
            return Context.MIDI_SERVICE.equals(name) ? new Binder() : ShadowServiceManager.getService(name);
        }
    }

    @Implements(MidiDevice.class)
    public static class Device {
        VirtualDevice device;
        private boolean closed = false;

        /**
         * Empty, unlike Android's, which keeps info and the server; open() sets device just after,
         * and every method here needs it.
         */
        @Implementation
        protected void __constructor__(MidiDeviceInfo info, IMidiDeviceServer server, IMidiManager manager, IBinder clientToken, IBinder deviceToken) {
        }

        @Implementation
        protected MidiDeviceInfo getInfo() {
            return device.info;
        }

        @Implementation
        protected MidiInputPort openInputPort(int port) {
            // A second open of an input port that is already open succeeds here; Android gives
            // null until the first one is closed.
            if (closed || port < 0 || port >= device.info.getInputPortCount()) {
                return null;
            }
            MidiInputPort inputPort = ReflectionHelpers.callConstructor(MidiInputPort.class,
                    ClassParameter.from(IMidiDeviceServer.class, null),
                    ClassParameter.from(IBinder.class, null),
                    ClassParameter.from(FileDescriptor.class, null),
                    ClassParameter.from(int.class, port));
            InputPort shadow = Shadow.extract(inputPort);
            shadow.device = device;
            shadow.port = port;
            return inputPort;
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int port) {
            if (closed || port < 0 || port >= device.info.getOutputPortCount()) {
                return null;
            }
            MidiOutputPort outputPort = ReflectionHelpers.callConstructor(MidiOutputPort.class,
                    ClassParameter.from(IMidiDeviceServer.class, null),
                    ClassParameter.from(IBinder.class, null),
                    ClassParameter.from(FileDescriptor.class, null),
                    ClassParameter.from(int.class, port));
            OutputPort shadow = Shadow.extract(outputPort);
            shadow.port = port;
            shadow.device = device;
            device.outputPorts.add(shadow);
            return outputPort;
        }

        /** A Bluetooth device is removed when its last user closes it, as on Android. */
        @Implementation
        protected void close() {
            if (closed) {
                return;
            }
            closed = true;
            boolean last;
            synchronized (device) {
                last = --device.clients == 0;
            }
            if (last && device.info.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
                removeDevice(device);
            }
        }
    }

    @Implements(MidiInputPort.class)
    public static class InputPort {
        VirtualDevice device;
        int port;
        private boolean closed = false;

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            if (closed) {
                throw new IOException("port closed");
            }
            synchronized (device) {
                device.received[port].write(msg, offset, count);
            }
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }

    @Implements(MidiOutputPort.class)
    public static class OutputPort {
        VirtualDevice device;
        int port;
        final List<MidiReceiver> receivers = new CopyOnWriteArrayList<MidiReceiver>();

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            receivers.add(receiver);
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            receivers.remove(receiver);
        }

        @Implementation
        protected void close() {
            receivers.clear();
            device.outputPorts.remove(this);
        }
    }
}
