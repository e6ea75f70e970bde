/*
 * Fills a buffer for OutputChannel and returns how many bytes to send.
 */
package device.link;

public interface ByteSource {
    
    public int read(byte[] bytes);
}
