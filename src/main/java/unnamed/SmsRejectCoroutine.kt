package unnamed

import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Marks a pushed SMS whose number could not be normalised FAILED and reports it. */
class SmsRejectCoroutine(
    private val context: Context,
    private val msgId: String,
    private val mobile: String,
    private val text: String,
    unused: Continuation<*>?,
    kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SmsStatus.FAILED.updateStatus(msgId)
        SmsSender.sendStatus(context, msgId, SmsStatus.FAILED, mobile, text)
    }
}
