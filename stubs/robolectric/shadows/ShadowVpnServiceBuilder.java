// Test stand-in for the phone's VPN/DNS parts under Robolectric: VpnService.Builder's String
// overloads call InetAddress.parseNumericAddress (absent from the JVM) and establish() needs the
// system's VPN manager. The rest of the Builder (checks, lists, VpnConfig) runs as on the phone.
package shadows;

import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import com.google.common.net.InetAddresses;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(parseNumericAddress(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(parseNumericAddress(address));
    }

    /** The platform asks the package service; here the service's PackageManager must know the app. */
    @Implementation
    protected void verifyApp(String packageName)
            throws android.content.pm.PackageManager.NameNotFoundException {
        service().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /**
     * Like the phone: null while the app is not prepared (VpnService.prepare gives an intent),
     * otherwise a read/write descriptor (a temp file standing for the tun device), and the
     * settings are recorded on the service's ShadowTunVpnService, addresses in the phone's text
     * form (RFC 5952: "fd00::1", not the JVM's "fd00:0:0:0:0:0:0:1").
     */
    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnService service = service();
        if (VpnService.prepare(service) != null) {
            return null;
        }
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        List<LinkAddress> linkAddresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        List<String> addresses = new ArrayList<>();
        for (LinkAddress a : linkAddresses) {
            addresses.add(InetAddresses.toAddrString(a.getAddress()) + "/" + a.getPrefixLength());
        }
        List<String> routes = new ArrayList<>();
        List<String> excluded = new ArrayList<>();
        for (RouteInfo r : realBuilder.routes()) {
            IpPrefix p = r.getDestination();
            (r.getType() == RouteInfo.RTN_THROW ? excluded : routes)
                    .add(InetAddresses.toAddrString(p.getAddress()) + "/" + p.getPrefixLength());
        }
        List<String> dnsServers = new ArrayList<>();
        for (String s : copy(config.dnsServers)) {
            dnsServers.add(InetAddresses.toAddrString(InetAddresses.forString(s)));
        }
        ParcelFileDescriptor descriptor;
        try {
            File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("tun").toFile();
            // Each establish() makes a new plain file, so writes are kept and reads give no
            // packets, unlike the phone's tun device.
            File device = File.createTempFile("tun", null, dir);
            descriptor = ParcelFileDescriptor.open(device,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowTunVpnService shadow = Shadow.extract(service);
        shadow.recordTunnel(new ShadowTunVpnService.Tunnel(config.session, config.mtu, addresses,
                routes, excluded, dnsServers, copy(config.allowedApplications),
                copy(config.disallowedApplications), descriptor));
        return descriptor;
    }

    /** InetAddress.parseNumericAddress as on the phone: literals only, never a name lookup. */
    private static InetAddress parseNumericAddress(String address) {
        try {
            return InetAddresses.forString(address);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }

    private VpnService service() {
        return ReflectionHelpers.getField(realBuilder, "this$0");
    }

    private static List<String> copy(List<String> list) {
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
