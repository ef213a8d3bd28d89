package unnamed

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.yield

/**
 * Tags each value with this collector's code, so a receiver on the shared channel can tell which
 * source sent it.
 */
class SuspendRunner(channel: SendChannel<IndexedValue<Any?>>, code: Int) : FlowCollector<Any?> {
    @JvmField
    val channel: SendChannel<IndexedValue<Any?>>

    @JvmField
    val code: Int

    init {
        this.channel = channel
        this.code = code
    }

    override suspend fun emit(value: Any?) {
        channel.send(IndexedValue(code, value))
        // Let other coroutines run before the next value is collected
        yield()
    }
}
