package bridge;

import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;

import java.net.InetAddress;

/**
 * Route and package helpers for the VPN builder on newer API levels.
 */
public final class RouteUtils {
    private RouteUtils() {
    }

    public static IpPrefix ipPrefix(InetAddress address, int length) {
        // length is the prefix length in bits, e.g. 24 for a /24 IPv4 network.
        return new IpPrefix(address, length);
    }

    public static void includeRoute(VpnService.Builder builder, IpPrefix prefix) {
        builder.addRoute(prefix);
    }

    public static void excludeRoute(VpnService.Builder builder, IpPrefix prefix) {
        // Builder.excludeRoute exists only from API 33.
        builder.excludeRoute(prefix);
    }

    public static PackageManager.PackageInfoFlags packageFlags() {
        // Zero flags: no extra package details are requested.
        return PackageManager.PackageInfoFlags.of(0);
    }
}
