package tasks;

import android.util.Log;

import app.network.NativeLogger;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Runs on the logger's executor after the day's file is chosen: creates it and deletes the oldest
 * log files so that at most maxLogFiles stay in the folder.
 */
public final class SetupTask implements Runnable {
    public final NativeLogger logger;

    public SetupTask(NativeLogger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        File file = logger.logFile;
        // No file chosen: nothing to create or prune.
        if (file == null) {
            return;
        }
        try {
            // Returns false, without error, when the file already exists.
            file.createNewFile();
        } catch (IOException e) {
            Log.e("NativeLogger", "创建日志文件失败", e);
        }
        // Null when the folder cannot be listed; the new file is counted among the logs.
        File[] files = file.getParentFile().listFiles((dir, name) -> name.endsWith(".log"));
        if (files == null || files.length <= logger.maxLogFiles) {
            return;
        }
        // Oldest first; e.g. 9 files with maxLogFiles 7 delete the two oldest.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length - logger.maxLogFiles; i++) {
            files[i].delete();
        }
    }
}
