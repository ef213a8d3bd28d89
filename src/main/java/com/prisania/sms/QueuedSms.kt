package com.prisania.sms

import unnamed.SmsRequest

/** One sms_queue row: a message waiting to be sent, due from nextAttemptAt, "queued" or "sending". */
data class QueuedSms(
    val id: Long = 0,
    val msgId: String? = null,
    val mobile: String,
    val message: String,
    val subscriptionId: Int,
    val timestamp: Long,
    val attempts: Int = 0,
    val state: String = "queued",
    val stateChangedAt: Long = timestamp,
    val nextAttemptAt: Long = 0
) {
    companion object {
        /** The row that holds [request] in the queue, due from [nextAttemptAt]. */
        fun of(request: SmsRequest, nextAttemptAt: Long = 0) = QueuedSms(
            msgId = request.id, mobile = request.mobile, message = request.message, subscriptionId = request.subId,
            timestamp = request.queuedAt, attempts = request.attempts, nextAttemptAt = nextAttemptAt
        )
    }
}
