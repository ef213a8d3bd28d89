package unnamed

import android.content.Context
import com.prisania.sms.AppDatabase_Impl

/** Runs the queue update for a message and reports it as failed. */
internal class FailedMessageJob(
    private val context: Context,
    private val key: String,
    private val job: SmsRequest,
    unused: kotlin.coroutines.Continuation<*>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {

    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = run(context, key, job)

    private object MarkFailed {
        suspend fun run(context: Context, key: String, job: SmsRequest) {
            val dao = AppDatabaseHolder.Companion.getInstance(context).getSmsQueueDao()
            val action = KeyedDbAction(key, 5)
            val database = dao.database
            val appDatabase =
                database as AppDatabase_Impl
            // The transaction finishes before FAILED is reported; if it throws, no status is sent.
            RoomTransactionHelper.perform(appDatabase, false, true, action)
            SmsSender
                .sendStatus(context, key, SmsStatus.FAILED, job.mobile, job.message)
        }
    }

    suspend fun run(context: Context, key: String, job: SmsRequest) {
        MarkFailed.run(context, key, job)
    }
}
