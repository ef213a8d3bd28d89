package unnamed

import java.util.concurrent.Executors

/** A message's status; the name is the wire string. */
enum class SmsStatus {
    QUEUED, SENT, DELIVERED, FAILED;

    /** Logs the status and records it in seen_msgs (the duplicate check) on the writer thread. */
    fun updateStatus(msgId: String) {
        Logger2.debug("STATUS", "[$msgId] $name")
        val context = LogSink.context ?: return
        writer.execute {
            try {
                AppDatabaseHolder.getInstance(context).getSeenMsgDao().upsert(msgId, name, System.currentTimeMillis())
            } catch (e: Exception) {
                Logger2.warn("STATUS", "Could not record $name for [$msgId]: ${e.message}")
            }
        }
    }

    private companion object {
        // One thread keeps the writes in call order.
        val writer = Executors.newSingleThreadExecutor { Thread(it, "status-writer").apply { isDaemon = true } }
    }
}
