/*
 * Gives the sync passes one shared connectivity check: whether the active network is Wi-Fi.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The device's connectivity as the sync passes see it.
 */
public class NetworkMonitor {
    private static NetworkMonitor instance;

    private final ConnectivityManager connectivity;

    private NetworkMonitor(Context context) {
        connectivity = context.getSystemService(ConnectivityManager.class);
    }

    /**
     * Synchronized lazy creation; later calls ignore their context and reuse the manager from the
     * first caller's application context.
     */
    public static synchronized NetworkMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkMonitor(context.getApplicationContext());
        }
        return instance;
    }

    /** True when the active network is Wi-Fi. */
    public boolean isWifiConnected() {
        // Without a manager or reported capabilities, the answer is false.
        NetworkCapabilities caps = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
