package unnamed

import android.app.PendingIntent
import android.content.Context
import android.telephony.SmsManager

/** Picks the SIM to send from and hands the text to the platform. */
object SimResolver {
    /**
     * The SIM chosen in setup (the request's [subId] while none is saved; -1, the phone's default
     * SIM, when neither names one), or null when, where [canCheck] (READ_PHONE_STATE held), the
     * chosen SIM is not active.
     */
    fun resolve(context: Context, subId: Int, canCheck: Boolean): Int? {
        val prefs = context.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val chosen = prefs.getInt("sms_sim_sub_id", subId)
        if (chosen == -1) return -1
        if (canCheck && SmsManagerFactory.subscriptionInfo(context, chosen) == null) return null
        return chosen
    }

    fun sendText(manager: SmsManager, mobile: String, message: String, sent: PendingIntent, delivered: PendingIntent) {
        manager.sendTextMessage(mobile, null, message, sent, delivered)
    }
}
