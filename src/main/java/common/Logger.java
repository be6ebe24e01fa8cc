package common;

import app.network.NativeLogger;

/**
 * Holder that creates the shared NativeLogger on first use, once, even when several threads ask
 * at the same time.
 */
public final class Logger {
    public NativeLogger getInstance() {
        NativeLogger logger = NativeLogger.instance;
        if (logger == null) {
            synchronized (this) {
                // Read again under the lock: another thread may have created it in the meantime.
                logger = NativeLogger.instance;
                if (logger == null) {
                    logger = new NativeLogger();
                    NativeLogger.instance = logger;
                }
            }
        }
        return logger;
    }
}
