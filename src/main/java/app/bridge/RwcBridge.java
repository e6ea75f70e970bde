package app.bridge;

import android.webkit.JavascriptInterface;

import rwc.ConnectionStateListener;
import rwc.DeviceFoundListener;
import rwc.DiscoveryClient;
import rwc.MessageListener;
import rwc.RwcConnection;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both the discovery client and the connection are built in the constructor, so every script call
 * after release would hit a null field.
 */
public class RwcBridge extends BridgeModule {
    private final String serviceName = "rwc";
    private DiscoveryClient discoverer = null;
    private RwcConnection connection = null;

    public RwcBridge(BridgeHost host) {
        super(host);

        this.discoverer = new DiscoveryClient();
        this.discoverer.listener = new DiscoveryEvents();

        this.connection = new RwcConnection();
        ConnectionEvents events = new ConnectionEvents();
        this.connection.stateListener = events;
        // One handler object serves both connection state and incoming messages.
        this.connection.messenger.listener = events;
    }

    @Override
    public void release() {
        if(this.discoverer != null) {
            this.discoverer.listener = null;
            this.discoverer.destroy();
            this.discoverer = null;
        }

        if(this.connection != null) {
            this.connection.messenger.listener = null;
            this.connection.stateListener = null;
            this.connection.close();
            this.connection = null;
        }
    }

    @Override
    public String getInterfaceName() {
        return serviceName;
    }

    /**
     * Every key listed below must be present as a string, or getString throws JSONException back
     * to the caller; other fields in the input are ignored.
     */
    @JavascriptInterface
    public void connect(String string) throws JSONException {
        HashMap<String, Object > params = new HashMap<String, Object>();

        JSONObject object = new JSONObject(string);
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
        // Returns null rather than JSON until the connection holds device info.
        if(this.connection.deviceInfo == null) {
            return null;
        }

        JSONObject object = new JSONObject(this.connection.deviceInfo);
        return object.toString();
    }

    @JavascriptInterface
    public void disconnect() {
        this.connection.disconnect();
    }

    @JavascriptInterface
    public void discovery() {
        this.discoverer.startDiscovery();
    }

    @JavascriptInterface
    public void inputmode(int mode) {
        this.connection.inputMode.setMode(mode);
    }

    @JavascriptInterface
    public int keepalive() {
        return this.connection.getKeepAlive();
    }

    /**
     * Returns the value read back after setting, which may differ from the one passed in.
     */
    @JavascriptInterface
    public int keepalive(int value) {
        this.connection.setKeepAlive(value);
        return this.connection.getKeepAlive();
    }

    /**
     * Script passes bytes as a hex string, decoded here before sending.
     */
    @JavascriptInterface
    public void send(String hex) {
        byte[] data = BridgeModule.hexToBytes(hex);
        this.connection.messenger.send(data);
    }

    @JavascriptInterface
    public int timeout() {
        return this.connection.getTimeout();
    }

    @JavascriptInterface
    public int timeout(int value) {
        this.connection.setTimeout(value);
        return this.connection.getTimeout();
    }

    private class DiscoveryEvents implements DeviceFoundListener {

        @Override
        public void onFound(HashMap<String, Object> deviceInfo) {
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
        public void onClosed(HashMap<String, Object> params) {
            JSONObject jsonObject = new JSONObject(params);
            evaluateScript(getInterfaceName() + "\fclosed\f" + jsonObject.toString());
        }

        @Override
        public void onConnectFailed(HashMap<String, Object> params) {
            JSONObject jsonObject = new JSONObject(params);
            evaluateScript(getInterfaceName() + "\fconnectfailed\f" + jsonObject.toString());
        }

        @Override
        public void onMessage(byte[] data, long type, int seq) {
            String hex = bytesToHex(data);
            evaluateScript(getInterfaceName() + "\fmessage\f" + hex);
        }
    }

}
