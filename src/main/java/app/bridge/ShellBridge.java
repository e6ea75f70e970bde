/*
 * Registers an interface named "sh" for page script that takes a command string or a numeric id;
 * the module keeps no state, so release has nothing to free.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

public class ShellBridge extends BridgeModule {

    private final String moduleName = "sh";

    public ShellBridge(BridgeHost host) {
        super(host);
    }

    @Override
    public void release() {
    }

    @Override
    public String getInterfaceName() {
        return moduleName;
    }

    @JavascriptInterface
    public int exec(String aCommand) {
        return 0;
    }

    @JavascriptInterface
    public void kill(int aPid) {
    }
}
