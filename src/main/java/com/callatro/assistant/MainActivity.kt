package com.callatro.assistant

import android.content.Intent
import app.bridge.DelegatingHost
import app.network.VpnMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter host activity: registers the method channels the Dart side calls and finishes a VPN
 * start once the user has answered the consent screen.
 */
class MainActivity : FlutterActivity() {

    lateinit var vpnManager: DelegatingHost

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Set before the channels exist, so it is ready for any call; onActivityResult relies on
        // it.
        vpnManager = DelegatingHost(this)
        val messenger = flutterEngine.dartExecutor
        // Each channel gets its own handler instance; only the second argument differs.
        MethodChannel(messenger, "vpn_control").setMethodCallHandler(VpnMethodHandler(this, 0))
        MethodChannel(messenger, "app_control").setMethodCallHandler(VpnMethodHandler(this, 1))
        MethodChannel(messenger, "webview_info").setMethodCallHandler(VpnMethodHandler(this, 2))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the answer to the VPN consent request, code 1001, is handled here.
        if (requestCode != 1001) return
        val result = DelegatingHost.sharedResult
        val configPath = DelegatingHost.sharedText
        // Cleared before replying, so a repeated result cannot answer the same call twice.
        DelegatingHost.sharedResult = null
        DelegatingHost.sharedText = null
        // No pending call: there is nothing to answer.
        if (result == null) return
        // A missing config path is answered as a refusal too.
        if (resultCode == RESULT_OK && configPath != null) {
            vpnManager.startVpn(configPath, result)
        } else {
            result.error("PERMISSION_DENIED", "用户拒绝了VPN权限", null)
        }
    }
}
