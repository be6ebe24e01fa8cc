package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import kotlin.jvm.internal.Intrinsics;

/**
 * Tracks one network for the monitor: the latest one reported available becomes current, and later
 * events only matter for that one.
 */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final DefaultNetworkMonitor monitor;

    public DefaultNetworkCallback(DefaultNetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        NativeLogger.tag.getInstance().debug("网络可用: " + network, "DefaultNetworkMonitor");
        DefaultNetworkMonitor defaultNetworkMonitor = this.monitor;
        // The network is stored before the interface update, so the update sees the new network as
        // current.
        defaultNetworkMonitor.network = network;
        defaultNetworkMonitor.updateInterface(network);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
        NativeLogger.tag.getInstance().debug("网络能力变化: " + network, "DefaultNetworkMonitor");
        // Capability changes for any network other than the current one are logged and otherwise
        // ignored.
        if (Intrinsics.areEqual(network, this.monitor.network)) {
            this.monitor.updateInterface(network);
        }
    }

    @Override
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        NativeLogger.tag.getInstance().debug("网络丢失: " + network, "DefaultNetworkMonitor");
        // A lost network clears state only if it is the current one; losing a network that has
        // already been replaced leaves the newer network in place.
        if (Intrinsics.areEqual(network, this.monitor.network)) {
            DefaultNetworkMonitor defaultNetworkMonitor = this.monitor;
            defaultNetworkMonitor.network = null;
            defaultNetworkMonitor.updateInterface(null);
        }
    }
}
