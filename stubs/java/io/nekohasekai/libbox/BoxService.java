// Stand-in for the libbox tunnel core, used so the app's code can run.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

// start() opens the tunnel described by the config's first tun inbound through the platform and
// starts the default interface monitor; close() stops the monitor. It moves no traffic.
public class BoxService {
    public final JSONObject config;
    public final PlatformInterface platform;
    public final DefaultInterfaceListener interfaceListener = new DefaultInterfaceListener();
    public volatile TunOptions tunOptions;
    public volatile int tunFd = -1;
    public volatile boolean started;

    BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    public synchronized void start() throws Exception {
        if (started) {
            throw new Exception("service already started");
        }
        JSONObject inbound = findTunInbound();
        // Without a tun inbound there is no tunnel to open.
        if (inbound != null) {
            TunOptions options = TunOptions.fromInbound(inbound);
            tunOptions = options;
            tunFd = platform.openTun(options);
        }
        platform.startDefaultInterfaceMonitor(interfaceListener);
        started = true;
    }

    public synchronized void close() throws Exception {
        if (!started) {
            return;
        }
        started = false;
        // The tun descriptor stays open here, whereas the libbox service closes its tunnel on
        // close.
        platform.closeDefaultInterfaceMonitor(interfaceListener);
    }

    private JSONObject findTunInbound() {
        JSONArray inbounds = config.optJSONArray("inbounds");
        if (inbounds == null) {
            return null;
        }
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                return inbound;
            }
        }
        return null;
    }

    // Keeps the last default interface the platform reported; an empty name and -1 mean none.
    public static class DefaultInterfaceListener implements InterfaceUpdateListener {
        public volatile String interfaceName;
        public volatile int interfaceIndex = -1;
        public volatile int updates;

        @Override
        public synchronized void updateDefaultInterface(String interfaceName, int interfaceIndex,
                boolean isExpensive, boolean isConstrained) {
            this.interfaceName = interfaceName;
            this.interfaceIndex = interfaceIndex;
            updates++;
        }
    }
}
