package tcp.client;

/**
 * Events of a SocketThread, called on its thread.
 */
public interface ConnectionListener {

    /**
     * Only the first length bytes of data are valid.
     */
    void onData(byte[] data, int length);

    void onClosed();
}
