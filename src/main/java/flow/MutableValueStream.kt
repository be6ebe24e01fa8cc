package flow

import core.Store
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Holds one value that can be read, replaced or swapped atomically. As a flow it emits the
 * current value; as a store its data is itself.
 */
class MutableValueStream(initial: Any?) : Flow<Any?>, Store {
    private val ref = AtomicReference<Any?>(initial)

    /**
     * A plain set with no comparison: the last writer wins.
     */
    var value: Any?
        get() = ref.get()
        set(value) = ref.set(value)

    /**
     * Replaces the value with [update] only if it is still [expect] (compared by identity).
     */
    fun compareAndSet(expect: Any?, update: Any?): Boolean = ref.compareAndSet(expect, update)

    /**
     * Emits one value and completes; later changes are not seen by this collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        collector.emit(value)
    }

    override val data: Flow<Any?>
        get() = this

    /**
     * transform sees one snapshot; a concurrent set does not change it.
     */
    override suspend fun collect(transform: suspend (Any?) -> Any?): Any? = transform(value)
}
