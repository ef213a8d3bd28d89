package unnamed

import android.content.Context
import com.prisania.sms.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Kind 10: the main screen's lifecycle-bound work, a refresh of the SIM states. Kind 13: registers a
 * queued SMS with the backend before its direct retry.
 */
class ScopedTask(
    private val target: Any,
    private val request: SmsRequest?,
    unused: Continuation<*>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    constructor(activity: MainActivity, unused: Continuation<*>?, kind: Int) : this(activity, null, unused, kind)

    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 10) {
            LifecycleObserverJob.updateSimSlots(target as MainActivity)
        } else {
            SmsSender.registerMessage(target as Context, request!!.id, request.mobile, request.message)
        }
    }
}
