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
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the parts of the USB bus that Robolectric's ShadowUsbDeviceConnection and
 * ShadowUsbRequest leave out: a device's answers to descriptor reads (getRawDescriptors and
 * GET_DESCRIPTOR control transfers, from the descriptors a test gives for the device), bulk OUT
 * requests (their bytes go to the connection's outgoing data stream, as bulkTransfer's do), and
 * requestWait giving each thread the request it queued, so a reader and a writer can share one
 * connection. Incoming data is Robolectric's: writeIncomingData feeds the bulk IN request.
 * <p>
 * Installed for every test through robolectric.properties (the nested Connection shadows
 * UsbDeviceConnection, Request shadows UsbRequest); each test starts with none of an earlier one.
 */
public class UsbBus {

    private static final Map<String, Map<Integer, byte[]>> descriptors = new HashMap<String, Map<Integer, byte[]>>();
    private static final Map<String, UsbDeviceConnection> connections = new HashMap<String, UsbDeviceConnection>();
    private static final ThreadLocal<UsbRequest> completed = new ThreadLocal<UsbRequest>();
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

        @Implementation
        protected UsbRequest requestWait() {
            UsbRequest request = completed.get();
            completed.remove();
            return request != null ? request : super.requestWait();
        }

        @Implementation
        protected void close() {
            closed = true;
        }

        public boolean isClosed() {
            return closed;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @RealObject
        private UsbRequest real;
        private UsbDeviceConnection outConnection = null;
        private UsbEndpoint outEndpoint = null;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outConnection = connection;
                outEndpoint = endpoint;
                return true;
            }
            return super.initialize(connection, endpoint);
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            boolean done;
            if (outEndpoint != null) {
                byte[] data = new byte[length];
                buffer.get(data);
                done = outConnection.bulkTransfer(outEndpoint, data, length, 0) == length;
            } else {
                done = super.queue(buffer, length);
            }
            if (done) {
                completed.set(real);
            }
            return done;
        }
    }
}
