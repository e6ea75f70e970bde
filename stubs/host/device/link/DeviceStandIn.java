package device.link;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the remote device at the other end of the device link, which cannot be had. It
 * speaks RwcProtocol's format on 127.0.0.1 only: it answers discovery requests on UDP port 9314 by
 * connecting back and sending its discovery response, accepts one control connection at a time on
 * its own TCP port, answers requests, echoes channel data on the same channel and records every
 * message it receives. When silent it answers nothing, so the app's idle limit drops it.
 * Run from the command line with main(), it serves until killed.
 */
public class DeviceStandIn {
    
    public static final int PORT = 9314;
    public static final String UID = "0102030405060708";
    public static final String NAME = "Stand-in";
    
    /** Every message received on the control connection, header and payload. */
    private final List<byte[]> received = new ArrayList<byte[]>();
    public volatile boolean silent = false;
    private final DatagramSocket udp;
    private final ServerSocket control;
    private volatile Socket link = null;
    
    public DeviceStandIn() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(local, PORT));
        control = new ServerSocket(0, 50, local);
        new Thread(this::answerDiscovery).start();
        new Thread(this::serve).start();
    }
    
    public int getPort() {
        return control.getLocalPort();
    }
    
    /** The 84-byte discovery response this device sends, naming port as its control port. */
    public static byte[] discoveryResponse(int port) {
        byte[] data = new byte[RwcProtocol.RESPONSE_LENGTH];
        System.arraycopy("RWCR".getBytes(), 0, data, 0, 4);
        data[4] = (byte) (port >> 8);
        data[5] = (byte) port;
        for (int i = 0; i < 8; i++) {
            data[6 + i] = (byte) (i + 1);
        }
        data[15] = 3;       // caps
        data[17] = 7;       // image
        data[19] = 1;       // status
        put(data, 20, "Maker");
        put(data, 36, "1.0");
        put(data, 52, NAME);
        return data;
    }
    
    private static void put(byte[] data, int offset, String text) {
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, data, offset, bytes.length);
    }
    
    private void answerDiscovery() {
        byte[] buffer = new byte[64];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                if (packet.getLength() < 6 || !new String(buffer, 0, 4).equals("RWCQ")) {
                    continue;
                }
                try (Socket back = new Socket(packet.getAddress(), RwcProtocol.readShort(buffer, 4))) {
                    back.getOutputStream().write(discoveryResponse(getPort()));
                }
            } catch (IOException ex) {
            }
        }
    }
    
    private void serve() {
        try {
            while (true) {
                link = control.accept();
                DataInputStream input = new DataInputStream(link.getInputStream());
                try {
                    while (true) {
                        byte[] header = new byte[4];
                        input.readFully(header);
                        byte[] message = Arrays.copyOf(header, 4 + RwcProtocol.getPayloadLength(header));
                        input.readFully(message, 4, message.length - 4);
                        synchronized (received) {
                            received.add(message);
                        }
                        if (silent) {
                            continue;
                        }
                        if (header[0] == RwcProtocol.REQUEST) {
                            send(RwcProtocol.createMessage(RwcProtocol.RESPONSE, 0,
                                new byte[] {message[4], 0}));
                        } else if (header[0] == RwcProtocol.CHANNEL_DATA) {
                            send(message);
                        }
                    }
                } catch (IOException ex) {
                }
                link.close();
            }
        } catch (IOException ex) {
        }
    }
    
    /**
     * The open control connection, waiting up to five seconds for it: the app may see the
     * connection before it is accepted here.
     */
    private Socket open() throws IOException {
        for (int i = 0; i < 250 && !linked(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                break;
            }
        }
        if (!linked()) {
            throw new IOException("no control connection");
        }
        return link;
    }
    
    /** Sends raw bytes on the control connection. */
    public void send(byte[] data) throws IOException {
        OutputStream output = open().getOutputStream();
        synchronized (this) {
            output.write(data);
        }
    }
    
    public boolean linked() {
        Socket socket = link;
        return socket != null && !socket.isClosed();
    }
    
    /**
     * Waits up to five seconds until count messages of that type, channel and payload have been
     * received.
     */
    public boolean await(int count, int type, int channel, int... payload) throws InterruptedException {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        byte[] message = RwcProtocol.createMessage((byte) type, channel, bytes);
        for (int i = 0; i < 250; i++) {
            int seen = 0;
            synchronized (received) {
                for (byte[] got : received) {
                    if (Arrays.equals(got, message)) {
                        seen++;
                    }
                }
            }
            if (seen >= count) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
    
    /** Ends the control connection. */
    public void closeLink() throws IOException {
        open().close();
    }
    
    /** Stops answering and frees both ports. */
    public void close() throws IOException {
        udp.close();
        control.close();
        Socket socket = link;
        if (socket != null) {
            socket.close();
        }
    }
    
    public static void main(String[] args) throws IOException {
        System.out.println("device stand-in on 127.0.0.1, UDP " + PORT + ", TCP "
            + new DeviceStandIn().getPort());
    }
}
