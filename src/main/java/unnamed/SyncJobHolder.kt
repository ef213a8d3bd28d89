package unnamed

import com.prisania.sms.SMSGatewayService
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

/** The single background sync loop shared by all service instances. */
object SyncJobHolder {
    @Volatile var job: Job? = null

    suspend fun runLoop(service: SMSGatewayService) {
        Logger2.debug("SYNC", "Log sync loop started")
        coroutineScope { PendingLogFlusher(service).flushPendingLogs(this) }
    }
}
