// Test stand-in for the phone's VPN/DNS parts under Robolectric: Network.getAllByName calls
// InetAddress.getAllByNameOnNet, which the JVM lacks. Extends Robolectric's ShadowNetwork (its
// bindSocket and netId records stay).
package shadows;

import android.net.Network;
import java.net.InetAddress;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowResolvingNetwork extends ShadowNetwork {

    /** Resolves through the JVM's resolver (this machine's), not per network. */
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
