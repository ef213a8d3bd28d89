package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Posts the stored push token to the backend when an account is signed in. */
class TokenRefreshCoroutine(
    private val appContext: Context,
    unused: kotlin.coroutines.Continuation<*>?,
    kind: Byte
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val prefs = appContext.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("fcm_token", null)
        val accountId = prefs.getString("accountId", null)
        if (token == null || accountId.isNullOrBlank() || !prefs.getBoolean("isLoginValid", false)) {
            Logger2.debug("TOKEN", "Token sync skipped: no token or not signed in")
            return
        }
        if (SmsSender.post(appContext, "token", JSONObject().put("token", token))) {
            Logger2.info("TOKEN", "Push token synced to server")
        } else {
            Logger2.warn("TOKEN", "Push token sync failed")
        }
    }
}
