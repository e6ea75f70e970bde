package netservice;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * DNS-SD search with NsdManager: every service found is resolved and reported with its address.
 * NsdManager resolves one service at a time before Android 14, so found services wait in a queue.
 */
public class ServiceSearcher {

    private final NsdManager nsdManager;
    private final SearchListener listener;
    /**
     * Non-null from search() until discovery fails to start or has stopped, so only one discovery
     * runs at a time.
     */
    private NsdManager.DiscoveryListener discoveryListener = null;
    private final Queue<NsdServiceInfo> unresolved = new ArrayDeque<NsdServiceInfo>();
    /**
     * True while a resolveService call is outstanding; onServiceFound starts a resolve only when
     * this is false.
     */
    private boolean resolving = false;

    public ServiceSearcher(Context context, SearchListener listener) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.listener = listener;
    }

    /**
     * Starts discovery of the service type, such as "_http._tcp."; false when one is running.
     */
    public boolean search(String type) {
        if (discoveryListener != null) {
            return false;
        }
        discoveryListener = new Discovery();
        nsdManager.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        return true;
    }

    public void stop() {
        if (discoveryListener != null) {
            // The listener stays set until onDiscoveryStopped, so search() keeps returning false
            // until then.
            nsdManager.stopServiceDiscovery(discoveryListener);
        }
    }

    /**
     * Resolves the first queued service; the next starts when it has been resolved or has failed.
     * NsdManager calls every listener on its one thread.
     */
    private void resolveNext() {
        NsdServiceInfo serviceInfo = unresolved.poll();
        // Cleared once the queue is empty, so the next found service starts resolving at once.
        resolving = serviceInfo != null;
        if (serviceInfo != null) {
            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    resolveNext();
                }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    listener.onResolved(info.getServiceName(), info.getHost().getHostAddress(), info.getPort());
                    resolveNext();
                }
            });
        }
    }

    private class Discovery implements NsdManager.DiscoveryListener {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // Lets search() start a new discovery after a failed start.
            discoveryListener = null;
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            // Cleared before onStopped, so the listener may call search() again from there.
            discoveryListener = null;
            listener.onStopped();
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            unresolved.add(serviceInfo);
            if (!resolving) {
                resolveNext();
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // Reported at once, even for a service still queued or never resolved.
            listener.onLost(serviceInfo.getServiceName());
        }
    }
}
