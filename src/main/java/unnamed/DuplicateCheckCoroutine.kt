package unnamed

import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** True when [msgId] already has a recorded status, i.e. the push was handled before. */
class DuplicateCheckCoroutine(
    private val context: Context,
    private val msgId: String,
    unused: Continuation<*>?,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        AppDatabaseHolder.getInstance(context).getSeenMsgDao().exists(msgId)
}
