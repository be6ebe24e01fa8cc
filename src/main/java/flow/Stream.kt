package flow

/**
 * A cold source of values, delivered to a collector when it is resumed.
 */
interface Stream {
    suspend fun resumeSuspend(collector: StreamCollector)
}
