/*
 * Runs a TCP client on its own thread. connect() must succeed before start(). run() then passes
 * each chunk it reads to the listener until the stream ends or fails, closes the socket and
 * reports onClosed. Calling close() from another thread ends the blocking read the same way.
 */
package tcp.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP client: connect() opens the connection, run() reads it until either side closes.
 */
public class SocketThread extends Thread {

    public ConnectionListener listener = null;
    private final Socket socket = new Socket();

    public boolean connect(String address, int port, int timeoutSeconds) {
        try {
            // The timeout is given in milliseconds, so 5 seconds becomes 5000. A port outside the
            // valid range or a negative timeout throws IllegalArgumentException, which also
            // returns false.
            socket.connect(new InetSocketAddress(address, port), timeoutSeconds * 1000);
            return true;
        } catch (IOException | IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            InputStream input = socket.getInputStream();
            int length;
            while ((length = input.read(buffer)) >= 0) {
                // The listener is read once into a local, so if another thread clears the field
                // after the null check it is still never called on null.
                ConnectionListener l = listener;
                if (l != null) {
                    l.onData(buffer, length);
                }
            }
        } catch (IOException ex) {
        }
        close();
        ConnectionListener l = listener;
        if (l != null) {
            l.onClosed();
        }
    }

    public void write(byte[] data) {
        try {
            socket.getOutputStream().write(data);
        } catch (IOException ex) {
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ex) {
        }
    }
}
