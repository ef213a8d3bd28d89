/*
 * Turns each send result for an outgoing SMS into status updates, counters and a follow-up job.
 * onReceive first rebuilds an SmsRequest from the intent extras. It then picks one branch by
 * getResultCode, and each branch ends with a single call to processReport. processReport calls
 * goAsync and runs the chosen job on the IO coroutine scope together with the broadcast's
 * PendingResult, so the job can keep going after onReceive returns. The set of transient result
 * codes is static and shared by every instance of the receiver.
 */
package com.prisania.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.Set;

import unnamed.ArrayConverters;
import kotlin.jvm.functions.Function2;
import unnamed.CoroutineScopes;
import unnamed.SentSuccessJob;
import unnamed.OutboxManager;
import unnamed.IntentChecks;
import unnamed.SmsStatus;
import unnamed.StatusUpdateJob;
import unnamed.Logger2;
import unnamed.FailedMessageJob;
import unnamed.StringConcat;
import unnamed.SmsRetryJob;
import unnamed.IoDispatchers;
import unnamed.ReportProcessingJob;
import unnamed.QueueDrainer;
import unnamed.NotificationHelper;
import unnamed.SmsRequest;

/**
 * Handles the platform's result for each send attempt:
 *  - RESULT_OK                                   -> marked sent.
 *  - RESULT_ERROR_LIMIT_EXCEEDED                 -> user is alerted and the message is requeued after the platform window.
 *  - Transient codes, or a generic failure
 *    before the third attempt                    -> requeued with backoff.
 *  - Anything else                               -> marked failed.
 */
public final class SmsSentReceiver extends BroadcastReceiver {

    // Result codes treated as transient send failures.
    public static final Set<Integer> transientResultCodes = ArrayConverters.toSet(new Integer[]{
            SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_RADIO_OFF, SmsManager.RESULT_NETWORK_ERROR,
            SmsManager.RESULT_MODEM_ERROR, SmsManager.RESULT_RIL_NETWORK_NOT_READY});

    /**
     * Every path through onReceive calls processReport at most once. This matters because goAsync
     * hands the broadcast's PendingResult over only once per delivery.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        OutboxManager outboxManager = OutboxManager.INSTANCE;
        IntentChecks.verify(intent);

        SmsRequest request = null;
        String msgIdExt = intent.getStringExtra("msg_id");
        String mobileExt = intent.getStringExtra("mobile");
        String messageExt = intent.getStringExtra("message");
        if (msgIdExt != null && mobileExt != null && messageExt != null) {
            // Missing extras fall back to defaults: sub_id becomes -1, queued_at becomes the
            // current time and attempts becomes 0.
            int subIdExt = intent.getIntExtra("sub_id", -1);
            long queuedAtExt = intent.getLongExtra("queued_at", System.currentTimeMillis());
            int attemptsExt = intent.getIntExtra("attempts", 0);
            request = new SmsRequest(msgIdExt, mobileExt, messageExt, subIdExt, queuedAtExt, attemptsExt);
        }

        final SmsStatus failedStatus = SmsStatus.FAILED;
        final SmsStatus sentStatus = SmsStatus.SENT;
        // The request is null when any of msg_id, mobile or message is absent. In that case only
        // msg_id is used, and nothing is retried. A result of RESULT_OK marks the message sent,
        // and any other code marks it failed.
        if (request == null) {
            String extraMsgId = intent.getStringExtra("msg_id");
            if (extraMsgId == null) {
                return;
            }

            SmsStatus status = getResultCode() != Activity.RESULT_OK
                ? failedStatus
                : sentStatus;
            status.updateStatus(extraMsgId);
            processReport(new StatusUpdateJob(context, extraMsgId, status, null, (byte) 1));
            return;
        }

        final int attempts = request.attempts;
        final String msgId = request.id;
        // A generic failure gets a retry only while attempts is below 3. For example, attempts 2
        // leads to a requeue, but attempts 3 falls through to the failed branch, because the
        // generic-failure code is not in transientResultCodes. Codes that are in the set are
        // requeued at any attempt count.
        final boolean shouldRetryTransient =
            getResultCode() == SmsManager.RESULT_ERROR_GENERIC_FAILURE && attempts < 3;

        Logger2.debug(
            "SMS",
            new StringBuilder()
                .append("Sent report received for MsgID: ")
                .append(msgId)
                .toString()
        );

        if (getResultCode() == Activity.RESULT_OK) {
            sentStatus.updateStatus(msgId);
            outboxManager.incrementStat(context, "stats_sent");
            // A failing stats broadcast is swallowed so that SentSuccessJob still runs. setPackage
            // limits delivery of the broadcast to this app.
            try {
                context.sendBroadcast(
                    new Intent("com.prisania.sms.ACTION_UPDATE_STATS")
                        .setPackage(context.getPackageName())
                        .putExtra("count", 0)
                );
            } catch (Exception e) {
                // ignore
            }

            processReport(new SentSuccessJob(context, msgId, null));
            return;
        }

        // This check comes before the transient check, so a limit hit always gets the fixed delay,
        // no matter how many attempts have been made.
        if (getResultCode() == SmsManager.RESULT_ERROR_LIMIT_EXCEEDED) {
            Logger2.logErrorWithDefault(4, "SMS", StringConcat.concat("Platform SMS limit hit; [", msgId, "] requeued"), null);
            NotificationHelper.postCriticalAlert(
                context,
                "SMS limit reached",
                "Android blocked sending (30 SMS per 30 min). Queued messages resume automatically."
            );
            // Retry after 31 minutes, past the platform's 30-minute window.
            long limitRetryDelayMs = 1860000L;
            processReport(new SmsRetryJob(request, limitRetryDelayMs, context, null));
            return;
        }

        // Reached only when the code is neither in the transient set nor a generic failure that
        // still has retries left. The message is then marked failed, counted in stats_failed and
        // handed to FailedMessageJob along with the full request.
        if (!transientResultCodes.contains(getResultCode()) && !shouldRetryTransient) {
            Logger2.warn("SMS", new StringBuilder()
                .append("SMS send callback failed for [")
                .append(msgId)
                .append("] - ResultCode: ")
                .append(getResultCode())
                .toString());

            failedStatus.updateStatus(msgId);
            outboxManager.incrementStat(context, "stats_failed");

            processReport(new FailedMessageJob(context, msgId, request, null));
            return;
        }

        Logger2.warn("SMS", new StringBuilder()
            .append("Transient send failure for [")
            .append(msgId)
            .append("] (ResultCode: ")
            .append(getResultCode())
            .append("); requeued")
            .toString());

        // The delay comes from QueueDrainer and depends on the current attempt count.
        long retryDelayMs = QueueDrainer.retryDelayMillis(attempts);
        processReport(new SmsRetryJob(request, retryDelayMs, context, null));
    }

    public final void processReport(Function2 reportProcessingJob) {
        // goAsync keeps the broadcast alive after onReceive returns. The PendingResult it returns
        // is passed to ReportProcessingJob together with the job.
        final PendingResult pendingResult = goAsync();
        CoroutineScopes.launch(IoDispatchers.scope, null, null, new ReportProcessingJob(reportProcessingJob, pendingResult, null, (byte) 18), 3);
    }
}
