package common

import flow.StreamCollector

/**
 * Forwards each value to [collector]; [mode] records which stream role made it.
 */
class ForwardingCollector(
    val collector: StreamCollector,
    val mode: Int
) : StreamCollector {

    override suspend fun emit(value: Any?) {
        collector.emit(value)
    }
}
