package device.link;

import java.lang.ref.WeakReference;

public class CommandSender {
    
    private WeakReference<RwcConnection> deviceRef = null;
    /**
     * secure is never changed within this class.
     */
    private boolean secure = false;
    private float scale = 1.0f;
    public MessageListener sink = null;
    
    CommandSender(RwcConnection device) {
        this.deviceRef = (new WeakReference<RwcConnection>(device));
    }
    
    /**
     * Called on the connection's receive thread with a reused buffer. Only the first length bytes
     * are valid.
     */
    void deliver(byte[] data, int length) {
        if (sink != null) {
            deviceRef.get().deliverMessage(data, length, sink);
        }
    }
    
    /**
     * a shortcut method that sends byte data to channel 0.
     */
    public void send(byte[] data) {
        this.sendCommand(data, 0);
    }
    
    /**
     * Sends data on one of the channels 0 to 15; empty data is ignored.
     */
    public void sendCommand(byte[] data, int channel) {
        // Only channels 0 to 15 are accepted. Out-of-range channels and null or empty data are
        // dropped without notice.
        if (channel < 0 || channel >= 0x10) {
            return;
        }
        if (data == null || data.length <= 0) {
            return;
        }
        
        deviceRef.get().send(RwcProtocol.createChannelMessage(channel, data, secure));
    }
    
}
