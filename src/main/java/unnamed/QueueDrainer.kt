/*
 * Sends queued SMS rows from the app database, either by handing the work to a running gateway
 * service or by sending from this process, and schedules deferred drains through WorkManager.
 * drain tries to delegate to the service first; otherwise it checks the SEND_SMS app-op and calls
 * drainQueue with a DirectSmsSender. drainQueue wraps drainQueueLocked in a process-wide mutex, so
 * only one drain runs at a time. drainQueueLocked loads due rows in batches and drops blank,
 * stuck, expired or exhausted rows with a FAILED status. It claims and sends each remaining row,
 * then deletes it or reschedules it with a backoff from retryDelayMillis.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.UserManager
import com.prisania.sms.DrainWorker
import com.prisania.sms.QueuedSms
import com.prisania.sms.SMSGatewayService
import java.util.HashSet
import java.util.concurrent.TimeUnit

internal object QueueDrainer {
    /**
     * Shared by every caller of this object. tryLock is used instead of lock, so an overlapping
     * drain is skipped rather than made to wait.
     */
    private val drainLock = kotlinx.coroutines.sync.Mutex()

    /**
     * Backoff by attempt number: 1 or less waits 30 s, 2 waits 2 min, 3 waits 5 min, 4 waits 15
     * min, and 5 or more waits 30 min. For example, after the third failed send request.attempts
     * is 3, so the row waits 5 min.
     */
    @JvmStatic fun retryDelayMillis(attempt: Int): Long = when {
        attempt <= 1 -> 30L * 1000
        attempt == 2 -> 2L * 60 * 1000
        attempt == 3 -> 5L * 60 * 1000
        attempt == 4 -> 15L * 60 * 1000
        else -> 30L * 60 * 1000
    }

    /**
     * Enqueues one DrainWorker run after delayMillis under the unique name "queue_drain". Because
     * of KEEP, if work with that name already exists, this new request is dropped.
     */
    @JvmStatic fun scheduleDrain(context: Context, delayMillis: Long) {
        val request = androidx.work.OneTimeWorkRequest.Builder(DrainWorker::class.java)
            .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
            .build()
        // If UserManager is missing or throws, the user is treated as unlocked and scheduling is
        // still attempted.
        val userUnlocked = try {
            context.getSystemService(UserManager::class.java)?.isUserUnlocked ?: true
        } catch (e: Exception) { true }

        // While the user is locked, or when WorkManager cannot be obtained, nothing is enqueued
        // and the call returns without error.
        val workScheduler = if (userUnlocked) {
            try {
                androidx.work.WorkManager.getInstance(context.applicationContext)
            } catch (e: Exception) {
                Logger2.warn("SYSTEM", "WorkManager unavailable: ${e.message}")
                null
            }
        } else null

        workScheduler?.enqueueUniqueWork("queue_drain", androidx.work.ExistingWorkPolicy.KEEP, request)
    }

    suspend fun drain(context: Context, source: String): Unit {
        // When the service is flagged as running, the drain goes to it as an ACTION_DRAIN_QUEUE
        // intent and this call returns at once. The code only falls through to sending directly if
        // startService throws.
        if (FeatureFlags.isServiceRunning) {
            try {
                context.startService(Intent(context, SMSGatewayService::class.java).apply {
                    action = "com.prisania.sms.ACTION_DRAIN_QUEUE"
                    putExtra("source", source)
                })
                Logger2.debug("QUEUE", "Drain delegated to running service ($source)")
                return
            } catch (e: Exception) {
                Logger2.warn("QUEUE", "Could not reach service (${e.message}); sending directly")
            }
        }

        // Only SEND_SMS is required. READ_PHONE_STATE is passed on to the sender as a flag.
        val hasSend = SmsGatewayUtils.checkAppOp(
            context,
            "android.permission.SEND_SMS"
        ) == PackageManager.PERMISSION_GRANTED
        val hasPhoneState = SmsGatewayUtils.checkAppOp(
            context,
            "android.permission.READ_PHONE_STATE"
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasSend) {
            Logger2.warn("QUEUE", "Drain skipped ($source): SEND_SMS missing")
            return
        }
        val sent = BooleanRef().apply { value = true }
        drainQueue(context, source, DirectSmsSender(context, hasPhoneState, sent, null))
    }

    suspend fun drainQueue(
        context: Context,
        source: String,
        sender: SmsSender
    ): Int {
        // A skipped drain returns 0, the same result as an empty queue.
        if (!drainLock.tryLock()) {
            Logger2.debug("QUEUE", "Drain already running; skipped ($source)")
            return 0
        }
        try {
            return drainQueueLocked(context, source, sender)
        } finally {
            // Unlocking in finally means an exception from the locked body cannot leave the mutex
            // held and block every later drain.
            drainLock.unlock(null)
        }
    }

    suspend fun drainQueueLocked(
        context: Context,
        source: String,
        sender: SmsSender
    ): Int {
        val dao: MessageQueueDao = AppDatabaseHolder.getInstance(context).getSmsQueueDao()

        // This count is used only to return early and for logging.
        val pending: Int = RoomTransactionHelper.perform(dao.database, true, false, CountQueuedSmsBlock())
        if (pending == 0) {
            Logger2.debug("QUEUE", "Queue empty ($source)")
            return 0
        }
        Logger2.info("QUEUE", "Draining queue ($source): $pending message(s) pending")

        var sentThisDrain = 0
        var messageId: String?
        val processedThisDrain = HashSet<String>()
        while (sentThisDrain < 25) {
            val now = System.currentTimeMillis()
            val batch: List<QueuedSms> = RoomTransactionHelper.perform(
                dao.database, true, false, LoadQueuedSmsBlock(now)
            )

            // Rows without a msgId are tracked by their row id.
            val toProcess = batch
                .filter { (it.msgId ?: "#${it.id}") !in processedThisDrain }

            // The loop also ends once every row returned is already in the set, not only when 25
            // messages have been sent.
            if (toProcess.isEmpty()) break

            for (row in toProcess) {
                processedThisDrain += row.msgId ?: "#${row.id}"

                // After the cap of 25, the remaining rows are still marked as processed but not
                // sent, so the while check ends the loop.
                if (sentThisDrain >= 25) continue

                // A row without msgId gets the current time in milliseconds, an underscore and a
                // random number from 1000 to 9999. This id is different on each drain.
                messageId = row.msgId
                    ?: "${System.currentTimeMillis()}_${(1000..9999).random()}"
                val phone = row.mobile
                val age = System.currentTimeMillis() - row.timestamp

                if (phone.isBlank()) {
                    Logger2.warn("QUEUE", "Dropping queued row ${row.id}: no mobile number")
                    dao.deleteById(row.id)
                    continue
                }

                // A row still in "sending" is skipped while younger than 120,000 ms (2 min) since
                // its state change. After that it is deleted and reported FAILED.
                if (row.state == "sending") {
                    if (System.currentTimeMillis() - row.stateChangedAt >= 120_000L) {
                        Logger2.warn("QUEUE", "[$messageId] was mid-dispatch when the app died; reporting FAILED")
                        dao.deleteById(row.id)
                        SmsStatus.FAILED.updateStatus(messageId)
                        SmsSender.sendStatus(
                            context, messageId, SmsStatus.FAILED, phone, row.message
                        )
                    }
                    continue
                }

                // Rows older than 3,600,000 ms, or with at least 5 attempts, are dropped. Expiry
                // wins in the reason text; for example, an age of 4,500,000 ms logs "expired after
                // 75 min".
                val expired = age > 3_600_000L
                val exhausted = row.attempts >= 5

                if (expired || exhausted) {
                    val reason = if (expired)
                        "expired after ${age / 60_000} min"
                    else
                        "gave up after ${row.attempts} attempts"
                    Logger2.logErrorWithDefault(4, "QUEUE", "Dropping [$messageId] to $phone: $reason", null)
                    dao.deleteById(row.id)
                    SmsStatus.FAILED.updateStatus(messageId)
                    SmsSender.sendStatus(
                        context, messageId, SmsStatus.FAILED, phone, row.message
                    )
                    continue
                }

                // A result of 0 means the row could not be claimed for sending.
                val claimed: Int = RoomTransactionHelper.perform(
                    dao.database, false, true, ClaimForSendingBlock(System.currentTimeMillis(), row.id)
                )
                // An unclaimed row is not counted, and it is not tried again in this drain because
                // it is already in processedThisDrain.
                if (claimed == 0) continue

                // request.attempts below is taken from the loaded row plus one; the stored count
                // is not read again.
                RoomTransactionHelper.perform(dao.database, false, true, IncrementAttemptsBlock(row.id))

                val request = SmsRequest(
                    id = messageId,
                    mobile = phone,
                    message = row.message,
                    subId = row.subscriptionId,
                    queuedAt = row.timestamp,
                    attempts = row.attempts + 1
                )

                // An exception from the sender counts as a failed send, so the row takes the retry
                // path and the drain carries on.
                val ok = try {
                    sender.send(request)
                } catch (e: Exception) {
                    Logger2.logError("QUEUE", "Retry threw for [$messageId] to $phone", e, true)
                    false
                }
                if (ok) {
                    dao.deleteById(row.id)
                    sentThisDrain++
                    Logger2.success("QUEUE", "Queued message pushed: $phone")
                } else {
                    // For example, a first failure (attempts 1) sets the next attempt 30 s from
                    // now. The "/5" in the log matches the attempts >= 5 drop rule.
                    val nextAttemptAt = retryDelayMillis(request.attempts) + System.currentTimeMillis()
                    RoomTransactionHelper.perform(
                        dao.database, false, true, ScheduleRetryBlock(nextAttemptAt, row.id)
                    )
                    Logger2.warn(
                        "QUEUE",
                        "Retry ${request.attempts}/5 failed for [$messageId]; next try in " +
                            "${retryDelayMillis(request.attempts) / 1000L}s"
                    )
                }
            }
        }

        // The result is the number sent, not the number remaining. The remaining count is only
        // logged when it is above zero.
        val remaining: Int = RoomTransactionHelper.perform(dao.database, true, false, CountQueuedSmsBlock())
        if (remaining > 0) {
            Logger2.info("QUEUE", "Drain done ($source): $sentThisDrain sent, $remaining still queued")
        }
        return sentThisDrain
    }

}
