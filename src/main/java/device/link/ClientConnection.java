/*
 * Base class for a TCP client whose connect, receive loop and keep-alives run on background
 * threads. open starts a ConnectionThread that connects and reports onConnect or onConnectFailed.
 * The thread then calls onReceive until it returns false or running is cleared. Meanwhile an
 * IdleMonitor sends a keep-alive each second and closes the socket after idleLimit seconds with no
 * received message. running, connected and socket are shared with both threads, and close clears
 * running before closing the socket so the ending thread skips onDisconnect.
 */
package device.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

abstract class ClientConnection {
    
    /**
     * The value is in seconds; run multiplies it by 1000 for Socket.connect.
     */
    protected int connectTimeout = 5;
    /**
     * Seconds without a received message before the link is dropped; 0 or less turns off both the
     * idle check and the keep-alives.
     */
    protected int idleLimit = 3;
    private InetSocketAddress address = null;
    private Socket socket = null;
    private volatile ConnectionThread connectionThread = null;
    private boolean running = false;
    private boolean connected = false;
    
    public int getConnectTimeout() {
        return connectTimeout;
    }
    
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
    
    /**
     * Starts connecting to the given host and port on a background thread.
     * 
     * @param host
     * @param port 
     */
    protected synchronized void open(String host, int port) {
        running = true;
        address = new InetSocketAddress(host, port);
        socket = new Socket();
        connectionThread = new ConnectionThread();
        connectionThread.start();
    }
    
    public int getIdleLimit() {
        return idleLimit;
    }
    
    public void setIdleLimit(int idleLimit) {
        this.idleLimit = idleLimit;
        // The message is sent at once, and it is discarded when no connection is open yet.
        this.send(RwcProtocol.createIdleLimitMessage(idleLimit));
    }
    
    /** Sends a message via this connection.
     * @param data Encoded data to send.
     */
    void send(byte[] data) {
        // The field is read once into a local, so a concurrent close cannot null it between the
        // check and the call.
        ConnectionThread thread = connectionThread;
        if (thread != null) {
            thread.write(data);
        }
    }
    
    /** Closes the connection. */
    protected synchronized void close() {
        // Closing the socket unblocks a pending connect or read, so the join below can finish.
        running = false;
        if (connectionThread != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            try {
                connectionThread.join();
            } catch (InterruptedException ex) {
            }
            socket = null;
            connectionThread = null;
        }
    }
    
    abstract void onDisconnect();

    abstract void onConnect();

    abstract void onConnectFailed();

    abstract boolean onReceive(DataInputStream inputStream);

    private class ConnectionThread extends Thread {
        
        private DataInputStream input = null;
        private DataOutputStream output = null;

        /** Writes data into the connection once it is open.
         * @param data Data to write.
         */
        synchronized void write(byte[] data) {
            // output exists only after connect succeeds, so earlier writes and any IOException are
            // silently dropped; the lock stops keep-alives and sends from interleaving.
            if (output != null && data != null) {
                try {
                    output.write(data);
                } catch (IOException ex) {
                }
            }
        }

        @Override
        public void run() {
            try {
                socket.connect(address, connectTimeout * 1000);
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
            } catch (IOException ex) {
                onConnectFailed();
                return;
            }
            connected = true;
            onConnect();
            IdleMonitor idleMonitor = new IdleMonitor(this);
            idleMonitor.start();
            while (running && onReceive(input)) {
                idleMonitor.resetIdle();
            }
            idleMonitor.cancel();
            connected = false;
            // running is still true when the peer or the IdleMonitor ended the link, and only in
            // that case is onDisconnect reported.
            if (running) {
                running = false;
                onDisconnect();
            }
            try {
                idleMonitor.join();
            } catch (InterruptedException ex) {
            }
            input = null;
            output = null;
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
        
    }

    private class IdleMonitor extends Thread {
        
        private volatile boolean running = true;
        private int idleCount = 0;
        private ConnectionThread connection = null;

        public IdleMonitor(ConnectionThread connection) {
            this.connection = connection;
        }

        public void cancel() {
            this.running = false;
        }

        public synchronized void resetIdle() {
            this.idleCount = 0;
        }

        @Override
        public void run() {
            // The monitor wakes every 100 ms but counts at most once per elapsed second.
            long lastTime = System.currentTimeMillis();
            while (running) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastTime < 1000) {
                    continue;
                }
                lastTime = currentTime;
                int limit = idleLimit;
                if (connected && limit > 0) {
                    synchronized (this) {
                        idleCount++;
                    }
                    connection.write(RwcProtocol.createKeepAlive());
                    // With a limit of 3, a fourth second without a reset makes idleCount 4, and
                    // closing the socket then makes the receive loop's read fail.
                    if (idleCount > limit) {
                        try {
                            socket.close();
                        } catch (IOException ex) {
                        }
                        break;
                    }
                }
            }
            connection = null;
        }
        
    }
    
}
