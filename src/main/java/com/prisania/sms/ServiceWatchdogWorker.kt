package com.prisania.sms

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import unnamed.QueueDrainer
import unnamed.SmsRequest
import unnamed.PendingLogFlusher
import unnamed.SmsSender

/** The service's 15-minute watchdog: drains the local queue, through the service when it runs. */
class ServiceWatchdogWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        drain(applicationContext, "watchdog")
        return Result.success()
    }

    companion object {
        /** The service drains with its own paced send; any other caller goes through QueueDrainer.drain. */
        suspend fun drain(context: Context, source: String) {
            if (context is SMSGatewayService) {
                val flusher = PendingLogFlusher(context)
                QueueDrainer.drainQueue(context, source, object : SmsSender {
                    override suspend fun send(request: SmsRequest) = flusher.sendWithTimeout(request) as Boolean
                })
            } else {
                QueueDrainer.drain(context, source)
            }
        }
    }
}
