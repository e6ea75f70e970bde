package app.bridge;

import android.content.Context;

/**
 * Base of every object registered with the page; holds the host that created it.
 */
public class WebBridgeBase {

    /**
     * Final, so every bridge keeps the host it was built with.
     */
    protected final BridgeHost host;

    public WebBridgeBase(BridgeHost host) {
        this.host = host;
    }

    public Context getContext() {
        return host.getContext();
    }
}
