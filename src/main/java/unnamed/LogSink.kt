package unnamed

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONObject

/** Appends every log call as a JSON line to the pending log file that PendingLogFlusher uploads. */
object LogSink {
    const val PENDING = "app_log_pending.jsonl"
    const val UPLOADING = "app_log_uploading.jsonl"

    // Set by the app; until then lines are not written.
    @JvmStatic @Volatile var context: Context? = null

    @JvmStatic
    fun write(level: String, tag: String, message: String) {
        val ctx = context ?: return
        val line = JSONObject().put("t", System.currentTimeMillis()).put("level", level)
            .put("tag", tag).put("msg", message).toString()
        synchronized(this) {
            try {
                File(ctx.filesDir, PENDING).appendText(line + "\n")
            } catch (_: IOException) {
            }
        }
    }
}
