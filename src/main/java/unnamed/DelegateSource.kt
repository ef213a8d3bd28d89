package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.Flow

/**
 * A data store in its compiled form: invokeDelegate is updateData(transform) with the continuation
 * as last argument, getEventSource gives the data flow.
 */
interface DelegateSource {
    fun invokeDelegate(property: suspend (Any?) -> Any?, id: Continuation<Any?>): Any?

    fun getEventSource(): Flow<Any?>
}
