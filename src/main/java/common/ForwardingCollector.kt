package common

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each value to [collector].
 */
class ForwardingCollector(
    val collector: FlowCollector<Any?>
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Suspends until the target collector has taken the value.
        collector.emit(value)
    }
}
