/*
 * Runs VpnService under Robolectric with ShadowTunVpnService, which keeps the last tunnel the
 * service built and the descriptors it protected. Configs are written to a cache file and passed
 * by path in a start intent. The tests then check the foreground notification, notifications 1 and
 * 2 and the recorded tunnel.
 */
package com.callatro.assistant

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import app.network.DefaultNetworkMonitor
import java.io.File
import java.net.NetworkInterface
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import shadows.ShadowTunVpnService

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    val app = RuntimeEnvironment.getApplication()
    /**
     * One tun inbound with an IPv4 and an IPv6 address, a DNS server, auto_route on, two routes
     * and one excluded route given as a plain string.
     */
    val tun = """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fd00::1/126"],"dns_server_address":"172.19.0.2",
        "auto_route":true,"route_address":["10.0.0.0/8","2000::/3"],"route_exclude_address":"10.1.0.0/16"}]}"""
    fun cfg(s: String) = File(app.cacheDir, "c.json").apply { writeText(s) }.path
    fun start(p: String) = Intent(app, VpnService::class.java).setAction("start").putExtra("config_path", p)
    fun run(p: String) = Robolectric.buildService(VpnService::class.java, start(p)).create().startCommand(0, 1)
    fun tunnel(s: VpnService) = Shadow.extract<ShadowTunVpnService>(s).lastTunnel
    fun text(n: Notification?, k: String = Notification.EXTRA_TITLE) = n!!.extras.getCharSequence(k).toString()
    /**
     * A getter, so each read fetches the notification manager's shadow afresh.
     */
    val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test fun life() {
        ShadowVpnService.setPrepareResult(null)
        val sc = Robolectric.buildService(VpnService::class.java, start(cfg(tun))).create()
        val s = sc.get()
        // The initialising notification is in the foreground right after create, before any start
        // command, and create registers one network callback.
        assertEquals("网络代理服务初始化中", text(shadowOf(s).lastForegroundNotification))
        val cm = shadowOf(s.getSystemService(ConnectivityManager::class.java))
        assertEquals(1, cm.networkCallbacks.size)
        sc.startCommand(0, 1)
        val t = tunnel(s)
        assertEquals(listOf("172.19.0.1/30", "fd00::1/126"), t.addresses)
        assertEquals(listOf("172.19.0.2"), t.dnsServers)
        // After a successful start, notification 1 says connected and the static running flag is
        // set.
        assertEquals("网络代理服务已连接", text(notes.getNotification(1)))
        assertTrue(VpnService.running)
        sc.withIntent(Intent(app, VpnService::class.java).setAction("stop")).startCommand(0, 2)
        assertFalse(VpnService.running)
        assertTrue(shadowOf(s).isStoppedBySelf)
        sc.destroy()
        // Destroy unregisters the callback and clears DefaultNetworkMonitor.instance.
        assertTrue(cm.networkCallbacks.isEmpty())
        assertNull(DefaultNetworkMonitor.instance)
    }

    @Test fun errorNotifications() {
        // Each failure posts notification 2 with the failure title and leaves running false; the
        // body text carries the reason, which err returns.
        fun err(p: String): String {
            val sc = run(p)
            val n = notes.getNotification(2)
            assertEquals("VPN连接失败", text(n))
            assertFalse(VpnService.running)
            sc.destroy()
            return text(n, Notification.EXTRA_TEXT)
        }
        // This case runs before the prepare result is cleared, so it fails on permission.
        assertEquals("VPN权限不足，请先授权VPN权限", err(cfg(tun)))
        ShadowVpnService.setPrepareResult(null)
        assertEquals("配置文件不存在: /nonexistent/c.json", err("/nonexistent/c.json"))
        // Whitespace-only content counts as empty.
        assertEquals("配置文件内容为空", err(cfg(" ")))
        // "[1]" is valid JSON but not an object, so JSONObject's own parse message follows the
        // startup-failure text.
        val parse = runCatching { JSONObject("[1]") }.exceptionOrNull()!!.message
        assertEquals("VPN服务启动失败: $parse", err(cfg("[1]")))
    }

    @Test fun routesByApiLevel() {
        ShadowVpnService.setPrepareResult(null)
        val routes = listOf("10.0.0.0/8", "2000::/3")
        fun tun(c: String = tun) = run(cfg(c)).let { val t = tunnel(it.get()); it.destroy(); t }
        // With auto_route true, route_address becomes the routes; turning every "true" in the
        // config to false leaves none.
        val new = tun()
        assertEquals(routes, new.routes)
        assertEquals(listOf<String>(), tun(tun.replace("true", "false")).routes)
        assertEquals(listOf("10.1.0.0/16"), new.excludedRoutes)
        val sdk = Build.VERSION.SDK_INT
        // At SDK level 32 the routes stay but the excluded route is dropped; finally restores the
        // real level for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            val old = tun()
            assertEquals(routes, old.routes)
            assertEquals(listOf<String>(), old.excludedRoutes)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test fun platformCallbacks() {
        val s = Robolectric.buildService(VpnService::class.java).create().get()
        val cm = shadowOf(s.getSystemService(ConnectivityManager::class.java))
        val net = ShadowNetwork.newInstance(100)
        cm.clearAllNetworks()
        cm.addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        cm.setNetworkCapabilities(net, caps)
        cm.setLinkProperties(net, LinkProperties().apply { interfaceName = "lo" })
        // The interface iterator lists only lo, the network set up just above, with the host's own
        // index for it.
        val it = s.interfaces!!
        val lo = it.next()
        assertEquals("lo", lo.name)
        assertEquals(NetworkInterface.getByName("lo").index, lo.index)
        assertFalse(it.hasNext())
        // Descriptor 7 reaches protect, as the shadow's protectedFds list shows.
        s.autoDetectInterfaceControl(7)
        assertEquals(listOf(7), Shadow.extract<ShadowTunVpnService>(s).protectedFds)
        // An unknown uid gives "" and an unknown package gives -1, without throwing.
        assertEquals("", s.packageNameByUid(4242))
        assertEquals(-1, s.uidByPackageName("no.such"))
    }
}
