/*
 * Keeps either a cached result or an int array in one MutableStateFlow, depending on which
 * constructor ran. The no-argument form starts at UNSET, and the sized form starts at a
 * zero-filled array read through collect. update retries compare-and-set until its choice is
 * installed.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow

internal class MutableStateBox<T : Any> {
    private val state: MutableStateFlow<Any?>

    constructor() {
        state = MutableStateFlow(UnknownSpan.UNSET)
    }

    constructor(size: Int) {
        state = MutableStateFlow(IntArray(size))
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun collect(collector: ChangedKeysCollector): Nothing {
        (state as MutableStateFlow<IntArray>).collect(collector)
    }

    fun getValue(): ClosedResult? {
        return state.value as ClosedResult?
    }

    // Replaces the cached result unless it is closed or holds a newer version.
    fun update(newState: ClosedResult) {
        val flow = state
        var current: Any?
        var updated: Any?
        do {
            // Each retry re-reads the value, so a concurrent writer's change is weighed before
            // replacing it rather than overwritten.
            current = flow.value
            val cached = current as ClosedResult?
            updated =
                if (cached is FailureResult || cached == UnknownSpan.UNSET) {
                    newState
                } else if (cached is ValueResult) {
                    // Example: with cached version 3, an incoming version 5 is installed, but an
                    // incoming version 3 keeps the cached result, so an equal version never
                    // replaces it.
                    if (newState.version > cached.version) newState else cached
                } else if (cached is ClosedMarker) {
                    cached
                } else {
                    throw NoWhenBranchMatchedException()
                }
        } while (!flow.compareAndSet(current, updated))
    }
}
