package monitor;

import app.network.DefaultNetworkMonitor;

import com.callatro.assistant.VpnService;

/**
 * Starts default-network tracking for the VPN service; onDestroy undoes each step.
 */
public final class NetworkWatcher {
    private NetworkWatcher() {
    }

    public static void start(VpnService service) {
        DefaultNetworkMonitor monitor = new DefaultNetworkMonitor(service);
        // Published before the callback is registered, so callbacks can reach the instance.
        DefaultNetworkMonitor.Companion.setInstance(monitor);
        monitor.getConnectivityManager().registerDefaultNetworkCallback(monitor.getNetworkCallback(), monitor.getHandler());
        // Marked started only after registration returned without throwing.
        monitor.setStarted(true);
    }
}
