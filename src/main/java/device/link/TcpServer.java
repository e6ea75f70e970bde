/*
 * Base class for a TCP server that serves one client at a time. startListening binds the port and
 * starts an accept thread, which runs each accepted socket on a ClientThread and joins it before
 * accepting again. ClientThread calls onStarted, then processInput until it returns false or
 * running is cleared, and calls onStopped only if running was still set. stopListening stops the
 * current client and closes the server socket to end the accept loop.
 */
package device.link;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

abstract class TcpServer implements Runnable {
    
    /**
     * A port of 0 lets the system pick a free port.
     */
    private int port;
    private ServerSocket serverSocket = null;
    private Thread acceptThread = null;
    private ClientThread clientThread = null;
    private Object lock = new Object();
    private boolean running = false;
    boolean connected = false;
    
    TcpServer(int port) {
        this.port = port;
    }
    
    protected synchronized void startListening() {
        running = true;
        try {
            // A bind failure is swallowed and leaves acceptThread null, so stopListening skips its
            // close and join.
            serverSocket = new ServerSocket(port);
            acceptThread = new Thread(this);
            acceptThread.start();
        } catch (IOException ex) {
        }
    }
    
    void stopClient() {
        // running is cleared before the socket closes, so the ending ClientThread skips onStopped.
        running = false;
        // The lock is held during the join, so the accept thread cannot swap in a new client
        // meanwhile.
        synchronized (lock) {
            if (clientThread != null) {
                clientThread.closeSocket();
                try {
                    clientThread.join();
                } catch (InterruptedException ex) {
                }
            }
        }
    }
    
    protected synchronized void stopListening() {
        stopClient();
        if (acceptThread != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
            }
            try {
                acceptThread.join();
            } catch (InterruptedException ex) {
            }
            serverSocket = null;
            acceptThread = null;
        }
    }
    
    abstract void onStopped();

    abstract void onStarted();

    abstract boolean processInput(DataInputStream input, DataOutputStream output);

    private class ClientThread extends Thread {
        
        private Socket socket = null;

        ClientThread(Socket socket) {
            this.socket = socket;
        }
        
        void closeSocket() {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
        
        @Override
        public void run() {
            try {
                DataInputStream input = new DataInputStream(socket.getInputStream());
                DataOutputStream output = new DataOutputStream(socket.getOutputStream());
                connected = true;
                onStarted();
                while (running && processInput(input, output)) {
                }
                connected = false;
                if (running) {
                    running = false;
                    onStopped();
                }
                socket.close();
            } catch (IOException ex) {
            }
        }
        
    }
    
    @Override
    public void run() {
        try {
            while (true) {
                // accept blocks until a client connects, and it throws once stopListening closes
                // the server socket, which ends the loop.
                Socket socket = serverSocket.accept();
                synchronized (lock) {
                    clientThread = new ClientThread(socket);
                    clientThread.start();
                }
                try {
                    clientThread.join();
                } catch (InterruptedException ex) {
                }
                synchronized (lock) {
                    clientThread = null;
                }
                // The socket is closed again here because ClientThread skips its own close when an
                // IOException occurs.
                socket.close();
            }
        } catch (IOException ex) {
        }
    }
    
}
