package unnamed

import kotlin.coroutines.Continuation

/** The transform handed on to the wrapped data store; it runs the caller's transform on the value. */
class TargetAdapter(private val target: suspend (Any?) -> Any?, unused: Continuation<*>?, kind: Byte) : suspend (Any?) -> Any? {
    override suspend fun invoke(value: Any?): Any? = target(value)
}
