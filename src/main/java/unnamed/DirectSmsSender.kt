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
    // Counted as dispatched like the service's sends, whose count StatsReceiver keeps.
    override suspend fun send(request: SmsRequest): Boolean = SmsRetryWorker.retry(context, request, hasPhoneState, sent)
        .also { if (it) OutboxManager.incrementStat(context, "stats_queued") }
}
