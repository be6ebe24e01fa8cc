package flowinternal

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards emissions to [collector] until [release] is called. Emitting after release, or from a
 * coroutine context other than [context], throws IllegalStateException.
 */
class CheckedCollector(
    val collector: FlowCollector<Any?>,
    val context: CoroutineContext
) : FlowCollector<Any?> {

    /**
     * Volatile, so a release on another thread is seen by the next emit.
     */
    @Volatile
    var released = false
        private set

    override suspend fun emit(value: Any?) {
        check(!released) { "Emission after the collector was released" }
        // Compares the whole context, so a different dispatcher or job also fails.
        check(coroutineContext == context) { "Emission from another coroutine context" }
        collector.emit(value)
    }

    fun release() {
        released = true
    }
}
