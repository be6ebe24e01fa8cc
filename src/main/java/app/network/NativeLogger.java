/*
 * Writes app log lines to a per-day file under the app's files directory. A single-thread executor
 * does the writing, so callers only queue LogTask objects and the tasks run in the order they were
 * submitted. Until init succeeds, messages go only to logcat at debug level. Once the file grows
 * beyond maxFileSize, rotateIfNeeded renames it with a time-stamped name and starts a fresh empty
 * file at the original path.
 */
package app.network;

import common.Logger;

import tasks.LogTask;
import tasks.SetupTask;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public final class NativeLogger {
    public static final Logger tag;
    public static volatile NativeLogger instance;
    public Context appContext;
    public File logFile;
    /**
     * Set only after createLogFile succeeds inside init; while it is false, log() sends messages
     * to logcat and nothing reaches the file.
     */
    public boolean ready;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * 50 MiB, that is 50 × 1024 × 1024 bytes; a file rotates only when its length is strictly
     * greater than this.
     */
    public final long maxFileSize = 52428800;
    public final int maxLogFiles = 7;

    static {
        tag = new Logger();
    }

    public static String formatLine(LogLevel level, String message, String tag, String timestamp) {
        // For a level whose label is INFO, tag Net and message up, the result is "[<timestamp>]
        // [INFO] [Net] up".
        return "[" + timestamp + "] [" + level.label + "] [" + tag + "] " + message;
    }

    public static String timestamp() {
        // A new formatter is built on each call, so no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads; the output has millisecond precision and uses
        // the default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return simpleDateFormat.format(new Date());
    }

    public final void rotateIfNeeded() {
        File file2 = this.logFile;
        if (file2 == null) {
            return;
        }
        try {
            if (file2.exists() && file2.length() > this.maxFileSize) {
                Date date = new Date();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
                String timeStamp = simpleDateFormat.format(date);
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                // The rotated name adds the current time of day to the date, so several rotations
                // on one day get distinct names as long as they happen in different seconds.
                File file3 = new File(file2.getParent(), "elink_" + simpleDateFormat2.format(date) + "_" + timeStamp + ".log");
                file2.renameTo(file3);
                // An empty file is created again at the original path, so logFile still points to
                // where later writes should go.
                file2.createNewFile();
                info("日志文件轮转: " + file3.getAbsolutePath(), "NativeLogger");
            }
        } catch (Exception e) {
            Log.e("NativeLogger", "检查日志文件大小失败", e);
        }
    }

    public final void debug(String message, String tag) {
        log(LogLevel.DEBUG, message, tag);
    }

    public final void error(String message, String tag) {
        log(LogLevel.ERROR, message, tag);
    }

    public final void info(String message, String tag) {
        log(LogLevel.INFO, message, tag);
    }

    public final void init(ContextWrapper context) {
        try {
            this.appContext = context.getApplicationContext();
            // If createLogFile throws, ready stays false and logging keeps going to logcat only.
            createLogFile();
            this.ready = true;
            info("NativeLogger初始化成功", "NativeLogger");
        } catch (Exception e) {
            Log.e("NativeLogger", "NativeLogger初始化失败", e);
        }
    }

    public final void createLogFile() {
        Context context = this.appContext;
        if (context == null) {
            throw new IllegalStateException("Context未设置");
        }
        File file = new File(context.getFilesDir(), "logs");
        if (!file.exists()) {
            file.mkdirs();
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date date = new Date();
        File file2 = new File(file, "elink_" + simpleDateFormat.format(date) + ".log");
        this.logFile = file2;
        // When this runs from init, ready is still false, so this message goes to logcat and not
        // to the file.
        info("日志文件路径: " + file2.getAbsolutePath(), "NativeLogger");
        // The setup task is queued before any LogTask that init allows, so the single-thread
        // executor runs it ahead of them.
        this.executor.execute(new SetupTask(this));
    }

    public final void warning(String message, String tag) {
        log(LogLevel.WARNING, message, tag);
    }

    public final void log(LogLevel level, String message, String tag) {
        if (!this.ready) {
            // Only the message reaches logcat; the level and the tag are dropped.
            Log.d("NativeLogger", message);
        } else {
            this.executor.execute(new LogTask(this, level, message, tag));
        }
    }

    public final void writeToFile(String line) {
        File file = this.logFile;
        if (file == null) {
            return;
        }
        // The file is opened in append mode for each line; try-with-resources closes the writer,
        // and I/O errors go to logcat and are not thrown again.
        try (FileWriter fileWriter = new FileWriter(file, true)) {
            fileWriter.append(line).append("\n");
            fileWriter.flush();
        } catch (IOException e) {
            Log.e("NativeLogger", "写入日志文件失败", e);
        }
    }
}
