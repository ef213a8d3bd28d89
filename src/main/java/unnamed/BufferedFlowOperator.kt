package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.flowOn
import kotlin.coroutines.CoroutineContext

/**
 * Collects flow in its own coroutine on context, through a buffer of capacity with the given
 * overflow rule, and hands the values on to the collector.
 */
class BufferedFlowOperator<T>(
    private val flow: Flow<T>,
    private val context: CoroutineContext,
    private val capacity: Int,
    private val onBufferOverflow: BufferOverflow
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) =
        flow.buffer(capacity, onBufferOverflow).flowOn(context).collect(collector)
}
