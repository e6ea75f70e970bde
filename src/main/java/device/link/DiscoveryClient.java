package device.link;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Device discovery process.
 */
public class DiscoveryClient extends Thread {
    
    private ServerSocket listenSocket = null;
    private Vector<HashMap<String, Object>> discovered = new Vector<HashMap<String, Object>>();

    /**
     * Event listener object called when new device found.
     */
    public DeviceFoundListener listener = null;
    
    /**
     * Creates new instance of discovery process
     */
    public DiscoveryClient() {
        
        // If the listening socket cannot be opened, the thread is not started and listenSocket
        // stays null.
        try {
            listenSocket = new ServerSocket(0);
            start();
        } catch (IOException ex) {
        }
    }
    
    /**
     * Gets the broadcast address used for discovery.
     *
     * @return the address in the system property rwc.broadcast, by default the limited broadcast
     * address.
     * @throws UnknownHostException
     */
    public InetAddress getBroadcastAddress() throws UnknownHostException {
        
        return InetAddress.getByName(System.getProperty("rwc.broadcast", "255.255.255.255"));
    }
    
    /**
     * Sends broadcast UDP packet to discover devices on the network.
     */
    public void announce() {
        
        // Clearing the list lets devices already found in an earlier round be reported again.
        synchronized (discovered) {
            discovered.clear();
        }
        
        // The request carries the local TCP port; responses arrive as connections on that port.
        byte[] data = RwcProtocol.createDiscoveryRequest(listenSocket.getLocalPort());
        try {
            InetAddress broadcastAddress = getBroadcastAddress();
            // The request is a UDP broadcast to port 9314.
            DatagramPacket pkt = new DatagramPacket(data, data.length, broadcastAddress,
                    9314);
            DatagramSocket s = new DatagramSocket();
            try {
                s.setBroadcast(true);
                s.send(pkt);
            } finally {
                s.close();
            }
        } catch (IOException ex) {
        }
    }
    
    /**
     * Destroys discovery object
     */
    public void destroy() {
        // Closing the socket makes accept() throw, which ends the run loop.
        if (listenSocket != null) {
            try {
                listenSocket.close();
            } catch (IOException ex) {
            }
        }
    }
    
    /**
     * Handles a discovery response sent by a device.
     */
    private class ResponseHandler implements Runnable {
        
        private DiscoveryClient owner;
        private Socket socket;
        
        public ResponseHandler(DiscoveryClient owner, Socket socket) {
            this.owner = owner;
            this.socket = socket;
        }
        
        /*
         * adds information of the newly discovered device to list of current
         * devices
         * 
         * @param newDevice holds network info of a device discoverd
         */
        void dispatch(HashMap<String, Object> newDevice) {
            // Devices are de-duplicated by UID under the list lock. The listener is called outside
            // the lock, on this handler thread.
            String uid = newDevice.get("RWCDeviceUIDKey").toString();
            synchronized (owner.discovered) {
                for (int i = 0; i < owner.discovered.size(); i++) {
                    if (uid.equals(owner.discovered.elementAt(
                            i).get("RWCDeviceUIDKey").
                            toString())) {
                        return;
                    }
                }
                owner.discovered.addElement(newDevice);
            }
            DeviceFoundListener foundListener = owner.listener;
            if (foundListener != null) {
                foundListener.onDeviceFound(newDevice);
            }
        }
        
        /**
         * read newly discovered device information on current network interface.
         */
        @Override
        public void run() {
            try {
                // A single read of at most 84 bytes is made. A shorter response leaves the rest of
                // the array zero.
                byte[] data = new byte[RwcProtocol.RESPONSE_LENGTH];
                new DataInputStream(socket.getInputStream()).read(data);
                HashMap<String, Object> newDevice = RwcProtocol.parseDiscoveryResponse(data,
                    socket.getInetAddress().getHostAddress());
                if (newDevice != null) {
                    dispatch(newDevice);
                }
                socket.close();
            } catch (IOException ex) {
                try {
                    socket.close();
                } catch (IOException closeEx) {
                }
            }
            this.owner = null;
            this.socket = null;
        }
    }
    
    /**
     * Accepts discovery responses.
     */
    @Override
    public void run() {
        try {
            // The loop ends only when accept() throws, for example after destroy().
            while (true) {
                Socket client = listenSocket.accept();
                // Each response is handled on its own thread, so listener calls can overlap.
                Thread handlerThread = new Thread(new ResponseHandler(this, client));
                handlerThread.start();
            }
        } catch (IOException ex) {
        }
    }
    
}
