/*
 * Receives InputChannel's whole 4-byte blocks and its end-of-stream flush.
 */
package device.link;

public interface ByteSink {
    
    public void write(byte[] buffer, int len);
    public void flush();
}
