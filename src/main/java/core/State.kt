package core

/**
 * A versioned state of a store. Newer data carries a higher [version].
 */
sealed class State(val version: Int)

/**
 * Data read successfully at [version].
 */
class DataState(val value: Any?, version: Int) : State(version)

/**
 * A failed read; any later state replaces it.
 */
class ReadErrorState(val error: Throwable, version: Int) : State(version)

/**
 * The store is closed for good; nothing replaces it.
 */
class FinalState(val error: Throwable) : State(Int.MAX_VALUE)

/**
 * Nothing has been read yet.
 */
object Uninitialized : State(-1)
