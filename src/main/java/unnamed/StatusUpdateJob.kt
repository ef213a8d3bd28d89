package unnamed

import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Reports a status known only by message id (the sent report carried no full request). */
class StatusUpdateJob(
    private val context: Context,
    private val msgId: String,
    private val status: SmsStatus,
    unused: Continuation<*>?,
    kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SmsSender.sendStatus(context, msgId, status, null, null)
    }
}
