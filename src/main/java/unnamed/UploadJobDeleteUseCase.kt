package unnamed

import com.prisania.sms.SMSGatewayService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

enum class UploadResult { SUCCESS, FAILED }

/**
 * Uploads the pending log lines: they are moved to the uploading file, posted to the backend's
 * logs endpoint and deleted once it took them, then the shown lines are marked synced.
 */
class UploadJobDeleteUseCase(
    private val service: SMSGatewayService,
    unused: kotlin.coroutines.Continuation<*>?,
    kind: Int
) : suspend (CoroutineScope) -> UploadResult {

    override suspend fun invoke(scope: CoroutineScope): UploadResult {
        val dir = (LogSink.context ?: service).filesDir
        val uploading = File(dir, LogSink.UPLOADING)
        val cutoff: Long
        // Lines left from a failed upload go first; new lines are added behind them.
        synchronized(LogSink) {
            val pending = File(dir, LogSink.PENDING)
            if (pending.exists()) {
                uploading.appendText(pending.readText())
                pending.delete()
            }
            cutoff = System.currentTimeMillis()
        }
        val lines = JSONArray()
        // A line cut short by a process kill is left out.
        uploading.forEachLine { line -> runCatching { JSONObject(line) }.onSuccess { lines.put(it) } }
        val now = System.currentTimeMillis()
        if (!SmsSender.post(service, "logs", JSONObject().put("lines", lines))) {
            Logger2.recordUpload(false, "Log upload failed (${lines.length()} lines kept)", now, true)
            return UploadResult.FAILED
        }
        uploading.delete()
        Logger2.markEntriesSynced(cutoff)
        Logger2.recordUpload(true, "Uploaded ${lines.length()} log lines", now, true)
        return UploadResult.SUCCESS
    }
}
