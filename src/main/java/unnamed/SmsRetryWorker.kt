/*
 * Holds two steps. writeData bumps a shared version counter, stores it in the slot and writes the
 * value to disk, optionally publishing a snapshot. retry resolves a SIM for a queued SMS, waits
 * unless the sent flag is set, runs a ScopedTask under a timeout and sends the text with sent and
 * delivered intents.
 */
package unnamed

import android.content.Context
import com.prisania.sms.SmsDeliveredReceiver
import com.prisania.sms.SmsSentReceiver
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

/** Steps of the write and SMS retry flows. */
internal object SmsRetryWorker {

    private object DataWrite {
        // Bumps the version, writes the value and, if asked to, publishes the new snapshot.
        suspend fun writeData(
            slot: SimSlot,
            holder: DatabaseHolder,
            value: Any?,
            publish: Boolean,
            writer: FileSyncWriter,
        ) {
            val coordinator = holder.coordinator()
            // The new version is kept in the slot before writing, so a published snapshot carries
            // the same number.
            slot.value = coordinator.versionState.counter.incrementAndGet()
            writer.write(value)
            if (publish) {
                // A null value is published with hash 0.
                val snapshot = ValueResult(value, value?.hashCode() ?: 0, slot.value)
                holder.stateBox.update(snapshot)
            }
        }
    }

    private object Retry {
        // Resends a queued message on the resolved SIM; returns false while that SIM is unavailable.
        suspend fun retry(
            context: Context,
            request: SmsRequest,
            fromSim: Boolean,
            sent: BooleanRef,
        ): Boolean {
            val targetSimId =
                SimResolver.resolve(context, request.subId, fromSim)
            if (targetSimId == null) {
                Logger2.warn("QUEUE", "Selected SIM unavailable; [${request.id}] stays queued")
                return false
            }
            // A true flag skips the two-second pause. The flag is then cleared, so the next call
            // with the same ref waits.
            if (!sent.value) delay(2.seconds)
            sent.value = false
            // The intents carry this copy with the resolved subscription, while the log below uses
            // the original request.
            val effectiveRequest = request.copy(subId = targetSimId)

            // If the task runs past ten seconds, withTimeout throws and no SMS is sent.
            withTimeout(10.seconds, ScopedTask(context, request, null, 13))

            val messageId = request.id
            val phoneNumber = request.mobile
            Logger2.debug("QUEUE", "Retrying [$messageId] to $phoneNumber (SubId: $targetSimId)")

            val smsManager = SmsManagerFactory.forSubscription(context, targetSimId)
            val messageBody = request.message
            val sentAction = "com.prisania.sms.ACTION_SMS_SENT"
            val sentIntent =
                SmsGatewayUtils.buildStatusIntent(context, SmsSentReceiver::class.java, sentAction, effectiveRequest)
            val deliveredAction = "com.prisania.sms.ACTION_SMS_DELIVERED"
            val deliveredIntent =
                SmsGatewayUtils.buildStatusIntent(context, SmsDeliveredReceiver::class.java, deliveredAction, effectiveRequest)

            SimResolver.sendText(smsManager, phoneNumber, messageBody, sentIntent, deliveredIntent)
            // True only says the text was handed to sendText. Delivery results arrive through the
            // two receivers' intents.
            return true
        }
    }

    suspend fun writeData(
        slot: SimSlot,
        holder: DatabaseHolder,
        value: Any?,
        publish: Boolean,
        writer: FileSyncWriter,
    ) {
        DataWrite.writeData(slot, holder, value, publish, writer)
    }

    suspend fun retry(
        context: Context,
        request: SmsRequest,
        fromSim: Boolean,
        sent: BooleanRef,
    ): Boolean = Retry.retry(context, request, fromSim, sent)
}
