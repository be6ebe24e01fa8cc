package tasks

import android.os.CancellationSignal
import io.nekohasekai.libbox.CancelCallback
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Joins two parts: as a DNS exchange's cancel callback they are the resolver's signal and the
 * waiting latch; as a stream it collects [first] and then [second].
 */
class CompositeCallback(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : CancelCallback, Flow<Any?> {

    /**
     * first must be a CancellationSignal and second a CountDownLatch, else ClassCastException.
     */
    override fun invoke() {
        // The resolver is cancelled before the waiter is released, so the waiter sees no answer.
        (first as CancellationSignal).cancel()
        (second as CountDownLatch).countDown()
    }

    /**
     * second starts only after first completes; if first throws, second is never collected.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        (first as Flow<*>).collect(collector)
        (second as Flow<*>).collect(collector)
    }
}
