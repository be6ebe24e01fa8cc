package dns;

import app.network.NativeLogger;

import java.util.function.Supplier;

/**
 * Supplies the shared NativeLogger to the DNS code.
 */
public final class AppLog {
    /**
     * The method reference asks the holder on every get, rather than caching a logger here.
     */
    public static final Supplier<NativeLogger> provider = NativeLogger.tag::getInstance;

    private AppLog() {
    }
}
