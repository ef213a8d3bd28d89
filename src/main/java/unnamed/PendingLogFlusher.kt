/*
 * Runs a loop that checks every five seconds, while the caller's job stays active, whether
 * buffered log files have data, and uploads them on the IO dispatcher. Also runs a ten-second
 * timed block before sending an SMS.
 */
package unnamed

import com.prisania.sms.SMSGatewayService
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class PendingLogFlusher(private val service: SMSGatewayService) {

    // Periodically uploads buffered log files while the scope's job is still active.
    @Suppress("UNCHECKED_CAST")
    suspend fun flushPendingLogs(scope: CoroutineScope) {
        // A scope without a Job yields null, which is not false, so the loop still starts.
        if (scope.coroutineContext[Job]?.isActive == false) return
        delay(5.seconds)
        while (true) {
            // Without a context, no files are checked, but polling continues.
            val context = LogSink.context
            if (context != null) {
                val pending = File(context.filesDir, "app_log_pending.jsonl")
                val uploading = File(context.filesDir, "app_log_uploading.jsonl")
                // A missing file has length 0, so only files holding bytes trigger an upload.
                if (pending.length() > 0 || uploading.length() > 0) {
                    if (withContext(
                            Dispatchers.IO,
                            UploadJobDeleteUseCase(service, null, 4) as suspend CoroutineScope.() -> UploadResult
                        ) == UploadResult.FAILED
                    ) {
                        // A failed upload waits 25 seconds plus the 5 below, 30 in all, before the
                        // next try.
                        delay(25.seconds)
                    }
                }
            }
            if (scope.coroutineContext[Job]?.isActive == false) break
            delay(5.seconds)
        }
    }

    // The timed block's outcome is ignored; sending always follows it.
    @Suppress("UNCHECKED_CAST")
    suspend fun sendWithTimeout(request: SmsRequest): Any? {
        withTimeoutOrNull(
            10000L.toDuration(DurationUnit.MILLISECONDS),
            SmsTimeoutBlock(service, request, null, 16) as suspend CoroutineScope.() -> Any?
        )
        return service.sendSms(request)
    }
}
