/*
 * Posts a liveness ping from WorkManager. A JSON body holds the current time and whether the
 * gateway service runs, and goes to SmsSender.post under "ping". The outcome is logged and becomes
 * the work result.
 */
package com.prisania.sms

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import org.json.JSONObject
import unnamed.FeatureFlags
import unnamed.Logger2
import unnamed.SmsSender

/** Periodic work that tells the backend this gateway is alive. */
class HealthPingWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        val body = JSONObject().put("at", System.currentTimeMillis()).put("service_running", FeatureFlags.isServiceRunning)
        val ok = SmsSender.post(applicationContext, "ping", body)
        Logger2.debug("HEALTH", "Health ping ${if (ok) "sent" else "failed"}")
        // On failure WorkManager does not retry this run; a periodic request still runs again at
        // its next interval.
        return if (ok) ListenableWorker.Result.success() else ListenableWorker.Result.failure()
    }
}
