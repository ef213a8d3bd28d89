package unnamed

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Counts dispatched messages (extra "count") and refreshes the service notification. */
class StatsReceiver(private val service: Context) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        repeat(intent.getIntExtra("count", 0)) { OutboxManager.incrementStat(service, "stats_queued") }
        service.getSystemService(NotificationManager::class.java)
            ?.notify(1, NotificationHelper.createServiceNotification(service))
    }
}
