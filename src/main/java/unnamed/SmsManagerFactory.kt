package unnamed

import android.content.Context
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

/** The platform SmsManager and SIM details for a subscription id. */
object SmsManagerFactory {
    /** The manager for [subId]; -1 (no SIM chosen) gives the default one. */
    @Suppress("DEPRECATION", "UNUSED_PARAMETER")
    fun forSubscription(context: Context, subId: Int): SmsManager =
        if (subId == -1) SmsManager.getDefault() else SmsManager.getSmsManagerForSubscriptionId(subId)

    /** The active SIM behind [subId], or null when it is not active or cannot be read. */
    fun subscriptionInfo(context: Context, subId: Int): SubscriptionInfo? = try {
        context.getSystemService(SubscriptionManager::class.java)?.getActiveSubscriptionInfo(subId)
    } catch (e: SecurityException) {
        null
    }
}
