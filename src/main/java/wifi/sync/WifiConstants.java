/*
 * Shared constants for Wi-Fi sync: connection state names and two values taken from ServerUrls.
 */
package wifi.sync;

import app.config.ServerUrls;

public abstract class WifiConstants {
   public static final String[] connectStates = new String[]{"unconnected", "connectSucc", "connectFail"};
   public static final String namespaceKey = ServerUrls.wifiHost;
   public static final String securityKey = ServerUrls.wifiSharingHost;
}
