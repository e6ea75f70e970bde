/*
 * A listening server that forwards bytes from its client to sink, passing on only whole 4-byte
 * blocks and carrying 1 to 3 leftover bytes into the next read.
 */
package device.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class InputChannel extends TcpServer {
    
    private WeakReference<RwcConnection> deviceRef = null;
    private int level = 0;
    public ByteSink sink = null;
    
    private byte[] buffer = new byte[8192];
    private int pending = 0;
    
    InputChannel(RwcConnection device) {
        super(0);
        deviceRef = new WeakReference<RwcConnection>(device);
    }
    
    @Override
    void onStopped() {
        if (this.sink != null) {
            this.sink.flush();
        }
    }
    
    @Override
    void onStarted() {
        // Leftover bytes from an earlier client are discarded.
        pending = 0;
    }
    
    @Override
    boolean processInput(DataInputStream input, DataOutputStream output) {
        if (this.sink == null) {
            // Without a sink, the client loop ends.
            return false;
        }

        int readIn = 0;
        try {
            readIn = input.read(buffer, pending, buffer.length - pending);
        } catch (IOException ex) {
            return false;
        }
        if (readIn < 0) {
            return false;
        }
        
        int blockCount = 0;
        int queuedLength = readIn + pending;
        
        // pass on only whole 4-byte blocks of the queued data
        blockCount = queuedLength / 4;
        if (blockCount > 0) {
            this.sink.write(buffer, blockCount * 4);            
        }
        
        // For example, 2 pending bytes plus 9 read give 11 queued; 8 bytes are written and the
        // last 3 move to the front.
        pending = queuedLength & 3;
        if (pending > 0) {
            // put rest of data to the beginning of buffer, continue later 
            for (int i = queuedLength & ~3, j = 0; j < pending; j++) {
                buffer[j] = buffer[i + j];
            }
        }
        
        return true;
    }
    
    public void setLevel(int level) {
        this.level = level;
        // Sends the level as a one-byte setting through the owning connection.
        deviceRef.get().send(RwcProtocol.createSettingMessage((byte) 0x0b, (byte) level));
    }
    
}
