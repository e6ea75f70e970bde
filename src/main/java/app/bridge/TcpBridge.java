/*
 * Lets script open TCP connections and exchange hex-encoded bytes over them. Each connection is a
 * SocketThread held in the sockets vector; its index is the id returned to script and later passed
 * to write and close. A slot freed by a closed event is reused by a later connect. Incoming data
 * and closure are reported through evaluateScript as form-feed-separated strings carrying that id,
 * and vector access is synchronized on the vector itself.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import java.util.Vector;

import tcp.client.ConnectionListener;
import tcp.client.SocketThread;

public class TcpBridge extends BridgeModule {

    private final String moduleName = "tcpip";

    /**
     * The index is the socket id; null marks a free slot.
     */
    private Vector<SocketThread> sockets;

    // Forwards socket events of one connection to the script side
    private class ConnectionForwarder implements ConnectionListener {

        private int socketId;

        ConnectionForwarder(int aId) {
            socketId = aId;
        }

        @Override
        public void onData(final byte[] aData, final int aLength) {
            // Payload goes to script as hex of the first aLength bytes, e.g. three bytes 01 0A FF
            // give "010aff".
            evaluateScript(getInterfaceName() + "\fread\f" + String.valueOf(socketId) + "\f" + encodeHex(aData, aLength));
        }

        @Override
        public void onClosed() {
            // Clearing the slot lets the next connect reuse this id.
            synchronized (sockets) {
                sockets.set(socketId, null);
            }
            evaluateScript(getInterfaceName() + "\fclosed\f" + String.valueOf(socketId));
        }
    }

    public TcpBridge(BridgeHost host) {
        super(host);

        sockets = new Vector<SocketThread>();
    }

    @Override
    public void release() {
        for (int i = 0; i < sockets.size(); ++i) {
            SocketThread s = sockets.elementAt(i);
            if (s != null) {
                // The forwarder is detached before the socket is closed, then join waits for the
                // thread to end; an interrupt ends that wait silently.
                s.listener = null;
                s.close();
                try {
                    s.join();
                } catch (InterruptedException e) {
                }
            }
        }
        sockets = null;
    }

    @Override
    public String getInterfaceName() {
        return moduleName;
    }

    @JavascriptInterface
    public void close(int aSocketId) {
        synchronized (sockets) {
            try {
                // Ids that are out of range or point at a null slot throw, and the exception is
                // ignored.
                sockets.elementAt(aSocketId)
                        .close();
            } catch (Exception ex) {
            }
        }
    }

    @JavascriptInterface
    public int connect(String aAddress, int aPort) {
        int socketId = -1;

        SocketThread socket = new SocketThread();
        // If the connection fails, no slot is taken and -1 is returned.
        if (socket.connect(aAddress, aPort, 5)) {
            synchronized (sockets) {
                // reuse the first free slot, otherwise append
                socketId = -1;
                // With slots [s0, null, s2] the new socket gets id 1; with no null slot it gets id
                // equal to the vector size.
                for (int i = 0; i < sockets.size(); ++i) {
                    if (sockets.elementAt(i) == null) {
                        socketId = i;
                        break;
                    }
                }

                if (socketId == -1) {
                    socketId = sockets.size();
                    sockets.addElement(socket);
                } else {
                    sockets.set(socketId, socket);
                }
            }

            // The listener is attached and the thread started only after the slot is stored, so
            // events carry an id that is already valid.
            socket.listener = new ConnectionForwarder(socketId);
            socket.start();
        }

        return socketId;
    }

    @JavascriptInterface
    public void write(int aSocketId, String aData) {
        synchronized (sockets) {
            try {
                // Script sends data as hex; bad ids and conversion errors are ignored, as in
                // close.
                sockets.elementAt(aSocketId).write(hexToBytes(aData));
            } catch (Exception ex) {
            }
        }
    }
}
