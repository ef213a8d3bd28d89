/*
 * Marks a queued SMS as failed. When invoked as a coroutine block, it runs a keyed action on the
 * SMS queue's database through the transaction helper. It then reports the FAILED status with the
 * request's number and text.
 */
package unnamed

import android.content.Context

/** Runs the queue update for a message and reports it as failed. */
internal class FailedMessageJob(
    private val context: Context,
    private val msgId: String,
    private val request: SmsRequest,
    unused: kotlin.coroutines.Continuation<*>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = run(context, msgId, request)

    private object MarkFailed {
        suspend fun run(context: Context, msgId: String, request: SmsRequest) {
            val dao = AppDatabaseHolder.getInstance(context).getSmsQueueDao()
            val action = KeyedDbAction(msgId, 5)
            // This call is awaited before sendStatus, so the status is reported only after the
            // database action returns.
            RoomTransactionHelper.perform(dao.database, false, true, action)
            SmsSender
                .sendStatus(context, msgId, SmsStatus.FAILED, request.mobile, request.message)
        }
    }

    suspend fun run(context: Context, msgId: String, request: SmsRequest) {
        MarkFailed.run(context, msgId, request)
    }
}
