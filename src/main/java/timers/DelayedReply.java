package timers;

import io.flutter.plugin.common.MethodChannel;

/**
 * Sends the held-back success reply of a VPN start when it runs.
 */
public final class DelayedReply implements Runnable {
    public final MethodChannel.Result result;

    public DelayedReply(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void run() {
        // A method channel result takes one reply, so run this at most once per result.
        result.success(Boolean.TRUE);
    }
}
