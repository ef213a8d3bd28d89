package unnamed

import android.content.Context
import com.prisania.sms.QueuedSms
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Puts a failed send back in the local queue, due after [delayMs], and schedules a drain for then. */
class SmsRetryJob(
    private val request: SmsRequest,
    private val delayMs: Long,
    private val context: Context,
    unused: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        AppDatabaseHolder.getInstance(context).getSmsQueueDao().insert(
            QueuedSms.of(request, System.currentTimeMillis() + delayMs)
        )
        QueueDrainer.scheduleDrain(context, delayMs)
    }
}
