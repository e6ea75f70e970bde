/*
 * Converts between text and hex for script: bytes encodes a string as UTF-8 and returns its hex,
 * and text decodes hex back into a UTF-8 string, e.g. "A" ↔ "41".
 */
package app.bridge;

import android.webkit.JavascriptInterface;

import java.io.UnsupportedEncodingException;

public class UtilBridge extends BridgeModule {

    private final String moduleName = "util";

    public UtilBridge(BridgeHost host) {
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
    public String bytes(String aString) {
        try {
            return bytesToHex(aString.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
        }

        // Reached only if the UTF-8 lookup fails, which Java's required standard charsets rule
        // out.
        return "";
    }

    @JavascriptInterface
    public String text(String aString) {
        try {
            return new String(hexToBytes(aString), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
        }

        return "";
    }
}
