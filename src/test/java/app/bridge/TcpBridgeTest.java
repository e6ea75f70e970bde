/*
 * Drives the "tcpip" bridge against a real ServerSocket on the loopback address. connect returns a
 * slot id or -1, and write takes its bytes as hex. What the peer sends, and any close, comes back
 * to the page as form-feed separated messages: "tcpip", the event, the slot id and, for reads, the
 * hex. The tests wait on those messages through Page.await and Page.messages.
 */
package app.bridge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class TcpBridgeTest {

    private TcpBridge tcpip;
    private ServerSocket server;

    @Before
    public void launch() throws Exception {
        tcpip = Page.bridge(Page.launch(), "tcpip");
        // Port 0 lets the system pick a free port, read back with getLocalPort; the backlog of 5
        // lets the test's connections queue before accept.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // These timeouts make a connection that never arrives fail after five seconds instead of
        // hanging the test.
        server.setSoTimeout(5000);
    }

    private Socket accept() throws Exception {
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        return socket;
    }

    @Test
    public void passesDataBothWaysUntilTheServerCloses() throws Exception {
        assertEquals(0, tcpip.connect("127.0.0.1", server.getLocalPort()));
        Socket peer = accept();

        tcpip.write(0, "0102ff");
        InputStream in = peer.getInputStream();
        assertEquals(0x01, in.read());
        assertEquals(0x02, in.read());
        assertEquals(0xff, in.read());

        // Each byte comes back as two hex digits of its unsigned value: 1, 10 and -1 give
        // "010aff".
        peer.getOutputStream().write(new byte[]{1, 10, -1});
        assertEquals("tcpip\fread\f0\f010aff", Page.await("tcpip\fread\f"));
        peer.close();
        assertEquals("tcpip\fclosed\f0", Page.await("tcpip\fclosed\f"));
        server.close();
    }

    @Test
    public void aClosedSlotIsReusedAndBadIdsOrPortsAreRefused() throws Exception {
        int port = server.getLocalPort();
        assertEquals(0, tcpip.connect("127.0.0.1", port));
        Socket first = accept();
        assertEquals(1, tcpip.connect("127.0.0.1", port));
        Socket second = accept();

        tcpip.close(0);
        // The peer reading -1 shows that close reached it as end of stream.
        assertEquals(-1, first.getInputStream().read());
        assertEquals(asList("tcpip\fclosed\f0"), closedAfter(1));
        // Id 7 was never handed out; close and write on it are expected to return quietly, and the
        // next connect takes the freed slot 0.
        tcpip.close(7);
        tcpip.write(7, "00");
        assertEquals(0, tcpip.connect("127.0.0.1", port));

        accept().close();
        second.close();
        // Three closes are expected: slot 0 from close(0), the reused slot 0 whose peer closes at
        // once, and slot 1 when second closes.
        assertEquals(3, closedAfter(3).size());
        server.close();
        // With the server closed the connect fails, and 70000 lies outside the 0 to 65535 port
        // range, so both give -1.
        assertEquals(-1, tcpip.connect("127.0.0.1", port));
        assertEquals(-1, tcpip.connect("127.0.0.1", 70000));
    }

    /** The closed messages, once there are count of them or five seconds have passed. */
    private static List<String> closedAfter(int count) throws InterruptedException {
        // Polls every 20 ms at most 250 times, which is five seconds. The list is rebuilt from the
        // full message history on each pass, so earlier closes are counted again.
        List<String> closed = new ArrayList<String>();
        for (int i = 0; i < 250 && closed.size() < count; i++) {
            Thread.sleep(20);
            closed.clear();
            for (String message : Page.messages()) {
                if (message.startsWith("tcpip\fclosed\f")) {
                    closed.add(message);
                }
            }
        }
        return closed;
    }
}
