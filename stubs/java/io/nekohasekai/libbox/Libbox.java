// Stand-in for the libbox tunnel core, used so the app's code can run.
package io.nekohasekai.libbox;

import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    public static volatile SetupOptions setupOptions;
    public static volatile LocalDNSTransport localDNSTransport;
    public static volatile boolean memoryLimit;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static void registerLocalDNSTransport(LocalDNSTransport transport) {
        localDNSTransport = transport;
    }

    public static void setMemoryLimit(boolean enabled) {
        memoryLimit = enabled;
    }

    // Parses the config; a config that is not a JSON object fails with the parser's message.
    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        JSONObject config;
        try {
            // Only the JSON syntax is checked here; libbox also rejects unknown or mistyped
            // options.
            config = new JSONObject(configContent);
        } catch (JSONException e) {
            throw new Exception(e.getMessage(), e);
        }
        return new BoxService(config, platform);
    }
}
