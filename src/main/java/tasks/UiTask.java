package tasks;

import android.app.Activity;
import android.webkit.WebView;

import app.network.NativeLogger;

import io.flutter.plugin.common.MethodChannel;

/**
 * Runs on the UI thread: creates a WebView to see whether the system can, then replies.
 */
public final class UiTask implements Runnable {
    public final Activity activity;
    public final MethodChannel.Result result;

    public UiTask(Activity activity, MethodChannel.Result result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            WebView webView = new WebView(activity);
            // Replies true only once the WebView was built.
            result.success(Boolean.TRUE);
            webView.destroy();
        } catch (Throwable e) {
            NativeLogger.tag.getInstance().error("WebView创建失败: " + e.getMessage(), "WebViewTest");
            result.success(Boolean.FALSE);
        }
    }
}
