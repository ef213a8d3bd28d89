package unnamed

import android.content.Context
import com.prisania.sms.AppDatabase_Impl

/** Runs the queue update for a message and reports it as failed. */
internal object FailedMessageJob {

    private object MarkFailed {
        suspend fun run(context: Context, key: String, job: SmsRequest) {
            val dao = AppDatabaseHolder.Companion.getInstance(context).getSmsQueueDao()
            val action = KeyedDbAction(key, 5)
            val database = dao.database
            val appDatabase =
                database as AppDatabase_Impl
            // The transaction finishes before FAILED is reported; if it throws, no status is sent.
            RoomTransactionHelper.perform(appDatabase, false, true, action)
            MessageUploader.typeOne
                .sendStatus(context, key, SmsStatus.FAILED, job.phoneNumber, job.message)
        }
    }

    suspend fun run(context: Context, key: String, job: SmsRequest) {
        MarkFailed.run(context, key, job)
    }
}
