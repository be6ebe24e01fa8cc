package flow

/**
 * Receives the values a [Stream] emits.
 */
interface StreamCollector {
    suspend fun emit(value: Any?)
}
