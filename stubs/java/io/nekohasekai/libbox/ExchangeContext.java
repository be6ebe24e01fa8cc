// Stand-in for the libbox tunnel core, used so the app's code can run.
package io.nekohasekai.libbox;

// One DNS exchange: the transport reports its outcome here, and the tunnel core (or a test) reads
// it from the public fields or cancels the exchange.
public class ExchangeContext {
    public volatile String answer;
    public volatile byte[] rawAnswer;
    public volatile Integer error;
    public volatile Integer errno;
    public volatile boolean cancelled;
    private CancelCallback cancelCallback;

    public void success(String result) {
        answer = result;
    }

    public void rawSuccess(byte[] result) {
        rawAnswer = result;
    }

    public void errorCode(int code) {
        error = code;
    }

    public void errnoCode(int code) {
        errno = code;
    }

    // A callback given after cancel() runs at once.
    public void onCancel(CancelCallback callback) {
        boolean runNow;
        synchronized (this) {
            cancelCallback = callback;
            runNow = cancelled;
        }
        if (runNow && callback != null) {
            callback.invoke();
        }
    }

    public void cancel() {
        CancelCallback callback;
        synchronized (this) {
            if (cancelled) {
                return;
            }
            cancelled = true;
            callback = cancelCallback;
        }
        if (callback != null) {
            callback.invoke();
        }
    }
}
