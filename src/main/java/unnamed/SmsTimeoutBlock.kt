package unnamed

import com.prisania.sms.SMSGatewayService
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Registers a queued SMS with the backend before the service sends it. */
class SmsTimeoutBlock(
    private val service: SMSGatewayService,
    private val request: SmsRequest,
    unused: Continuation<*>?,
    kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        SmsSender.registerMessage(service, request.id, request.mobile, request.message)
    }
}
