/*
 * A coroutine block whose only step passes its message id to SmsSender.sendStatus as SENT, with
 * null for both the number and the text.
 */
package unnamed

import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Reports a message the network accepted as SENT. */
class SentSuccessJob(
    private val context: Context,
    private val msgId: String,
    unused: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SmsSender.sendStatus(context, msgId, SmsStatus.SENT, null, null)
    }
}
