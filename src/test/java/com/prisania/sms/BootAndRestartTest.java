/*
 * Feeds broadcasts to BootReceiver and inspects the service starts Robolectric records, checks the
 * restart alarms and backoff through the shadow AlarmManager, and runs the app's service starter
 * with contexts whose starts throw. Outcomes depend on shared prefs (isLoginValid,
 * service_last_seen, restart_attempts), FeatureFlags.isServiceRunning, the READ_PHONE_STATE grant
 * and whether the user is unlocked. app, prefs, alerts and failingStarts come from
 * GatewayTestBase.
 */
package com.prisania.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import unnamed.FeatureFlags;
import unnamed.SmsGatewayUtils;

/** Starts after boot, update and restart alarms, the restart backoff and the app's own service start. */
@RunWith(RobolectricTestRunner.class)
public class BootAndRestartTest extends GatewayTestBase {
    private static final String RESTART = "com.prisania.sms.ACTION_RESTART_SERVICE";

    /** The receiver's own start (it carries the trigger), or null; the plain start of the app's starter is skipped. */
    private Intent boot(Context context, Intent intent) {
        // Cleared first so only starts caused by this broadcast are examined.
        shadowOf(app).clearStartedServices();
        new BootReceiver().onReceive(context, intent);
        return triggered();
    }

    private Intent triggered() {
        // The first recorded start carrying trigger_action; a start without that extra is ignored.
        return shadowOf(app).getAllStartedServices().stream().filter(intent -> intent.hasExtra("trigger_action")).findFirst().orElse(null);
    }

    private Intent boot(String action) {
        return boot(app, new Intent(action));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void bootStartsTheService() {
        Intent start = boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(SMSGatewayService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("boot", false));
        assertEquals(Intent.ACTION_BOOT_COMPLETED, start.getStringExtra("trigger_action"));
    }

    @Test
    public void bootChecks() {
        assertTrue(boot(Intent.ACTION_MY_PACKAGE_REPLACED).getBooleanExtra("boot", false));
        assertNull(boot("com.example.OTHER"));
        // A locked boot starts no service at all, not even the plain start, as 553 checks.
        assertNull(boot(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertTrue("locked boot starts nothing", shadowOf(app).getAllStartedServices().isEmpty());
        // The restart action is ignored unless the intent names this app's package; when it does,
        // the start lacks the boot extra.
        assertNull("external restart", boot(RESTART));
        assertFalse(boot(app, new Intent(RESTART).setPackage(app.getPackageName())).hasExtra("boot"));
        // A heartbeat 30 s old counts as fresh and one 45 s old as stale, so the cut-off lies
        // between them.
        prefs.edit().putLong("service_last_seen", System.currentTimeMillis() - 30_000L).commit();
        assertNull("fresh heartbeat", boot(Intent.ACTION_BOOT_COMPLETED));
        prefs.edit().putLong("service_last_seen", System.currentTimeMillis() - 45_000L).commit();
        assertNotNull("stale heartbeat", boot(Intent.ACTION_BOOT_COMPLETED));
        FeatureFlags.isServiceRunning = true;
        assertNull("running", boot(Intent.ACTION_BOOT_COMPLETED));
        FeatureFlags.isServiceRunning = false;
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertNull("permission", boot(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs.edit().putBoolean("isLoginValid", false).commit();
        // A signed-out boot starts nothing and leaves restart_attempts at 0, while a locked user
        // at 571 counts one deferred attempt.
        assertNull("signed out", boot(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, prefs.getInt("restart_attempts", 0));
        prefs.edit().putBoolean("isLoginValid", true).commit();
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        assertNull("locked user", boot(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("locked user: start deferred", 1, prefs.getInt("restart_attempts", 0));
    }

    @Test
    public void restartBackoffTable() {
        // Successive delays are 2 s, 30 s, 5 min, 1 h, then 1 h again, so the backoff stops
        // growing at an hour.
        for (long delay : new long[]{2_000L, 30_000L, 300_000L, 3_600_000L, 3_600_000L}) {
            SmsGatewayUtils.scheduleServiceRestart(app);
            ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
            // The shadow clock does not move between scheduling and this read, so the difference
            // equals the delay exactly.
            assertEquals(delay, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
            // getNext removed the alarm, so a null peek shows that each call leaves exactly one
            // alarm pending.
            assertNull(alarms().peekNextScheduledAlarm());
        }
        assertEquals(5, prefs.getInt("restart_attempts", 0));
        // At 20 attempts no alarm is set, the count stays at 20, and one stopped alert is raised.
        prefs.edit().putInt("restart_attempts", 20).commit();
        SmsGatewayUtils.scheduleServiceRestart(app);
        assertNull("gives up after 20", alarms().peekNextScheduledAlarm());
        assertEquals(20, prefs.getInt("restart_attempts", 0));
        assertEquals(1, alerts("SMS Gateway stopped"));
    }

    @Test
    public void restartAlarmStartsServiceAndFailedStartIsRetried() {
        // A working start records the service and sets no restart alarm.
        GatewayApp.serviceStarter.start(app);
        assertEquals(SMSGatewayService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(alarms().peekNextScheduledAlarm());
        SmsGatewayUtils.scheduleServiceRestart(app);
        shadowOf(app).clearStartedServices();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // Idling runs the broadcast delivered by the fired alarm, whose start carries the restart
        // action as trigger.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RESTART, triggered().getStringExtra("trigger_action"));
        // A throwing start raises one alert and takes restart_attempts from 1 (set at 596) to 2; a
        // failed boot start at 604 takes it from 2 to 4.
        GatewayApp.serviceStarter.start(failingStarts(app, new IllegalStateException("not allowed")));
        assertEquals(1, alerts("Gateway Needs Attention"));
        assertEquals(2, prefs.getInt("restart_attempts", 0));
        assertNull(boot(failingStarts(app, new IllegalStateException("not allowed")), new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals("failed boot start retried", 4, prefs.getInt("restart_attempts", 0));
    }
}
