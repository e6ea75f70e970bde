/*
 * A listening server that streams bytes from source to its client, one read per loop pass, until
 * source is cleared or a write fails.
 */
package device.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class OutputChannel extends TcpServer {
    
    private WeakReference<RwcConnection> deviceRef = null;
    public ByteSource source = null;
    private byte[] buffer = new byte[8192];
    
    OutputChannel(RwcConnection device) {
        super(0);
        deviceRef = new WeakReference<RwcConnection>(device);
    }
    
    @Override
    void onStopped() {
        
    }
    
    @Override
    void onStarted() {
    }
    
    @Override
    boolean processInput(DataInputStream input, DataOutputStream output) {
        if (this.source == null) {
            return false;
        }
        // Each pass writes exactly the count the source returns, starting from the front of
        // buffer.
        int readout = this.source.read(buffer);
        try {
            output.write(buffer, 0, readout);
        } catch (IOException ex) {
            return false;
        }
        return true;
    }
    
}
