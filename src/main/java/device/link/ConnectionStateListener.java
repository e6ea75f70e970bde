package device.link;

import java.util.HashMap;

/**
 * onConnectFailed reports a failed connect, including a null deviceInfo. onDisconnected reports the end of
 * an established connection.
 */
public interface ConnectionStateListener {
    
    public void onConnected(HashMap<String, Object> deviceInfo);
    
    public void onDisconnected(HashMap<String, Object> deviceInfo);
    
    public void onConnectFailed(HashMap<String, Object> deviceInfo);
}
