package flow

import core.Store
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds one value that can be read, replaced or swapped atomically. As a stream it emits the
 * current value; as a store its data is itself.
 */
class MutableValueStream(initial: Any?) : Stream, Store {
    private val ref = AtomicReference<Any?>(initial)

    var value: Any?
        get() = ref.get()
        set(value) = ref.set(value)

    /**
     * Replaces the value with [update] only if it is still [expect] (compared by identity).
     */
    fun compareAndSet(expect: Any?, update: Any?): Boolean = ref.compareAndSet(expect, update)

    override suspend fun resumeSuspend(collector: StreamCollector) {
        collector.emit(value)
    }

    override val data: Stream
        get() = this

    override suspend fun collect(transform: suspend (Any?) -> Any?): Any? = transform(value)
}
