package com.prisania.sms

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
)
