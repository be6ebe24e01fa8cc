/*
 * Tests the service's network side through Robolectric's ConnectivityManager shadow:
 * default-network callbacks must reach the interface listener, DNS exchange and lookup must go
 * through a physical network, and a composite cancel callback must fire its parts in order. Each
 * network from net names lo, so interface lookups succeed on the test machine.
 */
package app.network

import android.net.*
import android.net.NetworkCapabilities.*
import android.os.CancellationSignal
import app.bridge.DelegatingHost
import com.callatro.assistant.VpnService
import io.nekohasekai.libbox.ExchangeContext
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class NetworkDnsTest {
    val service = Robolectric.buildService(VpnService::class.java).create().get()
    val cm = service.getSystemService(ConnectivityManager::class.java)
    val sc = shadowOf(cm)

    fun net(id: Int, vararg transports: Int): Network {
        val n = ShadowNetwork.newInstance(id)
        val c = ShadowNetworkCapabilities.newInstance()
        shadowOf(c).addCapability(NET_CAPABILITY_INTERNET)
        transports.forEach { shadowOf(c).addTransportType(it) }
        sc.setNetworkCapabilities(n, c)
        sc.setLinkProperties(n, LinkProperties().apply { interfaceName = "lo" })
        return n
    }

    @Test
    fun defaultNetworkReachesListener() {
        val got = ArrayList<Pair<String, Int>>()
        service.startDefaultInterfaceMonitor { name, index, _, _ -> got.add(name to index) }
        // Drops whatever the listener got while the monitor started, so only the callbacks below
        // are counted.
        got.clear()
        val cb = sc.networkCallbacks.single()
        val a = net(1)
        val b = net(2)
        // These five callbacks must give exactly three reports, the last an empty name with index
        // -1 after both networks are lost.
        cb.onAvailable(a)
        cb.onCapabilitiesChanged(b, NetworkCapabilities())
        cb.onAvailable(b)
        cb.onLost(a)
        cb.onLost(b)
        val lo = "lo" to java.net.NetworkInterface.getByName("lo").index
        assertEquals(listOf(lo, lo, "" to -1), got)
        // An interface the machine lacks: onAvailable blocks for at least 0.9 s and then reports
        // nothing, so the list stays at three.
        val late = net(3).also { sc.setLinkProperties(it, LinkProperties().apply { interfaceName = "late0" }) }
        val t = System.nanoTime()
        cb.onAvailable(late)
        assertTrue(System.nanoTime() - t >= 900e6)
        assertEquals(3, got.size)
    }

    // A query for localhost; the reply must echo its first two bytes, 0x12 and 0x34.
    val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 9) +
        "localhost".toByteArray() + byteArrayOf(0, 0, 1, 0, 1)

    @Test
    fun localDns() {
        sc.clearAllNetworks()
        val host = DelegatingHost(service)
        val ctx = ExchangeContext()
        // With only a VPN-transport network registered, the exchange fails with error 1.
        sc.addNetwork(net(1, TRANSPORT_VPN), null)
        host.exchange(ctx, query)
        assertEquals(1, ctx.error)
        sc.addNetwork(net(2, TRANSPORT_WIFI), null)
        val cell = net(3, TRANSPORT_CELLULAR).also { sc.addNetwork(it, null) }
        // After Wi-Fi and cellular are added, the network the callback reports as available,
        // cellular, is the one chosen.
        sc.networkCallbacks.single().onAvailable(cell)
        assertEquals(cell, host.findPhysicalNetwork())
        host.lookup(ctx, "ip", "localhost")
        assertEquals(InetAddress.getAllByName("localhost").joinToString("\n") { it.hostAddress!! }, ctx.answer)
        host.exchange(ctx, query)
        val r = ctx.rawAnswer
        val a4 = InetAddress.getAllByName("localhost").count { it is Inet4Address }
        // Bytes 6 and 7 of the reply must be 0 and the number of IPv4 addresses localhost resolves
        // to, so one IPv4 loopback gives 0 and 1.
        assertEquals(listOf(0x12, 0x34, 0, a4), listOf(r[0], r[1], r[6], r[7]).map { it.toInt() })
        // A three-byte message gets errno ERROR_SYSTEM instead of an answer.
        host.exchange(ctx, byteArrayOf(1, 2, 3))
        assertEquals(DnsResolver.ERROR_SYSTEM, ctx.errno)
        val c = ExchangeContext()
        // Cancelled before the exchange starts, the call must still set error 1 and return within
        // 5 s.
        c.cancel()
        val t = System.nanoTime()
        host.exchange(c, query)
        assertEquals(1, c.error)
        assertTrue(System.nanoTime() - t < 5e9)
    }

    @Test
    fun cancelSignalsBeforeReleasing() {
        val s = CancellationSignal()
        val l = CountDownLatch(1)
        var seen = -1L
        s.setOnCancelListener { seen = l.count }
        // The signal must fire while the latch still counts 1, and only then is the latch released
        // to 0.
        tasks.CompositeCallback(s, l).invoke()
        assertEquals(1L, seen)
        assertTrue(s.isCanceled)
        assertEquals(0L, l.count)
    }
}
