package network;

import app.network.NativeLogger;

/**
 * Process-wide access point; {@link #logger} hands out the app's one NativeLogger.
 */
public final class AppGlobals {
    public static final AppGlobals logger = new AppGlobals();

    private AppGlobals() {
    }

    public NativeLogger nativeLogger() {
        // Each call asks the holder; nothing is cached here.
        return NativeLogger.tag.getInstance();
    }
}
