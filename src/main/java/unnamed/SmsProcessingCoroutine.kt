package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences
import com.prisania.sms.QueuedSms
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Reports a delivery result to the backend and then finishes the broadcast; built with kind 0 it
 * instead stores a pushed SMS in the local queue after the service could not be started.
 */
class SmsProcessingCoroutine(
    private val context: Context,
    private val msgId: String,
    private val status: SmsStatus?,
    private val request: SmsRequest?,
    private val result: BroadcastReceiver.PendingResult?,
    unused: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {

    // Kind 0: the queued SMS goes out later from the SIM chosen in setup.
    constructor(settings: SharedPreferences, context: Context, msgId: String, mobile: String, text: String, unused: Continuation<*>?, kind: Byte) :
        this(context, msgId, null, SmsRequest(msgId, mobile, text, settings.getInt("sms_sim_sub_id", -1)), null, unused)

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (status != null) {
                SmsSender.sendStatus(context, msgId, status, request?.mobile, request?.message)
                return
            }
            val request = request!!
            Logger2.info("ENQUEUE", "Storing [$msgId] for ${request.mobile} in local queue")
            AppDatabaseHolder.getInstance(context).getSmsQueueDao().insert(QueuedSms.of(request))
        } catch (e: Exception) {
            Logger2.logError("SMS", "Could not process [$msgId]", e, true)
        } finally {
            result?.finish()
        }
    }
}
