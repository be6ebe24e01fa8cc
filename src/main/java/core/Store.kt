package core

import kotlinx.coroutines.flow.Flow

/**
 * A source of data that can also be read once through a transform.
 */
interface Store {
    val data: Flow<Any?>

    /**
     * Reads one value, passes it through transform and returns the result.
     */
    suspend fun collect(transform: suspend (Any?) -> Any?): Any?
}
