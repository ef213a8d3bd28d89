package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

/**
 * Blocking run and list helpers; each hands on to the Kotlin function of the same role.
 */
object CoroutineHelpers {
    @JvmStatic
    fun <T> listOf(array: Array<T>): List<T> = kotlin.collections.listOf(*array)

    @JvmStatic
    fun <T> runOnContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = runBlocking(context, block)
}
