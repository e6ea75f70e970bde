package app.bridge;

/**
 * A bridge registered with the page under its interface name.
 */
public abstract class BridgeModule extends WebBridgeBase {

    public BridgeModule(BridgeHost host) {
        super(host);
    }

    /**
     * Called when the host is destroyed; the bridge frees what it holds here.
     */
    public abstract void release();

    public abstract String getInterfaceName();

    /**
     * Called when the host pauses; does nothing unless overridden.
     */
    public void pause() {
    }

    public void evaluateScript(String message) {
        host.evaluateScript(message);
    }

    /**
     * Two hex digits a byte; a trailing odd digit is ignored.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Example: "a5" gives one byte 0xa5; "a5b" also gives one byte.
            data[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * Lower-case hex of the first length bytes.
     */
    public static String encodeHex(byte[] data, int length) {
        // length must not exceed data.length; 0 gives an empty string.
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // The mask keeps the sign extension of negative bytes out of the high digit, so 0xf3
            // gives "f3".
            hex.append(Character.forDigit((data[i] >> 4) & 0x0f, 16));
            hex.append(Character.forDigit(data[i] & 0x0f, 16));
        }
        return hex.toString();
    }

    public static String bytesToHex(byte[] data) {
        return encodeHex(data, data.length);
    }
}
