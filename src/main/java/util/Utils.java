package util;

import android.app.Activity;

/**
 * Small helpers for the method handlers.
 */
public final class Utils {
    private Utils() {
    }

    /** An activity can show a screen only while it is neither finishing nor destroyed. */
    public static boolean isActivityValid(Activity activity) {
        // Null counts as invalid.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
