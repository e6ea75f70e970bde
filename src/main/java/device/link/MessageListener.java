/*
 * Receives channel data in which the first length bytes are valid, together with a timestamp.
 */
package device.link;

public interface MessageListener {
    
    public void onData(byte[] data, long timestamp, int length);
}
