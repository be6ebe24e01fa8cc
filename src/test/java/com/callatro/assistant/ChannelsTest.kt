/*
 * Drives MainActivity's method channels through the engine's DartExecutor. Each call collects its
 * replies in a Rec list, and a reply that comes later shows up in that same list once the main
 * looper is advanced. VPN consent is answered by hand through the shadow activity.
 */
package com.callatro.assistant

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    /**
     * Records success values, errors as "E:" plus the code and not-implemented as "NI", in the
     * order they arrive.
     */
    class Rec : MethodChannel.Result {
        val r = mutableListOf<Any?>()
        override fun success(o: Any?) { r += o }
        override fun error(c: String, m: String?, d: Any?) { r += "E:$c" }
        override fun notImplemented() { r += "NI" }
    }
    val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    fun call(ch: String, m: String, a: Any? = null) =
        Rec().also { act.flutterEngine!!.dartExecutor.deliver(ch, MethodCall(m, a), it) }.r
    fun vpn(m: String, p: String? = null) = call("vpn_control", m, p?.let { mapOf("config_path" to it) })
    fun answer(code: Int) = shadowOf(act).nextStartedActivityForResult.let {
        assertEquals(1001, it.requestCode)
        shadowOf(act).receiveResult(it.intent, code, null)
    }

    @Test fun startVpnAfterConsent() {
        // The chosen config is copied to config.json in the files directory, and the start intent
        // names the copy, not the original.
        val r = vpn("start_vpn", File(act.cacheDir, "c.json").apply { writeText("{}") }.path)
        ShadowVpnService.setPrepareResult(null)
        answer(Activity.RESULT_OK)
        val i = shadowOf(act.application).nextStartedService
        val copy = File(act.filesDir, "config.json")
        assertEquals("start", i.action)
        assertEquals(copy.absolutePath, i.getStringExtra("config_path"))
        assertEquals("{}", copy.readText())
        // The reply waits on a delay: still empty at 2.9 s, true once 3.1 s have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertEquals(listOf<Any>(), r)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(listOf(true), r)
    }

    @Test fun startVpnErrors() {
        // Failures in order: no config_path gives INVALID_ARGUMENT with no consent asked; refused
        // consent gives PERMISSION_DENIED; with consent, a missing file gives CONFIG_FILE_ERROR;
        // after finish, INVALID_CONTEXT.
        assertEquals(listOf("E:INVALID_ARGUMENT"), vpn("start_vpn"))
        val r = vpn("start_vpn", "/x")
        answer(Activity.RESULT_CANCELED)
        assertEquals(listOf("E:PERMISSION_DENIED"), r)
        ShadowVpnService.setPrepareResult(null)
        assertEquals(listOf("E:CONFIG_FILE_ERROR"), vpn("start_vpn", "/nonexistent/c.json"))
        ShadowVpnService.setPrepareResult(Intent())
        act.finish()
        assertEquals(listOf("E:INVALID_CONTEXT"), vpn("start_vpn", "/x"))
    }

    @Test fun otherCalls() {
        assertEquals(listOf(null), vpn("stop_vpn"))
        assertEquals("stop", shadowOf(act.application).nextStartedService.action)
        for (on in listOf(true, false)) {
            // get_vpn_status replies with the service's static running flag, set here directly.
            ReflectionHelpers.setStaticField(VpnService::class.java, "running", on)
            assertEquals(listOf(on), vpn("get_vpn_status"))
        }
        assertEquals(listOf(true), call("app_control", "move_task_to_back"))
        assertEquals(listOf(true), call("webview_info", "testWebViewCreation"))
        val ver = { call("webview_info", "getWebViewVersion") }
        assertEquals(listOf("Unknown"), ver())
        // With neither package installed the reply is "Unknown". After com.android.webview 1 it is
        // 1, and with com.google.android.webview 2 also installed it is 2, so the Google package
        // wins when both exist.
        for ((p, v) in listOf("com.android.webview" to "1", "com.google.android.webview" to "2")) {
            shadowOf(act.packageManager).installPackage(PackageInfo().apply { packageName = p; versionName = v })
            assertEquals(listOf(v), ver())
        }
    }
}
