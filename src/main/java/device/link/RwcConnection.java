/*
 * A client link to one discovered device that reads framed messages and dispatches them by type.
 * connect resets any earlier link, starts both channel servers and opens the control socket at the
 * address and port in deviceInfo, and reset undoes all three. Each frame is a 4-byte header, from
 * which the payload length and type are read, followed by the payload. Channel data goes to
 * control, and listener callbacks run on the connection thread.
 */
package device.link;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Communication interface to a remote device
 */
public class RwcConnection extends RwcProtocol {
    
    public HashMap<String, Object> deviceInfo = null;
    public ConnectionStateListener listener = null;
    private byte[] header = new byte[4];
    /**
     * This is the largest payload accepted; a longer frame ends the receive loop.
     */
    private byte[] payload = new byte[0x8000];

    public final CommandSender control;
    public final InputChannel inputChannel;
    public final OutputChannel outputChannel;
    
    public RwcConnection() {
        this.resetState();
        control = new CommandSender(this);
        inputChannel = new InputChannel(this);
        outputChannel = new OutputChannel(this);
    }
    
    /**
     * read may return fewer bytes than asked, so this loops until length bytes arrive; end of
     * stream or an IOException returns false.
     */
    private boolean readFully(DataInputStream input, byte[] bytes, int length) {
        int index = 0;
        int readIn;
        while (length > 0) {
            try {
                readIn = input.read(bytes, index, length);
            } catch (IOException ex) {
                return false;
            }
            if (readIn < 0) {
                return false;
            }
            index += readIn;
            length -= readIn;
        }
        return true;
    }
    
    /**
     * Connects to a remote device using the connection info supplied by
     * discovery process.
     */
    public void connect(HashMap<String, Object> deviceInfo) {
        reset();
        
        this.deviceInfo = deviceInfo;
        
        // A null deviceInfo is reported through onConnectFailed with null.
        if (deviceInfo == null) {
            this.onConnectFailed();
            return;
        }
        // Both channels listen on ports the system picks, before the control socket opens.
        inputChannel.startListening();
        outputChannel.startListening();
        open(deviceInfo.get("RWCDeviceAddressKey").toString(),
        Integer.parseInt(deviceInfo.get("RWCDevicePortNoKey").toString()));
    }
    
    public void release() {
        reset();
        listener = null;
    }
    
    /**
     * Disconnects from current remote device and frees previous device related
     * data.
     */
    public void reset() {
        this.close();
        inputChannel.stopListening();
        outputChannel.stopListening();
        this.deviceInfo = null;
        this.resetState();
    }
    
    @Override
    void onDisconnect() {
        if (listener != null) {
            listener.onDisconnected(deviceInfo);
        }
        // deviceInfo is cleared after the callback, so the listener still sees the device that
        // went away.
        this.deviceInfo = null;
    }

    @Override
    void onConnect() {
        if (listener != null) {
            listener.onConnected(deviceInfo);
        }
    }
    
    @Override
    void onConnectFailed() {
        if (listener != null) {
            listener.onConnectFailed(deviceInfo);
        }
        this.deviceInfo = null;
    }
    
    @Override
    boolean onReceive(DataInputStream input) {
        // Returning false stops the receive loop, which then reports onDisconnect because running
        // is still set.
        if (this.listener == null) {
            return false;
        }
        if (!readFully(input, header, header.length)) {
            return false;
        }
        
        int payloadLength = getPayloadLength(header);
        if (payloadLength > payload.length) {
            return false;
        }
        if (!readFully(input, payload, payloadLength)) {
            return false;
        }
        
        int messageType = getMessageType(header);
        // Frames of any other type are read fully and then ignored.
        switch (messageType) {
            case REQUEST:
                this.handleRequest(header, payload);
                break;
            case RESPONSE:
                this.handleResponse(header, payload);
                break;
            case CHANNEL_DATA:
                // Only the first payloadLength bytes of the shared payload buffer are valid.
                control.deliver(payload, payloadLength);
                break;
            case 3:
                this.handleNotice(payload);
                break;
        }
        return true;
    }
}
