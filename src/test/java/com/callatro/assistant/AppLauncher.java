/*
 * Drives the app inside Robolectric without asserting anything. launch builds the activity and
 * fakes a network, then passes each requested call to deliver. deliver routes the call to a
 * channel, answers a consent request, runs any started service and advances the main looper. The
 * service controller and the network are shared fields, so the service built for the first start
 * intent is told about the network through its callbacks, and later intents reuse it until it
 * stops itself.
 */
package com.callatro.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import app.network.NativeLogger;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowTunVpnService;

/**
 * The start: runs MainActivity in Robolectric and plays the host's part only. It sets the phone's
 * network, delivers each call of -Dcalls (comma-separated, "start_vpn=CONFIG" gives the config
 * path) to the channel MainActivity registered, answers the VPN consent screen, runs the service
 * the activity starts, and prints the replies, notifications, tunnel settings and log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private MainActivity activity;
    /**
     * Null until the first started-service intent, and again after the service stops itself, so
     * the next intent builds a fresh one.
     */
    private ServiceController<VpnService> service;
    private Network network;

    @Test
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        setUpNetwork(activity);
        // Example: -Dcalls=start_vpn=/data/c.json,get_vpn_status delivers start_vpn with
        // {config_path=/data/c.json}, then get_vpn_status with null arguments; with no property,
        // the single empty entry is skipped.
        String calls = System.getProperty("calls", "");
        for (String call : calls.split(",")) {
            if (call.isBlank()) {
                continue;
            }
            // The limit of 2 splits only at the first '=', so a path that holds '=' stays whole.
            String[] parts = call.trim().split("=", 2);
            Object arguments = parts.length > 1 ? Collections.singletonMap("config_path", parts[1]) : null;
            deliver(parts[0], arguments);
        }
        NativeLogger logger = NativeLogger.instance;
        if (logger != null && logger.logFile != null) {
            // Waits for an empty task on the logger's executor, so lines queued by the calls above
            // are in the file before it is read.
            logger.executor.submit(() -> { }).get();
            System.out.println("== log " + logger.logFile.getName());
            for (String line : Files.readAllLines(logger.logFile.toPath())) {
                System.out.println(line);
            }
        }
    }

    /** One network with internet whose link properties name an interface this machine has. */
    private void setUpNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = ShadowNetwork.newInstance(100);
        // Drops Robolectric's default networks so this Wi-Fi network with id 100 is the only one.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        LinkProperties linkProperties = new LinkProperties();
        // lo exists on the host, so code that looks the interface up by name finds it.
        linkProperties.setInterfaceName("lo");
        shadowOf(cm).setLinkProperties(network, linkProperties);
    }

    private void deliver(String method, Object arguments) throws Exception {
        // start_vpn, stop_vpn and get_vpn_status go to vpn_control, move_task_to_back goes to
        // app_control, and anything else, such as getWebViewVersion, goes to webview_info.
        String channel = method.endsWith("_vpn") || method.equals("get_vpn_status") ? "vpn_control"
                : method.equals("move_task_to_back") ? "app_control" : "webview_info";
        System.out.println("== " + method + (arguments == null ? "" : " " + arguments));
        // Goes straight to the handler MainActivity registered; a channel without a handler
        // answers not implemented.
        activity.getFlutterEngine().getDartExecutor().deliver(channel, new MethodCall(method, arguments), new PrintingResult(method));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1001 is the VPN consent request; any other activity started for a result is
        // left unanswered.
        if (consent != null && consent.requestCode == 1001) {
            System.out.println("consent screen shown, answered RESULT_OK");
            // Clears the prepare result before answering, so prepare reports consent as given when
            // the started service checks it.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        runStartedServices();
        // 3100 ms lets delayed replies arrive: ChannelsTest sees no start_vpn reply at 2900 ms and
        // true after 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    private void runStartedServices() {
        Intent intent;
        // Drains every queued start intent, including any a start command queued itself, before
        // the looper is advanced.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                // Created only for the first intent; the network callbacks it registers on create
                // are then told at once that the fake network is available.
                service = Robolectric.buildService(VpnService.class, intent).create();
                printNotifications();
                ConnectivityManager cm = (ConnectivityManager) service.get().getSystemService(Context.CONNECTIVITY_SERVICE);
                for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
                    callback.onAvailable(network);
                }
            }
            // Every intent, the first included, goes through startCommand with flags 0 and start
            // id 1.
            service.withIntent(intent).startCommand(0, 1);
            printNotifications();
            printTunnel();
            // A service that stopped itself is destroyed and dropped, so a later start intent
            // creates a new one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                System.out.println("service stopped");
            }
        }
    }

    /**
     * Prints every notification still posted, so those shown earlier appear again after each
     * command.
     */
    private void printNotifications() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private void printTunnel() {
        // Nothing is printed while the shadow has no tunnel recorded.
        ShadowTunVpnService.Tunnel tunnel = ((ShadowTunVpnService) Shadow.extract(service.get())).getLastTunnel();
        if (tunnel != null) {
            System.out.println("tunnel: " + tunnel);
        }
    }

    /**
     * Prints each reply with its method name, so the output shows what the app answered to every
     * call.
     */
    private static final class PrintingResult implements MethodChannel.Result {
        private final String method;

        PrintingResult(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            System.out.println("reply " + method + ": " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("reply " + method + ": error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            System.out.println("reply " + method + ": not implemented");
        }
    }
}
