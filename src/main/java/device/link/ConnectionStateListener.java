package device.link;

import java.util.HashMap;

/**
 * onLost reports a failed connect, including a null deviceInfo. onDisconnected reports the end of
 * an established connection.
 */
public interface ConnectionStateListener {
    
    public void onConnected(HashMap<String, Object> deviceInfo);
    
    public void onDisconnected(HashMap<String, Object> deviceInfo);
    
    public void onLost(HashMap<String, Object> deviceInfo);
}
