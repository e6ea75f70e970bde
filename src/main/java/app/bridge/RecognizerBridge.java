/*
 * Lets page script start and stop recognition on the host through the "recognizer" interface, and
 * sends host events back to script as one string joining interface name, event type and parameter.
 */
package app.bridge;

import android.webkit.JavascriptInterface;

public class RecognizerBridge extends BridgeModule {

    private final String moduleName = "recognizer";

    public RecognizerBridge(BridgeHost host) {
        super(host);
    }

    @Override
    public void release() {
    }

    @Override
    public String getInterfaceName() {
        return moduleName;
    }

    /**
     * Fields are separated by form feed characters, e.g. type "end" with param "1" gives
     * "recognizer\fend\f1".
     */
    public void dispatchEvent(final String aType, final String aParam) {
        evaluateScript(getInterfaceName() + "\f" + aType + "\f" + aParam);
    }

    @JavascriptInterface
    public void start() {
        host.startRecognition();
    }

    @JavascriptInterface
    public void stop() {
        host.stopRecognition();
    }
}
