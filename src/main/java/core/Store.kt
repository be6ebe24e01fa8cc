package core

import flow.Stream

/**
 * A source of data that can also be read once through a transform.
 */
interface Store {
    val data: Stream

    suspend fun collect(transform: suspend (Any?) -> Any?): Any?
}
