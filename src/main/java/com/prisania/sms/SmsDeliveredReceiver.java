package com.prisania.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles SMS delivery reports. It records DELIVERED or FAILED for the msg_id, bumps the matching
 * counter and finishes the rest in a coroutine.
 */
public final class SmsDeliveredReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        unnamed.OutboxManager outboxManager = unnamed.OutboxManager.INSTANCE;

        unnamed.IntentChecks.verify(intent);
        String msgId = intent.getStringExtra("msg_id");
        // Reports without msg_id are dropped before any status or counter is touched.
        if (msgId == null) return;


        unnamed.SmsRequest smsRequest = null;
        String id = intent.getStringExtra("msg_id");
        if (id != null) {
            String mobile = intent.getStringExtra("mobile");
            if (mobile != null) {
                String message = intent.getStringExtra("message");
                if (message != null) {
                    // The request is rebuilt only when msg_id, mobile and message are all present;
                    // otherwise null is passed on. The defaults are sub_id -1, queued_at now and
                    // attempts 0.
                    smsRequest = new unnamed.SmsRequest(id, mobile, message, intent.getIntExtra("sub_id", -1), intent.getLongExtra("queued_at", System.currentTimeMillis()), intent.getIntExtra("attempts", 0));
                }
            }
        }
        unnamed.Logger2.debug("SMS", "Delivery report received for MsgID: " + msgId);

        // Analyze the delivery result and update status + stats
        unnamed.SmsStatus status = getResultCode() == Activity.RESULT_OK ? unnamed.SmsStatus.DELIVERED : unnamed.SmsStatus.FAILED;
        if (status == unnamed.SmsStatus.FAILED) {
            unnamed.Logger2.warn("SMS", "Delivery failed for [" + msgId + "] - ResultCode: " + getResultCode());
        }

        status.updateStatus(msgId);

        // Increment delivery metrics
        if (status == unnamed.SmsStatus.DELIVERED) {
            outboxManager.incrementStat(context, "stats_delivered");
        } else {
            outboxManager.incrementStat(context, "stats_failed");
        }

        // Offload further processing to a coroutine
        // goAsync lets the broadcast outlive onReceive, and its pending result is handed to the
        // coroutine.
        android.content.BroadcastReceiver.PendingResult pendingResult = goAsync();
        unnamed.CoroutineScopes.launch(unnamed.MathUtils.createScope(unnamed.IoDispatchers.dispatcher), null, null, new unnamed.SmsProcessingCoroutine(context, msgId, status, smsRequest, pendingResult, null), 3);
    }
}
