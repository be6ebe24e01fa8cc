/*
 * Keeps a DefaultNetworkMonitor's current network up to date. When a network becomes available,
 * the callback records it and pushes an interface update. Capability changes and losses are acted
 * on only when they concern the recorded network, so events for other networks are only logged.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final DefaultNetworkMonitor monitor;

    public DefaultNetworkCallback(DefaultNetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onAvailable(Network network) {
        NativeLogger.tag.getInstance().debug("网络可用: " + network, "DefaultNetworkMonitor");
        // The monitor's network is set before updateInterface, so the equality checks in the other
        // callbacks match this network from now on.
        this.monitor.network = network;
        this.monitor.updateInterface(network);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        NativeLogger.tag.getInstance().debug("网络能力变化: " + network, "DefaultNetworkMonitor");
        if (network.equals(this.monitor.network)) {
            this.monitor.updateInterface(network);
        }
    }

    @Override
    public final void onLost(Network network) {
        NativeLogger.tag.getInstance().debug("网络丢失: " + network, "DefaultNetworkMonitor");
        if (network.equals(this.monitor.network)) {
            // The recorded network is cleared first, and then the monitor is told there is no
            // interface.
            this.monitor.network = null;
            this.monitor.updateInterface(null);
        }
    }
}
