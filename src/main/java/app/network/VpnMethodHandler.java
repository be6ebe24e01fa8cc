/*
 * Handles Flutter method-channel calls for MainActivity, and handlerId picks one of three command
 * sets. Id 0 covers VPN start, stop and status. Id 1 moves the task to the background. Any other
 * id covers WebView checks. Unrecognised method names are answered with notImplemented. When
 * starting the VPN still needs user consent, the Result and the config path are kept in
 * DelegatingHost's static fields and the system consent activity is launched with request code
 * 1001, so the call is answered later, outside this handler.
 */
package app.network;

import app.bridge.DelegatingHost;

import tasks.UiTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.callatro.assistant.MainActivity;
import com.callatro.assistant.VpnService;

import java.util.Map;

import org.json.JSONObject;

import util.Utils;

public final class VpnMethodHandler implements MethodChannel.MethodCallHandler {
    public final int handlerId;
    public final MainActivity activity;

    public VpnMethodHandler(MainActivity mainActivity, int i) {
        this.handlerId = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // handlerId selects which of the handler bodies below runs
        switch (this.handlerId) {
            case 0:
                MainActivity mainActivity = this.activity;
                // A null method name skips every branch and ends at notImplemented, as do names
                // other than the three VPN commands.
                if (method != null) {
                    if (!method.equals("start_vpn")) {
                        if (!method.equals("get_vpn_status")) {
                            if (method.equals("stop_vpn")) {
                                // Stopping is sent as a service intent with action "stop"; success
                                // is reported once the intent is delivered, not once the VPN has
                                // actually stopped.
                                Context context = (MainActivity) mainActivity.getVpnManager().target;
                                System.out.println("VpnManager: Stopping libbox VPN...");
                                try {
                                    Intent intent = new Intent(context, VpnService.class);
                                    intent.setAction("stop");
                                    context.startService(intent);
                                    System.out.println("VpnManager: libbox VPN service stop command sent");
                                    result.success(null);
                                    return;
                                } catch (Exception e) {
                                    System.out.println("VpnManager: Error stopping libbox VPN: " + e.getMessage());
                                    result.error("STOP_EXCEPTION", "停止libbox VPN时发生异常: " + e.getMessage(), null);
                                    return;
                                }
                            }
                        } else {
                            // Defaults to false, so a failed status lookup reports the VPN as not
                            // running instead of returning an error.
                            boolean active = false;
                            try {
                                active = VpnService.Companion.getRunning();
                                System.out.println("VpnManager: VPN状态检查 - 服务活跃: " + active);
                            } catch (Exception e) {
                                System.out.println("VpnManager: VPN状态检查失败: " + e.getMessage());
                            }
                            result.success(active);
                            return;
                        }
                    } else {
                        // Arguments may arrive as a Map or as a JSONObject, and any other non-null
                        // type throws ClassCastException out of the handler; a missing key gives a
                        // null path in both cases.
                        Object obj = call.arguments;
                        Object configValue;
                        if (obj == null) {
                            configValue = null;
                        } else if (obj instanceof Map) {
                            configValue = ((Map) obj).get("config_path");
                        } else {
                            if (!(obj instanceof JSONObject)) {
                                throw new ClassCastException();
                            }
                            configValue = ((JSONObject) obj).opt("config_path");
                        }
                        // Throws ClassCastException if config_path holds a value that is not a
                        // string.
                        String configPath = (String) configValue;
                        if (configPath != null) {
                            DelegatingHost vpnManager = mainActivity.getVpnManager();
                            System.out.println("VpnManager: Starting libbox VPN with config: " + configPath);
                            Activity activity = (MainActivity) vpnManager.target;
                            // VpnService.prepare returns null when the app already holds VPN
                            // consent, so a non-null intent means the user must approve first.
                            Intent intentPrepare = android.net.VpnService.prepare(activity);
                            if (intentPrepare != null) {
                                System.out.println("VpnManager: VPN permission required, requesting user authorization");
                                // The pending Result and path are stored in static fields so that
                                // the activity-result flow can finish this call after the user
                                // responds; a later request replaces them.
                                DelegatingHost.sharedResult = result;
                                DelegatingHost.sharedText = configPath;
                                if (!Utils.isActivityValid(activity)) {
                                    activity = null;
                                }
                                if (activity != null) {
                                    // Request code 1001 is the value the activity's result
                                    // callback receives for this consent request.
                                    activity.startActivityForResult(intentPrepare, 1001);
                                    return;
                                } else {
                                    result.error("INVALID_CONTEXT", "需要Activity上下文来请求VPN权限", null);
                                    return;
                                }
                            }
                            System.out.println("VpnManager: VPN permission already granted, starting libbox service");
                            // The Result is passed on to startVpn, and no reply is sent from here.
                            vpnManager.startVpn(configPath, result);
                            return;
                        }
                        // Reached when the arguments are null or when config_path is absent or
                        // null.
                        result.error("INVALID_ARGUMENT", "配置文件路径不能为空", null);
                        return;
                    }
                }
                result.notImplemented();
                return;
            case 1:
                if (!"move_task_to_back".equals(method)) {
                    result.notImplemented();
                    return;
                }
                try {
                    // Passing true moves the whole task to the back even when this activity is not
                    // the root of the task; success is answered with TRUE.
                    activity.moveTaskToBack(true);
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception e) {
                    NativeLogger.tag.getInstance().error("moveTaskToBack 失败: " + e.getMessage(), "MainActivity");
                    result.error("MOVE_TO_BACK_FAILED", e.getMessage(), null);
                    return;
                }
            default:
                if ("testWebViewCreation".equals(method)) {
                    try {
                        // The WebView test runs on the UI thread through UiTask, which receives
                        // the Result; only a failure to post the task is answered here, with
                        // FALSE.
                        activity.runOnUiThread(new UiTask(activity, result));
                    } catch (Exception e) {
                        NativeLogger.tag.getInstance().error("WebView测试异常, " + e.getMessage(), "WebViewTest");
                        result.success(Boolean.FALSE);
                    }
                    return;
                }
                if ("getWebViewVersion".equals(method)) {
                    try {
                        // The com.google.android.webview package is tried first and then
                        // com.android.webview; if both lookups fail, the reply is "Unknown" and
                        // not an error.
                        result.success(activity.getPackageManager().getPackageInfo("com.google.android.webview", 0).versionName);
                        return;
                    } catch (Exception unused) {
                        try {
                            result.success(activity.getPackageManager().getPackageInfo("com.android.webview", 0).versionName);
                            return;
                        } catch (Exception e) {
                            NativeLogger.tag.getInstance().error("获取WebView版本失败: " + e.getMessage(), "WebViewVersion");
                            result.success("Unknown");
                            return;
                        }
                    }
                }
                result.notImplemented();
                return;
        }
    }
}
