/*
 * Tests for the "netservice" bridge running over Robolectric's NsdManager shadow. search registers
 * a discovery listener for a service type, and the test then acts as the system by invoking that
 * listener's callbacks and the resolve listeners the bridge registers. The page messages show what
 * is reported, and the second test shows that resolves run one at a time: a found service waits
 * until the previous resolve succeeds or fails.
 */
package app.bridge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;

import jp.co.solritec.quattro.MainActivity;
import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class NetServiceBridgeTest {

    @Test
    public void reportsResolvedAndLostServicesUntilStopped() throws Exception {
        MainActivity activity = Page.launch();
        NetServiceBridge netservice = Page.bridge(activity, "netservice");
        // The shadow exposes the listeners the bridge registered with the system service, so the
        // test can call them directly.
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));

        assertTrue(netservice.search("_http._tcp."));
        // The bridge's listener for this type, registered by the search above.
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_http._tcp.").get(0);
        NsdServiceInfo found = found("printer");
        discovery.onServiceFound(found);
        // Finding the service makes the bridge resolve it, and the resolved info carries the host
        // and port reported in the message.
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved("printer", 8080));
        discovery.onServiceLost(found);
        netservice.stop();

        // A resolved service is reported as JSON with name, address and port; a lost one is
        // reported by name only.
        assertEquals(asList("netservice\fresolved\f{\"name\":\"printer\",\"address\":\"192.168.0.5\",\"port\":8080}",
                "netservice\flost\fprinter", "netservice\fstopped"), Page.messages());
        // After stop a new search for the same type is accepted again.
        assertTrue(netservice.search("_http._tcp."));
    }

    @Test
    public void resolvesFoundServicesOneAfterAnother() throws Exception {
        MainActivity activity = Page.launch();
        NetServiceBridge netservice = Page.bridge(activity, "netservice");
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));
        netservice.search("_http._tcp.");
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_http._tcp.").get(0);
        NsdServiceInfo printer = found("printer"), scanner = found("scanner"), fax = found("fax");
        discovery.onServiceFound(printer);
        discovery.onServiceFound(scanner);
        discovery.onServiceFound(fax);

        // While the printer's resolve is pending, the scanner has no resolve listener yet.
        assertNull(nsd.getResolveListeners(scanner));
        nsd.getResolveListeners(printer).get(0).onServiceResolved(resolved("printer", 80));
        // The fax still waits, because the scanner's resolve, started when the printer's finished,
        // is now in flight.
        assertNull(nsd.getResolveListeners(fax));
        // A failed resolve posts no message but lets the next queued service start resolving.
        nsd.getResolveListeners(scanner).get(0).onResolveFailed(scanner, NsdManager.FAILURE_INTERNAL_ERROR);
        nsd.getResolveListeners(fax).get(0).onServiceResolved(resolved("fax", 81));

        // Only the two successful resolves appear, in the order they were found.
        assertEquals(asList("netservice\fresolved\f{\"name\":\"printer\",\"address\":\"192.168.0.5\",\"port\":80}",
                "netservice\fresolved\f{\"name\":\"fax\",\"address\":\"192.168.0.5\",\"port\":81}"), Page.messages());
    }

    /**
     * A service as discovery reports it, with a name and type but no host or port.
     */
    private static NsdServiceInfo found(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_http._tcp.");
        return info;
    }

    /**
     * A service as resolution reports it, with a fixed loopback-free LAN address and the given
     * port.
     */
    private static NsdServiceInfo resolved(String name, int port) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setHost(InetAddress.getByName("192.168.0.5"));
        info.setPort(port);
        return info;
    }
}
