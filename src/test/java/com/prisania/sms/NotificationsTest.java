/*
 * Checks NotificationHelper's two notification kinds against Robolectric's shadow notification
 * manager. The service notification must be ongoing and sit on a low-importance channel. Its text
 * is the saved SIM label, or a waiting message when none is saved, and both its tap and its Open
 * log action lead to MainActivity. The critical alert must use a high-importance channel and
 * auto-cancel. Each call posts a separate notification, and nothing is posted while notifications
 * are disabled or POST_NOTIFICATIONS is denied.
 */
package com.prisania.sms;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import unnamed.NotificationHelper;

/** The service notification and the critical alert, each on its channel. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void serviceNotificationShowsSimLabelAndOpenLogAction() {
        // No SIM label is saved yet, so the text falls back to "Waiting for commands".
        assertEquals("Waiting for commands", text(NotificationHelper.createServiceNotification(app), Notification.EXTRA_TEXT));
        app.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putString("sms_sim_label", "SIM 1: MTN").commit();
        Notification notification = NotificationHelper.createServiceNotification(app);
        assertEquals("SMSGatewayService", notification.getChannelId());
        // Reading the channel after the notification is built shows that the channel exists with
        // low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("SMSGatewayService").getImportance());
        assertEquals("SMS gateway running (0 active)", text(notification, Notification.EXTRA_TITLE));
        assertEquals("SIM 1: MTN", text(notification, Notification.EXTRA_TEXT));
        // Ongoing, so the user cannot swipe it away while the service runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Open log", notification.actions[0].title.toString());
        Intent openLog = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // The same open_tab extra that MainActivity uses to pick the log screen.
        assertEquals("log", openLog.getStringExtra("open_tab"));
        assertEquals(MainActivity.class.getName(), openLog.getComponent().getClassName());
    }

    @Test
    public void criticalAlertPostedOnAlertChannelUnlessSuppressed() {
        ShadowNotificationManager shadowNm = shadowOf(nm);
        // Granted so the first two alerts can be posted.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        NotificationHelper.postCriticalAlert(app, "SMS Gateway stopped", "Service stopped unexpectedly.");
        List<Notification> posted = shadowNm.getAllNotifications();
        assertEquals(1, posted.size());
        Notification alert = posted.get(0);
        assertEquals("sms_gateway_alerts", alert.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("sms_gateway_alerts").getImportance());
        assertEquals("SMS Gateway stopped", text(alert, Notification.EXTRA_TITLE));
        // The message is carried as big text, so the full body shows when the alert is expanded.
        assertEquals("Service stopped unexpectedly.", text(alert, Notification.EXTRA_BIG_TEXT));
        // Auto-cancel removes the alert once it is tapped.
        assertTrue((alert.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // A second alert gets its own id; then disabled notifications and a missing permission suppress it.
        NotificationHelper.postCriticalAlert(app, "Again", "Second alert");
        // Two notifications remain, so the second alert did not replace the first.
        assertEquals(2, shadowNm.size());
        shadowNm.setNotificationsEnabled(false);
        NotificationHelper.postCriticalAlert(app, "Muted", "Not shown");
        // Re-enabled before the permission is denied, so each of the two conditions is checked on
        // its own.
        shadowNm.setNotificationsEnabled(true);
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        NotificationHelper.postCriticalAlert(app, "Denied", "Not shown");
        assertEquals(2, shadowNm.size());
    }
}
