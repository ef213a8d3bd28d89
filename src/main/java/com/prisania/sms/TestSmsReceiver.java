/*
 * Records the outcome of a test SMS in the "app_prefs" device-protected preferences. It reads
 * test_state and test_at, then handles the sent and delivered actions separately. On RESULT_OK it
 * writes test_state and the elapsed time into test_ms. On failure it calls
 * ReceiverUtils.handleFailure and logs. Any other action is ignored.
 */
package com.prisania.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.Logger2;
import unnamed.ReceiverUtils;
import unnamed.StringConcat;

/**
 * Receives the sent / delivered results of the test SMS and records the
 * outcome in the device-protected preferences.
 */
public final class TestSmsReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final int resultCode = getResultCode();

        // Device-protected storage can be read before the user unlocks the device, so both the
        // code that starts the test and this receiver must use the same storage.
        SharedPreferences prefs = (context.isDeviceProtectedStorage() ? context : context.createDeviceProtectedStorageContext())
            .getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        String testState = prefs.getString("test_state", "");
        long testAt = prefs.getLong("test_at", 0L);

        // When test_at is missing or 0, the elapsed time is 0 rather than the full current time.
        long elapsedMs = testAt > 0L ? System.currentTimeMillis() - testAt : 0L;

        if (unnamed.MathUtils.areEqual(action, "com.prisania.sms.ACTION_TEST_SENT")) {
            if (resultCode == Activity.RESULT_OK) {
                // Keeps a sent report that arrives after the delivery report from moving the state
                // back from "delivered" to "sent".
                if (!unnamed.MathUtils.areEqual(testState, "delivered")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("test_state", "sent");
                    editor.putLong("test_ms", elapsedMs);
                    editor.apply();
                }

                Logger2.success("SMS", "Test SMS sent by the network");
                return;
            }

            // A failed send leaves test_state and test_ms unchanged in this method.
            ReceiverUtils.handleFailure(context, resultCode);
            Logger2.logErrorWithDefault(12, "SMS", StringConcat.concat(resultCode, "Test SMS failed (result code ", ")"), null);
            return;
        }

        if (unnamed.MathUtils.areEqual(action, "com.prisania.sms.ACTION_TEST_DELIVERED")) {
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("test_state", "delivered");
                editor.putLong("test_ms", elapsedMs);
                editor.apply();

                // Integer division keeps tenths of a second. For example, 2345 ms becomes 23 after
                // dividing by 100, and 2.3 after dividing by 10.0, which logs as "2.3 s".
                Logger2.success("SMS", new StringBuilder()
                        .append("Test SMS delivered in ")
                        .append(elapsedMs / 100L / 10.0)
                        .append(" s")
                        .toString());
                return;
            }

            ReceiverUtils.handleFailure(context, resultCode);
            Logger2.warn("SMS", new StringBuilder()
                    .append("Test SMS was not delivered (result code ")
                    .append(resultCode)
                    .append(")")
                    .toString());
        }
    }
}
