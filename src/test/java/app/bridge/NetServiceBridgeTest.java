package app.bridge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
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
        ShadowNsdManager nsd = shadowOf((NsdManager) activity.getSystemService(Context.NSD_SERVICE));

        assertTrue(netservice.search("_http._tcp."));
        NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_http._tcp.").get(0);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("printer");
        found.setServiceType("_http._tcp.");
        discovery.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("printer");
        resolved.setHost(InetAddress.getByName("192.168.0.5"));
        resolved.setPort(8080);
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        discovery.onServiceLost(found);
        netservice.stop();

        assertEquals(asList("netservice\fresolved\f{\"name\":\"printer\",\"address\":\"192.168.0.5\",\"port\":8080}",
                "netservice\flost\fprinter", "netservice\fstopped"), Page.messages());
        assertTrue(netservice.search("_http._tcp."));
    }
}
