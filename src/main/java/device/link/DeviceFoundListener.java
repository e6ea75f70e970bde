/*
 * DiscoveryClient calls this with each newly seen device's description map.
 */
package device.link;

import java.util.HashMap;

public interface DeviceFoundListener {
    
    public void onDeviceFound(HashMap<String, Object> deviceInfoDescription);
}
