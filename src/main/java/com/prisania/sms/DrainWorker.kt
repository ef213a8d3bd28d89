/*
 * Runs a queue drain from WorkManager with "scheduled" as its source, and reports success whatever
 * the drain did.
 */
package com.prisania.sms

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import unnamed.QueueDrainer

/** One-time queue drain scheduled by QueueDrainer.scheduleDrain. */
class DrainWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        QueueDrainer.drain(applicationContext, "scheduled")
        return Result.success()
    }
}
