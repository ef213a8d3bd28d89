package unnamed

import android.content.Context
import kotlin.coroutines.Continuation

/** Sends queued SMS straight through the platform when no service takes the drain. */
class DirectSmsSender(
    private val context: Context,
    private val hasPhoneState: Boolean,
    private val sent: BooleanRef,
    unused: Continuation<*>?,
) : SmsSender {
    override suspend fun send(request: SmsRequest): Boolean = SmsRetryWorker.retry(context, request, hasPhoneState, sent)
}
