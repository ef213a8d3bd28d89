package unnamed

import android.content.Context
import com.prisania.sms.R
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sends one SMS; the companion holds the calls that tell the backend about messages. */
interface SmsSender {

    suspend fun send(request: SmsRequest): Boolean

    companion object {

        /** Stores the status report in the outbox, then flushes the outbox in order. */
        suspend fun sendStatus(context: Context, msgId: String, status: SmsStatus, mobile: String?, text: String?) {
            val body = JSONObject()
                .put("msg_id", msgId)
                .put("status", status.name)
                .put("mobile", mobile)
                .put("message", text)
                .put("at", System.currentTimeMillis())
            withContext(Dispatchers.IO) {
                AppDatabaseHolder.getInstance(context).getOutboxDao().insert(msgId, body.toString())
            }
            Logger2.debug("OUTBOX", "Status ${status.name} for [$msgId] stored for upload")
            OutboxManager.enqueueFlush(context)
        }

        /** Registers a locally generated message id with the backend before its send. */
        suspend fun registerMessage(context: Context, msgId: String, mobile: String, text: String): Boolean {
            val ok = post(context, "register", JSONObject().put("msg_id", msgId).put("mobile", mobile).put("message", text))
            Logger2.debug("BACKEND", "Register [$msgId]: ${if (ok) "ok" else "failed"}")
            return ok
        }

        /** Keeps the recipient's number in the local mobile number table. */
        suspend fun trackRecipient(context: Context, mobile: String): Boolean {
            val numbers = NotificationParams(context, 0)
            return !numbers.checkNumberExists(mobile) && numbers.insertMobileNumber(mobile)
        }

        /** POSTs [body] plus user_id as JSON to server_url + [endpoint]; a 2xx answer is success. */
        suspend fun post(context: Context, endpoint: String, body: JSONObject): Boolean = withContext(Dispatchers.IO) {
            val prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val base = prefs.getString("server_url", null) ?: context.getString(R.string.server_url)
            body.put("user_id", prefs.getString("accountId", ""))
            try {
                val conn = URL(base + endpoint).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 10_000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    conn.responseCode in 200..299
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                Logger2.warn("BACKEND", "POST $endpoint failed: ${e.message}")
                false
            }
        }
    }
}
