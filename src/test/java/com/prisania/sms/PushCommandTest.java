/*
 * Feeds push messages into MyFirebaseMessagingService through Robolectric and checks whether a
 * start of SMSGatewayService follows. push() builds a bundle signed with HMAC-SHA256 over
 * msg_id|mobile|message|ts|user_id. deliver() runs the push service, can swap its base context so
 * foreground starts throw, and returns the next started service or null. Tests cover accepted
 * fields and number cleanup, each reason for rejection, signature variants, the FAILED report for
 * a bad number, and the fallback when the service cannot start: the SMS is queued, an alert is
 * posted, and the queue is drained or a restart is scheduled.
 */
package com.prisania.sms;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import java.time.Duration;
import java.util.HexFormat;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** A signed push command is checked and handed to the service, or queued when the service cannot start. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandTest extends GatewayTestBase {

    /**
     * The key is the UTF-8 bytes of the secret; the 32-byte MAC comes out as 64 lower-case hex
     * characters.
     */
    static String hmac(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(text.getBytes(UTF_8)));
    }

    /** A push as the backend signs it: msg_id|mobile|message|ts|user_id with the app's secret. */
    static Bundle push(String id, String mobile, String user, String ts) throws Exception {
        Bundle data = new Bundle();
        data.putString("from", "sender");
        data.putString("msg_id", id);
        data.putString("mobile", mobile);
        data.putString("message", "hello " + id);
        data.putString("ts", ts);
        data.putString("user_id", user);
        // The signed text uses the same "hello " + id message that was put in the bundle.
        data.putString("sig", hmac("HMAC_SECRET_PLACEHOLDER", id + "|" + mobile + "|hello " + id + "|" + ts + "|" + user));
        return data;
    }

    static Bundle push(String id, long ageSeconds) throws Exception {
        // ts is the current epoch second minus the age, so a negative age gives a time in the
        // future; mobile and account match the base setup.
        return push(id, "+15550102030", "acc-1", "" + (System.currentTimeMillis() / 1000 - ageSeconds));
    }

    static String now() {
        return "" + System.currentTimeMillis() / 1000;
    }

    /** Delivers the push the way the push host does; the service's starts go through [base]. */
    private Intent deliver(Bundle data, Context base) {
        shadowOf(app).clearStartedServices();
        // The push fields travel as intent extras under the messaging action; only create() runs
        // here, so the context can be swapped before the command.
        var controller = Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(data)).create();
        // Replacing mBase sends the service's own startForegroundService calls through the given
        // context.
        if (base != null) ReflectionHelpers.setField(ContextWrapper.class, controller.get(), "mBase", base);
        controller.startCommand(0, 1);
        // Null means the push was rejected or its start was refused.
        return shadowOf(app).getNextStartedService();
    }

    private boolean accepted(Bundle data) {
        return deliver(data, null) != null;
    }

    @Test
    public void validPushIsHandedToTheService() throws Exception {
        // The formatted number "+1 (555) 010-2030" reaches the service intent as "+15550102030".
        Bundle m1 = push("m1", "+1 (555) 010-2030", "acc-1", now());
        Intent sms = deliver(m1, null);
        assertEquals(SMSGatewayService.class.getName(), sms.getComponent().getClassName());
        assertEquals("+15550102030", sms.getStringExtra("mobile"));
        assertEquals("hello m1", sms.getStringExtra("message"));
        assertEquals("m1", sms.getStringExtra("msg_id"));
        assertEquals("fcm", sms.getStringExtra("source"));
        assertTrue(prefs.getLong("stats_last_command_at", 0) > 0);
        // The same msg_id delivered again before its SMS is sent starts nothing.
        assertNull("delivered again before its SMS went out", deliver(m1, null));
    }

    @Test
    public void pushChecksAndFreshnessWindow() throws Exception {
        // Each field is first set to a blank value and then removed, and either way the push must
        // be rejected.
        for (String field : new String[]{"msg_id", "user_id", "ts", "sig", "mobile", "message"}) {
            Bundle data = push("f", 0);
            data.putString(field, " ");
            assertFalse("blank " + field, accepted(data));
            data.remove(field);
            assertFalse("missing " + field, accepted(data));
        }
        assertFalse("other phone", accepted(push("u", "+15550102030", "acc-2", now())));
        // "ACC-1" matches the stored "acc-1" because account ids are compared without regard to
        // case.
        assertTrue("user id ignores case", accepted(push("u", "+15550102030", "ACC-1", now())));
        assertFalse("unparseable ts", accepted(push("t", "+15550102030", "acc-1", "soon")));
        // The window: 600 s old up to 300 s ahead. Start early in a second so the check runs in the same one.
        for (long[] testCase : new long[][]{{600, 1}, {601, 0}, {-300, 1}, {-301, 0}}) {
            while (System.currentTimeMillis() % 1000 > 300) Thread.sleep(10);
            // Ages of 600 and -300 seconds are still accepted; 601 and -301 are refused.
            assertEquals("age " + testCase[0], testCase[1] == 1, accepted(push("w" + testCase[0], testCase[0])));
        }
        // A seen_msgs row for this msg_id makes the push a duplicate.
        db.getSeenMsgDao().upsert("seen", "SENT", 1L);
        assertFalse("duplicate", accepted(push("seen", 0)));
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        assertFalse("no SEND_SMS", accepted(push("p", 0)));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        prefs.edit().putBoolean("isLoginValid", false).commit();
        assertFalse("signed out", accepted(push("l", 0)));
    }

    @Test
    public void signature() throws Exception {
        Bundle data = push("s", 0);
        String sig = data.getString("sig");
        // 62 of the 64 hex characters.
        data.putString("sig", sig.substring(0, 62));
        assertFalse("truncated", accepted(data));
        data.putString("message", "changed");
        data.putString("sig", sig);
        // The original signature no longer matches once the message changes.
        assertFalse("other text", accepted(data));
        String ts = data.getString("ts");
        data = push("s", 0);
        // Same values and key, but mobile and msg_id are swapped in the signed text.
        data.putString("sig", hmac("HMAC_SECRET_PLACEHOLDER", "+15550102030|s|hello s|" + ts + "|acc-1"));
        assertFalse("other field order", accepted(data));
        // Correct field order, signed with a different key.
        data.putString("sig", hmac("other secret", "s|+15550102030|hello s|" + ts + "|acc-1"));
        assertFalse("other secret", accepted(data));
        data = push("s", 0);
        data.putString("sig", data.getString("sig").toUpperCase());
        // Hex digits are compared without regard to case, so an upper-case signature is still
        // accepted.
        assertTrue("upper-case hex", accepted(data));
    }

    @Test
    public void invalidNumberIsReportedFailed() throws Exception {
        // "12-ab" is not a usable number, so no service starts; instead a FAILED status naming the
        // msg id and the raw number is posted to the backend.
        assertNull(deliver(push("bad", "12-ab", "acc-1", now()), null));
        await("FAILED upload", () -> posted("status", "\"bad\"", "FAILED", "12-ab"));
        assertEquals("FAILED", status("bad"));
    }

    @Test
    public void failedServiceStartQueuesWithDrainOrRestartAndAlerts() throws Exception {
        // Restricted by the OS and no exact alarms: the SMS is queued and a drain sends it 10 s later.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The OS-style refusal of a background foreground-service start.
        deliver(push("r1", 0), failingStarts(app, new ForegroundServiceStartNotAllowedException("background")));
        await("queued", () -> row("r1") != null);
        // Exactly one "Gateway Service Error" alert is posted for the refused start.
        assertEquals(1, alerts("Gateway Service Error"));
        // With exact alarms not allowed, no alarm is set; the delayed drain below is used instead.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // Advancing the main looper by 10 s runs the drain, which sends the SMS on SIM 1 and
        // removes its row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("+15550102030", sim1().getLastSentTextMessageParams().getDestinationAddress());
        assertNull(row("r1"));
        // Any other failure: queued, and a service restart is scheduled.
        deliver(push("r2", 0), failingStarts(app, new IllegalStateException("no")));
        await("queued", () -> row("r2") != null);
        // For any other error a restart alarm is pending, even though exact alarms are still not
        // allowed.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        // The second failure adds a second alert with the same title.
        assertEquals(2, alerts("Gateway Service Error"));
    }
}
