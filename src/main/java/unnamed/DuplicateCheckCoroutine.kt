package unnamed

import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * True when [msgId] was recorded before, i.e. the push was handled already; otherwise records it,
 * in the same step, so that a second delivery is a duplicate even before the SMS goes out.
 */
class DuplicateCheckCoroutine(
    private val context: Context,
    private val msgId: String,
    unused: Continuation<*>?,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        !AppDatabaseHolder.getInstance(context).getSeenMsgDao().markSeen(msgId, System.currentTimeMillis())
}
