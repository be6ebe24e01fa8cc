/*
 * Bridges one asynchronous DnsResolver raw query to a waiting thread. The answer bytes or the
 * error code go into the shared atomic references. The latch is counted down in both cases, so a
 * waiter wakes up and can check which reference was set.
 */
package app.network;

import android.net.DnsResolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class DnsAnswerCallback implements DnsResolver.Callback<byte[]> {
    public final AtomicReference answer;
    public final CountDownLatch latch;
    public final AtomicReference errorCode;

    public DnsAnswerCallback(AtomicReference answer, CountDownLatch countDownLatch, AtomicReference errorCode) {
        this.answer = answer;
        this.latch = countDownLatch;
        this.errorCode = errorCode;
    }

    @Override // android.net.DnsResolver.Callback
    public final void onAnswer(byte[] answer, int rcode) {
        // Only the raw answer is kept; the rcode argument is not stored.
        this.answer.set(answer);
        this.latch.countDown();
    }

    @Override // android.net.DnsResolver.Callback
    public final void onError(DnsResolver.DnsException dnsException) {
        NativeLogger.tag.getInstance().warning("DNS rawQuery 失败: code=" + dnsException.code + ", msg=" + dnsException.getMessage(), "LocalResolver");
        this.errorCode.set(dnsException.code);
        this.latch.countDown();
    }
}
