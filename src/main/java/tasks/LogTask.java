package tasks;

import app.network.LogLevel;
import app.network.NativeLogger;

/**
 * One queued log line: runs on the logger's executor, rotates the file when it is too large and
 * appends the formatted line.
 */
public final class LogTask implements Runnable {
    public final NativeLogger logger;
    public final LogLevel level;
    public final String message;
    public final String tag;

    public LogTask(NativeLogger logger, LogLevel level, String message, String tag) {
        this.logger = logger;
        this.level = level;
        this.message = message;
        this.tag = tag;
    }

    @Override
    public void run() {
        // Taken outside the try, so a failed lock never reaches unlock.
        logger.lock.lock();
        try {
            // Rotation and the write share one hold of the lock, so no other locked task runs
            // between them.
            logger.rotateIfNeeded();
            logger.writeToFile(NativeLogger.formatLine(level, message, tag, NativeLogger.timestamp()));
        } finally {
            logger.lock.unlock();
        }
    }
}
