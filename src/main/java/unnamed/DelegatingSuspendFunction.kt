/*
 * Adapts one flow's emissions to a delegate chosen by kind. Kind 0 forwards only ChangeEvent
 * values. Kind 1 unwraps a cached result into its value or rethrows its failure. Any other kind
 * asks a DatabaseHolder to refresh unless its state box is closed.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

internal class DelegatingSuspendFunction(private val delegate: Any?, private val kind: Byte) : FlowCollector<Any?> {

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind.toInt()) {
            0 -> {
                if (value is ChangeEvent) {
                    (delegate as FlowCollector<ChangeEvent>).emit(value)
                }
            }
            1 -> {
                // A null value matches no branch and reaches the else throw.
                val state = value as ClosedResult?
                when (state) {
                    is FailureResult -> throw state.exception
                    is ValueResult -> {
                        (delegate as FlowCollector<Any?>).emit(state.value)
                    }
                    is ClosedMarker, is UnknownSpan -> {
                        error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            else -> {
                val holder = delegate as DatabaseHolder
                // Once the holder is closed, this check makes emissions do nothing.
                if (holder.stateBox.getValue() !is ClosedMarker) {
                    holder.refresh(true)
                }
            }
        }
    }
}
