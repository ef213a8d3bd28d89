package unnamed

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards the keys whose tracked entry in the incoming array differs from the previous array;
 * on the first emission all keys are forwarded.
 */
internal class ChangedKeysCollector(
    private val stateHolder: SharedHeader<IntArray?>,
    private val collector: FlowCollector<Set<String>>,
    private val keys: Array<String>,
    private val indices: IntArray
) : FlowCollector<IntArray> {
    override suspend fun emit(value: IntArray) {
        // The previous array is reread from stateHolder, which is only replaced at the end of this
        // call.
        val oldValue = stateHolder.value

        // On the first emission every key is forwarded; toSet() collapses duplicate keys.
        if (oldValue == null) {
            collector.emit(keys.toSet())
        } else {
            val changed = mutableListOf<String>()
            var i = 0
            for (key in keys) {
                val oldEntry = checkNotNull(stateHolder.value)[indices[i]]
                val newEntry = value[indices[i]]
                if (oldEntry != newEntry) {
                    changed.add(key)
                }
                i++
            }
            // Nothing is emitted when no tracked entry changed.
            if (changed.isNotEmpty()) {
                collector.emit(changed.toSet())
            }
        }
        // Stored even when nothing changed, so the next call compares against this array.
        stateHolder.value = value
    }
}
