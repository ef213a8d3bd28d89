/*
 * Fires the sent and delivery status PendingIntents that SmsGatewayUtils builds, each with a
 * chosen result code, and checks how SmsSentReceiver and SmsDeliveredReceiver record them. Every
 * report is followed by idling the main looper, so the receiver has run before the checks. A sent
 * failure is either requeued with a delay taken from its attempt count and result code, or marked
 * FAILED, uploaded and counted. A delivery report ends in DELIVERED or FAILED.
 */
package com.prisania.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.SmsGatewayUtils;
import unnamed.SmsRequest;

/** The platform's sent and delivery reports, delivered through the app's own status intents. */
@RunWith(RobolectricTestRunner.class)
public class ReportReceiversTest extends GatewayTestBase {
    private static final String SENT = "com.prisania.sms.ACTION_SMS_SENT";

    /**
     * Builds a request with a fixed recipient and the given attempts, and sends its status intent
     * with resultCode as the broadcast result. It then idles the main looper so the receiver
     * handles it.
     */
    private void report(Class<?> receiver, String action, String id, int attempts, int resultCode) throws Exception {
        SmsRequest request = new SmsRequest(id, "+15550102030", "hi " + id, 1, System.currentTimeMillis(), attempts);
        SmsGatewayUtils.buildStatusIntent(app, receiver, action, request).send(app, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sent(String id, int attempts, int resultCode) throws Exception {
        report(SmsSentReceiver.class, SENT, id, attempts, resultCode);
    }

    /** Checks a requeued report is due [delay] ms after it was handled. */
    private void assertRequeued(String id, int attempts, int resultCode, long delay) throws Exception {
        long before = System.currentTimeMillis();
        sent(id, attempts, resultCode);
        await("requeued " + id, () -> row(id) != null);
        // Subtracting the expected delay from the stored next-attempt time gives when the report
        // was handled, which must fall inside this call.
        long due = row(id).getNextAttemptAt() - delay;
        assertTrue(id + " due " + (due - before) + " ms off", due >= before && due <= System.currentTimeMillis());
        // Requeueing keeps the attempt count the report carried, without adding one.
        assertEquals(attempts, row(id).getAttempts());
    }

    @Test
    public void sentReportMarksSentAndUploads() throws Exception {
        sent("ok", 1, Activity.RESULT_OK);
        await("SENT", () -> "SENT".equals(status("ok")) && posted("status", "\"ok\"", "SENT"));
        assertEquals(1, prefs.getInt("stats_sent", 0));
        assertTrue(queue().isEmpty());
    }

    @Test
    public void sentReportBranches() throws Exception {
        // At attempt 0 a limit error waits 1,860,000 ms rather than the table's 30,000 ms, and
        // raises one alert.
        assertRequeued("limit", 0, SmsManager.RESULT_ERROR_LIMIT_EXCEEDED, 1_860_000L);
        assertEquals(1, alerts("SMS limit reached"));
        assertRequeued("generic2", 2, SmsManager.RESULT_ERROR_GENERIC_FAILURE, 120_000L);
        // Nine attempts is past the end of the backoff table and gets its last entry, 1,800,000
        // ms.
        assertRequeued("radioOff9", 9, SmsManager.RESULT_ERROR_RADIO_OFF, 1_800_000L);
        insert("generic3", "+15550102030", System.currentTimeMillis(), 3, "sending", 0, 0);
        // The same generic failure that requeued at 2 attempts marks the message FAILED at 3, and
        // removes the row seeded as sending.
        sent("generic3", 3, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        sent("nullPdu", 0, SmsManager.RESULT_ERROR_NULL_PDU);
        // This intent carries only msg_id and is not built by buildStatusIntent; it ends FAILED,
        // where a full report with the same radio-off result was requeued.
        PendingIntent.getBroadcast(app, 7, new Intent(SENT).setClass(app, SmsSentReceiver.class).putExtra("msg_id", "bare"),
                PendingIntent.FLAG_IMMUTABLE).send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        await("FAILED", () -> "FAILED".equals(status("generic3")) && "FAILED".equals(status("nullPdu")) && "FAILED".equals(status("bare")));
        await("FAILED uploads", () -> posted("status", "generic3", "FAILED") && posted("status", "nullPdu") && posted("status", "bare"));
        assertNull("failed row leaves the queue", row("generic3"));
        assertNull(row("nullPdu"));
        assertEquals(2, prefs.getInt("stats_failed", 0));
        // The three requeued rows are limit, generic2 and radioOff9.
        assertEquals(3, queue().size());
    }

    @Test
    public void retryBackoffTable() throws Exception {
        // Expected delays for attempts 0 to 5 under a no-service error.
        long[] delays = {30_000L, 30_000L, 120_000L, 300_000L, 900_000L, 1_800_000L};
        for (int attempts = 0; attempts < delays.length; attempts++) {
            assertRequeued("b" + attempts, attempts, SmsManager.RESULT_ERROR_NO_SERVICE, delays[attempts]);
        }
    }

    @Test
    public void deliveryReports() throws Exception {
        String action = "com.prisania.sms.ACTION_SMS_DELIVERED";
        report(SmsDeliveredReceiver.class, action, "d1", 1, Activity.RESULT_OK);
        report(SmsDeliveredReceiver.class, action, "d2", 1, Activity.RESULT_CANCELED);
        // A delivery intent without msg_id changes no status or counter, as the two counts of 1
        // show.
        PendingIntent.getBroadcast(app, 8, new Intent(action).setClass(app, SmsDeliveredReceiver.class),
                PendingIntent.FLAG_IMMUTABLE).send(app, Activity.RESULT_OK, null);
        await("statuses", () -> "DELIVERED".equals(status("d1")) && "FAILED".equals(status("d2")));
        // The DELIVERED upload also carries the recipient number.
        await("uploads", () -> posted("status", "\"d1\"", "DELIVERED", "+15550102030") && posted("status", "\"d2\"", "FAILED"));
        assertEquals(1, prefs.getInt("stats_delivered", 0));
        assertEquals(1, prefs.getInt("stats_failed", 0));
    }
}
