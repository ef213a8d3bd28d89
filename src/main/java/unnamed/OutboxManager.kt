package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Counters shown in the service notification. */
class StatusSnapshot(@JvmField val activeCount: Int, @JvmField val lastCommandTime: Long)

/**
 * Send counters (stats_* keys in app_prefs) and the outbox of status reports. A report stays in
 * the outbox until the backend has taken it, and reports go out oldest first.
 */
object OutboxManager {
    private val flushLock = Mutex()
    @Volatile private var retryJob: Job? = null

    private fun prefs(context: Context) =
        context.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    fun incrementStat(context: Context, statKey: String) {
        val prefs = prefs(context)
        synchronized(this) {
            prefs.edit().putInt(statKey, prefs.getInt(statKey, 0) + 1).apply()
        }
    }

    // Active = handed to SmsManager (stats_queued) and its sent report not yet in (stats_reported).
    fun getStats(context: Context): StatusSnapshot {
        val prefs = prefs(context)
        val active = prefs.getInt("stats_queued", 0) - prefs.getInt("stats_reported", 0)
        return StatusSnapshot(active.coerceAtLeast(0), prefs.getLong("stats_last_command_at", 0L))
    }

    /** Posts waiting reports in order; while the backend is unreachable a retry follows in 30 s. */
    suspend fun enqueueFlush(context: Context) {
        val ctx = context.applicationContext ?: context
        val delivered = withContext(Dispatchers.IO) { flushLock.withLock { flush(ctx) } }
        if (!delivered && retryJob?.isActive != true) {
            retryJob = IoDispatchers.scope.launch {
                delay(30_000L)
                retryJob = null
                enqueueFlush(ctx)
            }
        }
    }

    private suspend fun flush(ctx: Context): Boolean {
        val dao = AppDatabaseHolder.getInstance(ctx).getOutboxDao()
        while (true) {
            val batch = dao.loadOldest(20)
            if (batch.isEmpty()) return true
            for ((id, body) in batch) {
                if (!SmsSender.post(ctx, "status", JSONObject(body))) {
                    Logger2.warn("OUTBOX", "Backend unreachable; ${dao.count()} report(s) kept for retry")
                    return false
                }
                dao.delete(id)
            }
        }
    }
}
