// Test stand-in for the phone's VPN/DNS parts under Robolectric: VpnService.protect(int) is native
// there. Extends Robolectric's ShadowVpnService, so prepare()/setPrepareResult stay Robolectric's.
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/** Keeps the sockets the service protected and the tunnels its Builders established. */
@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {

    /** One established tunnel: what VpnService.Builder was given, and the descriptor it returned. */
    public static final class Tunnel {
        public final String session;
        public final int mtu;
        public final List<String> addresses;       // "172.19.0.1/30"
        public final List<String> routes;          // included, "0.0.0.0/0"
        public final List<String> excludedRoutes;  // excludeRoute(IpPrefix)
        public final List<String> dnsServers;
        public final List<String> allowedApplications;
        public final List<String> disallowedApplications;
        public final ParcelFileDescriptor descriptor;

        Tunnel(String session, int mtu, List<String> addresses, List<String> routes,
                List<String> excludedRoutes, List<String> dnsServers, List<String> allowed,
                List<String> disallowed, ParcelFileDescriptor descriptor) {
            this.session = session;
            this.mtu = mtu;
            this.addresses = Collections.unmodifiableList(addresses);
            this.routes = Collections.unmodifiableList(routes);
            this.excludedRoutes = Collections.unmodifiableList(excludedRoutes);
            this.dnsServers = Collections.unmodifiableList(dnsServers);
            this.allowedApplications = Collections.unmodifiableList(allowed);
            this.disallowedApplications = Collections.unmodifiableList(disallowed);
            this.descriptor = descriptor;
        }

        @Override
        public String toString() {
            return "session=" + session + " mtu=" + mtu + " addresses=" + addresses
                    + " routes=" + routes + " excludedRoutes=" + excludedRoutes
                    + " dnsServers=" + dnsServers + " allowedApplications=" + allowedApplications
                    + " disallowedApplications=" + disallowedApplications;
        }
    }

    private final List<Integer> protectedFds = Collections.synchronizedList(new ArrayList<>());
    private final List<Tunnel> tunnels = Collections.synchronizedList(new ArrayList<>());

    /** The platform marks the socket so its traffic bypasses the VPN; here the fd is recorded. */
    @Implementation
    protected boolean protect(int socket) {
        if (socket < 0) {
            return false;
        }
        protectedFds.add(socket);
        return true;
    }

    void recordTunnel(Tunnel tunnel) {
        tunnels.add(tunnel);
    }

    /** File descriptors passed to protect(int), in order. */
    public List<Integer> getProtectedFds() {
        synchronized (protectedFds) {
            return new ArrayList<>(protectedFds);
        }
    }

    /** Every tunnel this service established, oldest first. */
    public List<Tunnel> getEstablishedTunnels() {
        synchronized (tunnels) {
            return new ArrayList<>(tunnels);
        }
    }

    /** The most recently established tunnel, or null if establish() never returned one. */
    public Tunnel getLastTunnel() {
        synchronized (tunnels) {
            return tunnels.isEmpty() ? null : tunnels.get(tunnels.size() - 1);
        }
    }
}
