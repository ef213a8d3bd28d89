/*
 * Reads the states of both SIM slots as a suspend block that takes a coroutine scope, for
 * launching as a coroutine.
 */
package unnamed

import android.telephony.TelephonyManager
import com.prisania.sms.MainActivity
import kotlinx.coroutines.CoroutineScope

/** Reads the states of SIM slots 1 and 2 (TelephonyManager.SIM_STATE_*) as a pair. */
class ActivityTask(
    private val activity: MainActivity,
    unused: kotlin.coroutines.Continuation<*>?,
    kind: Int
) : suspend (CoroutineScope) -> Pair<Int, Int> {

    override suspend fun invoke(scope: CoroutineScope): Pair<Int, Int> {
        val telephony = activity.getSystemService(TelephonyManager::class.java)!!
        // Slot indices are zero-based: index 0 is the first slot, and its state goes in first.
        return Pair(telephony.getSimState(0), telephony.getSimState(1))
    }
}
