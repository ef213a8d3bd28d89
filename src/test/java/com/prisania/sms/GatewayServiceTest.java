/*
 * Runs SMSGatewayService through one ServiceController per test, created on the first start and
 * destroyed after the test. Tests either send intents through startCommand or call the suspend
 * sendSms directly, then check what the SIM's shadow SmsManager sent, the queue and its rows,
 * prefs counters and timestamps, alerts and posts. sim1, row, status, queue, insert, alerts and
 * posted come from GatewayTestBase.
 */
package com.prisania.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import java.time.Duration;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import unnamed.FeatureFlags;
import unnamed.OutboxManager;
import unnamed.SmsRequest;
import unnamed.SyncJobHolder;

/** The gateway service sends, queues, spaces and alerts, and keeps itself running. */
@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest extends GatewayTestBase {
    private ServiceController<SMSGatewayService> service;

    private ServiceController<SMSGatewayService> start(Intent intent) {
        // Created only once, so a later start reaches the same running instance, as a repeated
        // startService would.
        if (service == null) service = Robolectric.buildService(SMSGatewayService.class, intent).create();
        return service.withIntent(intent).startCommand(0, 1);
    }

    private static Intent sms(String id, String mobile) {
        return new Intent().putExtra("mobile", mobile).putExtra("message", "hi").putExtra("msg_id", id).putExtra("source", "test");
    }

    private boolean send(String id) throws InterruptedException {
        // sendSms is a suspend function called with runBlocking's continuation; its Boolean result
        // says whether the send went out.
        return (Boolean) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> service.get().sendSms(new SmsRequest(id, "+15550102030", "hi", 1, System.currentTimeMillis(), 0), continuation));
    }

    @After
    public void destroy() {
        if (service != null) service.destroy();
    }

    @Test
    public void sendsNormalisedSmsWithReportsAndMarksQueued() throws Exception {
        sim1().clearLastSentTextMessageParams();
        // The punctuated number must reach the SmsManager as +15550102030.
        start(sms(null, "+1 (555) 010-2030"));
        await("dispatch", () -> sim1().getLastSentTextMessageParams() != null);
        TextSmsParams sent = sim1().getLastSentTextMessageParams();
        assertEquals("+15550102030", sent.getDestinationAddress());
        assertEquals("hi", sent.getText());
        // The saved intent inside the sent PendingIntent shows the action, SIM and message id the
        // report will carry.
        Intent report = shadowOf(sent.getSentIntent()).getSavedIntent();
        assertEquals("com.prisania.sms.ACTION_SMS_SENT", report.getAction());
        assertEquals(1, report.getIntExtra("sub_id", -1));
        assertEquals("com.prisania.sms.ACTION_SMS_DELIVERED", shadowOf(sent.getDeliveryIntent()).getSavedIntent().getAction());
        // No msg_id was given, so the app's own id is read back from the report.
        String id = report.getStringExtra("msg_id");
        assertTrue("local id registered", posted("register", "\"" + id + "\"", "+15550102030"));
        await("QUEUED", () -> "QUEUED".equals(status(id)));
        await("stats", () -> prefs.getInt("stats_queued", 0) == 1);
        assertEquals(1, OutboxManager.INSTANCE.getStats(app).activeCount);
        // A transient failure, the re-dispatch and its sent report leave nothing in flight.
        report(sent, SmsManager.RESULT_ERROR_NO_SERVICE);
        await("requeued", () -> row(id) != null);
        // Re-sending bumps stats_queued to 2, and the OK report at 683 leaves activeCount at 0
        // with two reports counted.
        assertTrue(send(id));
        await("stats", () -> prefs.getInt("stats_queued", 0) == 2);
        report(sim1().getLastSentTextMessageParams(), Activity.RESULT_OK);
        await("nothing in flight", () -> OutboxManager.INSTANCE.getStats(app).activeCount == 0 && prefs.getInt("stats_reported", 0) == 2);
    }

    private void report(TextSmsParams sms, int resultCode) throws Exception {
        // Sending the PendingIntent with a result code stands in for the radio's report; idling
        // runs its receiver on the main looper.
        sms.getSentIntent().send(app, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingPermissionOrSimQueuesAndInvalidNumberFails() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        start(sms("p", "+15550102030"));
        await("queued without permission", () -> row("p") != null);
        // Without the phone-state permission the row is queued with subscription -1.
        assertEquals(-1, row("p").getSubscriptionId());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // No active subscriptions: the row keeps the chosen SIM 1 and one SIM-unavailable alert is
        // raised.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
        start(sms("s", "+15550102030"));
        await("queued without SIM", () -> row("s") != null);
        assertEquals(1, row("s").getSubscriptionId());
        assertEquals(1, alerts("Gateway SIM unavailable"));
        // With no SIM chosen the phone's default SIM sends.
        prefs.edit().remove("sms_sim_sub_id").commit();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        start(sms("d", "+15550102030"));
        await("sent by the default SIM", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertNull(row("d"));
        // "555" is rejected as a number, so it fails, the status is posted, and no row is kept.
        start(sms("i", "555"));
        await("FAILED", () -> "FAILED".equals(status("i")) && posted("status", "\"i\"", "FAILED"));
        assertNull(row("i"));
    }

    @Test
    public void sendsAreSpacedTwoSecondsApart() throws Exception {
        start(new Intent());
        long t0 = System.currentTimeMillis();
        assertTrue(send("a"));
        long t1 = System.currentTimeMillis();
        assertTrue(send("b"));
        long t2 = System.currentTimeMillis();
        // The first send goes out within 1.5 s; the second starts at least 1990 ms after the
        // first, the 2 s spacing less 10 ms of clock slack.
        assertTrue("first send waits " + (t1 - t0), t1 - t0 < 1500);
        assertTrue("second send after " + (t2 - t0), t2 - t0 >= 1990);
        // A request still waiting for its turn when the service is destroyed is queued, not lost.
        start(sms("w", "+15550102030"));
        // The 500 ms pause leaves w waiting behind the spacing when the service is destroyed.
        Thread.sleep(500);
        service.destroy();
        service = null;
        await("queued on destroy", () -> row("w") != null);
    }

    @Test
    public void simAlertAtMostHourly() throws Exception {
        start(new Intent());
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
        // 3599 s is just under an hour, so no alert is raised and the stored time stays unchanged.
        long recent = System.currentTimeMillis() - 3_599_000L;
        prefs.edit().putLong("sim_alert_at", recent).commit();
        assertFalse(send("a"));
        assertEquals(0, alerts("Gateway SIM unavailable"));
        assertEquals(recent, prefs.getLong("sim_alert_at", 0));
        // 3601 s is past the hour: b raises the alert and resets the time to now, so c raises
        // none.
        prefs.edit().putLong("sim_alert_at", System.currentTimeMillis() - 3_601_000L).commit();
        assertFalse(send("b"));
        assertFalse(send("c"));
        assertEquals(1, alerts("Gateway SIM unavailable"));
        assertTrue(System.currentTimeMillis() - prefs.getLong("sim_alert_at", 0) < 60_000L);
    }

    @Test
    public void drainsKeepsHeartbeatRunsPeriodicWorkAndStops() throws Exception {
        // A row queued before start must be drained by the start itself.
        insert("q1", "+15550100001", System.currentTimeMillis(), 0, "queued", 0, 0);
        start(new Intent());
        await("drain on start", () -> queue().isEmpty());
        assertEquals("+15550100001", sim1().getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(FeatureFlags.isServiceRunning);
        assertTrue(System.currentTimeMillis() - prefs.getLong("service_last_seen", 0) < 60_000L);
        assertTrue("sync loop", SyncJobHolder.INSTANCE.getJob().isActive());
        // Health ping after 1 min, watchdog after 15 min: it asks the running service to drain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        await("ping", () -> posted("ping", "acc-1"));
        shadowOf(app).clearStartedServices();
        // One minute plus 14 more reaches the 15-minute watchdog, which sends a drain intent to
        // the running service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        Intent drain = shadowOf(app).getNextStartedService();
        assertEquals("com.prisania.sms.ACTION_DRAIN_QUEUE", drain.getAction());
        assertEquals("watchdog", drain.getStringExtra("source"));
        insert("q2", "+15550100002", System.currentTimeMillis(), 0, "queued", 0, 0);
        start(drain);
        await("drain on request", () -> queue().isEmpty());
        assertEquals("+15550100002", sim1().getLastSentTextMessageParams().getDestinationAddress());
        // A requested stop calls stopSelf; the destroy then clears the running flag, zeroes the
        // heartbeat, ends the sync loop and schedules no restart.
        start(new Intent("com.prisania.sms.ACTION_STOP_SERVICE"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertFalse(FeatureFlags.isServiceRunning);
        assertEquals(0, prefs.getLong("service_last_seen", -1));
        assertFalse(SyncJobHolder.INSTANCE.getJob().isActive());
        assertEquals("a requested stop does not restart", 0, prefs.getInt("restart_attempts", 0));
    }

    @Test
    public void restartsAfterTaskRemovalTimeoutOrUnexpectedDestroy() throws Exception {
        // Task removal counts one restart attempt, but none while signed out, as 786 checks.
        start(new Intent()).get().onTaskRemoved(null);
        assertEquals(1, prefs.getInt("restart_attempts", 0));
        prefs.edit().putBoolean("isLoginValid", false).commit();
        service.get().onTaskRemoved(null);
        assertEquals("signed out: no restart", 1, prefs.getInt("restart_attempts", 0));
        // A timeout followed by destroy restarts once without an alert; a plain destroy afterwards
        // adds a third attempt, one stopped alert and a restart alarm.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        service.destroy();
        assertEquals("timeout restarts once", 2, prefs.getInt("restart_attempts", 0));
        assertEquals(0, alerts("SMS Gateway stopped"));
        service = null;
        start(new Intent()).destroy();
        service = null;
        assertEquals(3, prefs.getInt("restart_attempts", 0));
        assertEquals(1, alerts("SMS Gateway stopped"));
        Intent restart = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.prisania.sms.ACTION_RESTART_SERVICE", restart.getAction());
    }
}
