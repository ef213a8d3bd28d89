package unnamed

import android.content.BroadcastReceiver
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Runs a receiver's report job, then finishes the broadcast it kept alive. */
class ReportProcessingJob(
    private val job: suspend (CoroutineScope) -> Unit,
    private val result: BroadcastReceiver.PendingResult,
    unused: Continuation<*>?,
    kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each sent report ends one dispatch's time in flight (OutboxManager.getStats).
        LogSink.context?.let { OutboxManager.incrementStat(it, "stats_reported") }
        try {
            job(scope)
        } catch (e: Exception) {
            Logger2.logError("SMS", "Report processing failed", e, true)
        } finally {
            result.finish()
        }
    }
}
