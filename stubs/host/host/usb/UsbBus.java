package host.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the parts of the USB bus that Robolectric's ShadowUsbDeviceConnection and
 * ShadowUsbRequest leave out: a device's answers to descriptor reads (getRawDescriptors and
 * GET_DESCRIPTOR control transfers, from the descriptors a test gives for the device), bulk OUT
 * requests (their bytes go to the connection's outgoing data stream, as bulkTransfer's do, after
 * queue has returned; they complete once taken or cancelled), bulk IN transfers (they take what
 * writeIncomingData gave, the data the device sends on its IN endpoint, waiting at most their
 * timeout), and requestWait as Android's: it hands a completed request of the connection to
 * whichever thread asks.
 * <p>
 * Installed for every test through robolectric.properties (the nested Connection shadows
 * UsbDeviceConnection, Request shadows UsbRequest); each test starts with none of an earlier one.
 */
public class UsbBus {

    private static final Map<String, Map<Integer, byte[]>> descriptors = new HashMap<String, Map<Integer, byte[]>>();
    private static final Map<String, UsbDeviceConnection> connections = new HashMap<String, UsbDeviceConnection>();
    private static Object application = null;

    /**
     * Gives the descriptor that device answers for GET_DESCRIPTOR with value (descriptor type in
     * the high byte, index in the low byte); value 0x100, the device descriptor, is also what
     * getRawDescriptors returns.
     */
    public static synchronized void setDescriptor(UsbDevice device, int value, byte[] descriptor) {
        forThisTest();
        Map<Integer, byte[]> map = descriptors.get(device.getDeviceName());
        if (map == null) {
            map = new HashMap<Integer, byte[]>();
            descriptors.put(device.getDeviceName(), map);
        }
        map.put(value, descriptor);
    }

    /** The connection last opened to device, or null. */
    public static synchronized UsbDeviceConnection connection(UsbDevice device) {
        forThisTest();
        return connections.get(device.getDeviceName());
    }

    private static synchronized byte[] descriptor(UsbDevice device, int value) {
        forThisTest();
        Map<Integer, byte[]> map = descriptors.get(device.getDeviceName());
        return map == null ? null : map.get(value);
    }

    /**
     * Robolectric does not reset custom shadows, so what an earlier test (another application)
     * gave is dropped here, on the first call of each test.
     */
    private static synchronized void forThisTest() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            descriptors.clear();
            connections.clear();
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;
        private UsbDevice device;
        private boolean closed = false;
        /** Bytes the device has sent and no bulk IN transfer has taken yet. */
        private byte[] incoming = new byte[0];
        private final LinkedList<UsbRequest> completed = new LinkedList<UsbRequest>();

        @Implementation
        protected void __constructor__(UsbDevice usbDevice) {
            Shadow.invokeConstructor(UsbDeviceConnection.class, real, ClassParameter.from(UsbDevice.class, usbDevice));
            device = usbDevice;
            synchronized (UsbBus.class) {
                forThisTest();
                connections.put(usbDevice.getDeviceName(), real);
            }
        }

        /** A device given no device descriptor answers one of zeros (no product string). */
        @Implementation
        protected byte[] getRawDescriptors() {
            byte[] result = descriptor(device, 0x100);
            return result == null ? new byte[18] : result.clone();
        }

        /** GET_DESCRIPTOR of a descriptor the device was not given stalls (-1). */
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (requestType != UsbConstants.USB_DIR_IN || request != 6) {
                return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
            }
            byte[] result = descriptor(device, value);
            if (result == null) {
                return -1;
            }
            int count = Math.min(length, result.length);
            System.arraycopy(result, 0, buffer, 0, count);
            return count;
        }

        @Override
        public synchronized void writeIncomingData(byte[] data) {
            byte[] joined = Arrays.copyOf(incoming, incoming.length + data.length);
            System.arraycopy(data, 0, joined, incoming.length, data.length);
            incoming = joined;
            notifyAll();
        }

        /**
         * A bulk IN transfer waits at most timeout milliseconds (none for 0) for data and takes up
         * to length bytes of it; -1 when none came or the connection is closed.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            synchronized (this) {
                await(() -> incoming.length > 0, timeout);
                if (incoming.length == 0 || closed) {
                    return -1;
                }
                int count = Math.min(length, incoming.length);
                System.arraycopy(incoming, 0, buffer, 0, count);
                incoming = Arrays.copyOfRange(incoming, count, incoming.length);
                return count;
            }
        }

        synchronized void complete(UsbRequest request) {
            completed.add(request);
            notifyAll();
        }

        /** Waits for a request of this connection to complete; null once the connection is closed. */
        @Implementation
        protected synchronized UsbRequest requestWait() {
            await(() -> !completed.isEmpty(), 0);
            return closed ? null : completed.poll();
        }

        /**
         * Waits, holding the lock, until ready or closed or timeout milliseconds have passed (none
         * for 0). As on a device, an interrupt does not end the wait; it stays set for after.
         */
        private void await(BooleanSupplier ready, int timeout) {
            long end = System.currentTimeMillis() + timeout;
            boolean interrupted = false;
            while (!ready.getAsBoolean() && !closed && (timeout == 0 || System.currentTimeMillis() < end)) {
                try {
                    wait(timeout == 0 ? 0 : Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        @Implementation
        protected synchronized void close() {
            closed = true;
            notifyAll();
        }

        public boolean isClosed() {
            return closed;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @RealObject
        private UsbRequest real;
        private UsbDeviceConnection connection = null;
        private UsbEndpoint endpoint = null;
        private Thread transfer = null;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
            return true;
        }

        /**
         * As on Android, returns at once and sends the bytes to the bulk OUT endpoint meanwhile;
         * the request completes when the device has taken them (a device that takes no more, its
         * outgoing data stream full and unread, leaves it pending) or when it is cancelled.
         */
        @Implementation
        protected synchronized boolean queue(ByteBuffer buffer, final int length) {
            final byte[] data = new byte[length];
            buffer.get(data);
            transfer = new Thread() {
                @Override
                public void run() {
                    // The request's own buffer is never written: an IN request here takes the
                    // device's bytes and drops them, where Android fills the buffer.
                    connection.bulkTransfer(endpoint, data, length, 0);
                    ((Connection) Shadow.extract(connection)).complete(real);
                }
            };
            transfer.setDaemon(true);
            transfer.start();
            return true;
        }

        /** Cancels a pending transfer, which then completes (unsent), as on Android. */
        @Implementation
        protected synchronized boolean cancel() {
            if (transfer == null || !transfer.isAlive()) {
                return false;
            }
            transfer.interrupt();
            return true;
        }
    }
}
