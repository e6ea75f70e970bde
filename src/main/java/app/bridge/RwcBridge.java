/*
 * Exposes a device link to page script under the name "rwc". Script starts discovery, connects
 * with a JSON description of a found device, sends hex-encoded control bytes, and tunes input
 * level, idle limit and connect timeout. The constructor wires one DiscoveryEvents object to the
 * discovery client and one ConnectionEvents object as both state listener and control-message
 * sink, so each of these callbacks returns to script as a form-feed separated message passed to
 * evaluateScript. release detaches these listeners, then tears both objects down and leaves the
 * fields null.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import device.link.ConnectionStateListener;
import device.link.DeviceFoundListener;
import device.link.DiscoveryClient;
import device.link.MessageListener;
import device.link.RwcConnection;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RwcBridge extends BridgeModule {
    private final String moduleName = "rwc";
    private DiscoveryClient discoverer = null;
    private RwcConnection connection = null;

    public RwcBridge(BridgeHost host) {
        super(host);

        this.discoverer = new DiscoveryClient();
        this.discoverer.listener = new DiscoveryEvents();

        this.connection = new RwcConnection();
        // One object serves both roles, so connection state changes and incoming control data
        // reach script through the same message stream.
        ConnectionEvents events = new ConnectionEvents();
        this.connection.listener = events;
        this.connection.control.sink = events;
    }

    @Override
    public void release() {
        if(this.discoverer != null) {
            // Listeners are cleared before destroy and release so that any callback raised during
            // teardown has no bridge to reach.
            this.discoverer.listener = null;
            this.discoverer.destroy();
            this.discoverer = null;
        }

        if(this.connection != null) {
            this.connection.control.sink = null;
            this.connection.listener = null;
            this.connection.release();
            this.connection = null;
        }
    }

    @Override
    public String getInterfaceName() {
        return moduleName;
    }

    @JavascriptInterface
    public void connect(String json) throws JSONException {
        HashMap<String, Object > params = new HashMap<String, Object>();

        // Every key is read with getString, so a missing key throws JSONException before any
        // connection attempt. Each value, including the port number, is passed on as a string.
        JSONObject object = new JSONObject(json);
        params.put("RWCDeviceAddressKey", object.getString("RWCDeviceAddressKey"));
        params.put("RWCDevicePortNoKey", object.getString("RWCDevicePortNoKey"));
        params.put("RWCDeviceUIDKey", object.getString("RWCDeviceUIDKey"));
        params.put("RWCDeviceCapsKey", object.getString("RWCDeviceCapsKey"));
        params.put("RWCDeviceImageKey", object.getString("RWCDeviceImageKey"));
        params.put("RWCDeviceStatusKey", object.getString("RWCDeviceStatusKey"));
        params.put("RWCDeviceManufacturerKey", object.getString("RWCDeviceManufacturerKey"));
        params.put("RWCDeviceVersionKey", object.getString("RWCDeviceVersionKey"));
        params.put("RWCDeviceNameKey", object.getString("RWCDeviceNameKey"));

        this.connection.connect(params);
    }

    @JavascriptInterface
    public String device() {
        // Returns null to script until the connection has device details, and otherwise the whole
        // map as a JSON object string.
        if(this.connection.deviceInfo == null) {
            return null;
        }

        JSONObject object = new JSONObject(this.connection.deviceInfo);
        return object.toString();
    }

    @JavascriptInterface
    public void disconnect() {
        this.connection.reset();
    }

    @JavascriptInterface
    public void discovery() {
        this.discoverer.announce();
    }

    @JavascriptInterface
    public void inputmode(int mode) {
        this.connection.inputChannel.setLevel(mode);
    }

    @JavascriptInterface
    public int keepalive() {
        return this.connection.getIdleLimit();
    }

    /**
     * Sets the idle limit and returns it.
     */
    @JavascriptInterface
    public int keepalive(int value) {
        this.connection.setIdleLimit(value);
        // The value is read back from the connection instead of being echoed, so script sees what
        // the connection reports.
        return this.connection.getIdleLimit();
    }

    @JavascriptInterface
    public void send(String hex) {
        // The hex text is decoded with hexToBytes, and the resulting bytes go out on the control
        // channel as they are.
        byte[] data = BridgeModule.hexToBytes(hex);
        this.connection.control.send(data);
    }

    @JavascriptInterface
    public int timeout() {
        return this.connection.getConnectTimeout();
    }

    @JavascriptInterface
    public int timeout(int value) {
        this.connection.setConnectTimeout(value);
        return this.connection.getConnectTimeout();
    }

    private class DiscoveryEvents implements DeviceFoundListener {

        @Override
        public void onDeviceFound(HashMap<String, Object> deviceInfo) {
            JSONObject jsonObject = new JSONObject(deviceInfo);
            evaluateScript(getInterfaceName() + "\ffound\f" + jsonObject.toString());
        }

    }

    private class ConnectionEvents implements ConnectionStateListener, MessageListener {

        @Override
        public void onConnected(HashMap<String, Object> params) {
            JSONObject jsonObject = new JSONObject(params);
            evaluateScript(getInterfaceName() + "\fconnected\f" + jsonObject.toString());
        }

        @Override
        public void onDisconnected(HashMap<String, Object> params) {
            JSONObject jsonObject = new JSONObject(params);
            // A disconnection is reported as closed, not disconnected, so script handlers must
            // match that event name.
            evaluateScript(getInterfaceName() + "\fclosed\f" + jsonObject.toString());
        }

        @Override
        public void onConnectFailed(HashMap<String, Object> params) {
            JSONObject jsonObject = new JSONObject(params);
            evaluateScript(getInterfaceName() + "\fconnectfailed\f" + jsonObject.toString());
        }

        @Override
        public void onData(byte[] data, long timestamp, int length) {
            // Only the bytes are forwarded, hex-encoded over the whole array; timestamp and length
            // are not part of the message.
            String hex = bytesToHex(data);
            evaluateScript(getInterfaceName() + "\fmessage\f" + hex);
        }
    }

}
