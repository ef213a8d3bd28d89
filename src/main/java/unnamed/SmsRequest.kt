package unnamed

/** One SMS to send: message id, number, text, SIM subscription, queue time and attempts so far. */
data class SmsRequest(
    @JvmField val id: String,
    @JvmField val mobile: String,
    @JvmField val message: String,
    @JvmField val subId: Int,
    @JvmField val queuedAt: Long = System.currentTimeMillis(),
    @JvmField val attempts: Int = 0,
)
