/*
 * Exposes network service discovery to page script under the name "netservice". The first search
 * creates one ServiceSearcher bound to a shared listener, and that listener reports stop, loss and
 * resolution as form-feed separated messages passed to evaluateScript. stop and pause halt the
 * searcher but keep it for reuse, while release also drops it so the next search builds a new one.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import netservice.SearchListener;
import netservice.ServiceSearcher;

public class NetServiceBridge extends BridgeModule {
    private final String moduleName = "netservice";

    public NetServiceBridge(BridgeHost host) {
        super(host);
    }

    @Override
    public void release() {
        if(this.searcher != null) {
            this.searcher.stop();
            this.searcher = null;
        }
    }

    @Override
    public String getInterfaceName() {
        return moduleName;
    }

    private ServiceSearcher searcher = null;
    /**
     * Created with the bridge, so any searcher that search makes reports to this same listener.
     */
    private SearchListener searchListener = new SearchListener() {
        @Override
        public void onStopped() {
            evaluateScript(getInterfaceName() + "\fstopped");
        }

        @Override
        public void onLost(String name) {
            evaluateScript(getInterfaceName() + "\flost\f" + name);
        }

        @Override
        public void onResolved(String name, String address, int port) {
            JSONObject info = new JSONObject();
            try {
                info.put("name", name);
                info.put("address", address);
                info.put("port", port);

                // For example, resolving a service gives netservice, resolved and a JSON object
                // with name, address and port fields, joined by form feeds.
                evaluateScript(getInterfaceName() + "\fresolved\f" + info.toString());
            } catch (JSONException e) {
            }
        }
    };

    @Override
    public void pause() {
        stop();
    }

    @JavascriptInterface
    public boolean search(String serviceType) {
        if(this.searcher == null) {
            this.searcher = new ServiceSearcher(getContext(), this.searchListener);
        }
        return this.searcher.search(serviceType);
    }

    @JavascriptInterface
    public void stop() {
        if(this.searcher != null) {
            this.searcher.stop();
        }
    }

}
