/*
 * Builds and posts the app's notifications, and wraps single platform calls for notification
 * builders, icons, scrolling, file moves, receivers, services and menu items.
 * createServiceNotification and postCriticalAlert both call ensureNotificationChannels first, so
 * the channel ID each one uses exists before a notification targets it. The ongoing service
 * notification sums up the active count, the SIM label stored in device-protected preferences, and
 * how long ago the last command came. The critical alert is posted only when the notification
 * permission is granted and notifications are switched on in system settings.
 */
package unnamed;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.prisania.sms.MainActivity;
import com.prisania.sms.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public abstract class NotificationHelper {

    /**
     * Returns the ongoing service notification without posting it. Tapping it opens the main
     * screen, and its one action opens the log tab.
     */
    public static Notification createServiceNotification(Context context) {
        ensureNotificationChannels(context);
        Intent intentMain = new Intent(context, MainActivity.class);
        PendingIntent pendingIntentMain = PendingIntent.getActivity(
                context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The log tab is opened through an Intent extra
        Intent logIntent = new Intent(context, com.prisania.sms.MainActivity.class)
                .putExtra("open_tab", "log")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 2, unlike the 0 used for the main intent, keeps the two PendingIntents to
        // the same activity distinct, because extras do not count when PendingIntents are matched.
        PendingIntent pendingIntentLog = PendingIntent.getActivity(
                context, 2, logIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        StatusSnapshot stats = OutboxManager.INSTANCE.getStats(context);

        // Preferences are read through device-protected storage, which stays readable before the
        // user unlocks the device. A context that already uses that storage is kept as it is.
        Context deviceContext = context.isDeviceProtectedStorage() ? context : context.createDeviceProtectedStorageContext();
        SharedPreferences prefs = deviceContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        String simLabel = prefs.getString("sms_sim_label", null);
        String contentTitle = context.getString(R.string.notif_running, stats.activeCount);
        // Status line: SIM label and time of the last command
        ListBuilder statusItems = CommonHelpers.newListBuilder();
        // A null or blank label is left out of the status line.
        if (simLabel != null && !StringUtils.isBlank(simLabel)) {
            statusItems.add(simLabel);
        }

        // A non-positive time is skipped. Otherwise the time is shown relative to now at minute
        // resolution, e.g. "5 minutes ago".
        if (stats.lastCommandTime > 0) {
            CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(stats.lastCommandTime, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            statusItems.add(context.getString(R.string.notif_last_command, relativeTime));
        }

        // Items are joined with a middle dot, e.g. "SIM 1 · 5 minutes ago".
        String statusText = ListHelpers.joinToString(CommonHelpers.buildList(statusItems), " \u00b7 ", null, null, null, 62);
        // When neither item is present the string is empty, and the waiting message takes its
        // place.
        if (statusText.length() == 0) {
            statusText = context.getString(R.string.notif_waiting);
        }
        NotificationBuilderCompat builder = new NotificationBuilderCompat(context, "SMSGatewayService");
        builder.contentTitle = NotificationBuilderCompat.toDisplayText(contentTitle);
        builder.contentText = NotificationBuilderCompat.toDisplayText(statusText);
        builder.notification.icon = R.drawable.ic_notification_sms;
        // The ongoing flag keeps the user from swiping the notification away. Only-alert-once
        // stops a re-post of the same notification from sounding again.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.color = context.getColor(R.color.accent);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        String openLogLabel = context.getString(R.string.notif_open_log);
        // The single action button fires the log-tab PendingIntent.
        builder.actions.add(new NotificationAction(0, openLogLabel, pendingIntentLog));
        builder.contentIntent = pendingIntentMain;
        builder.category = Notification.CATEGORY_SERVICE;

        return builder.build();
    }

    // ═══ API compat helpers ═══
    public static void setSettingsTextNull(Notification.Builder builder) {
        builder.setSettingsText(null);
    }
    /**
     * GROUP_ALERT_ALL lets both a group summary and its children make alerts.
     */
    public static void setGroupAlertBehaviorAll(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }

    public static void setTimeoutAfterNone(Notification.Builder builder) {
        // A timeout of 0 means the notification is never cancelled automatically.
        builder.setTimeoutAfter(0L);
    }

    public static void setBadgeIconTypeNone(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void setShortcutIdNull(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    // ═══ Adaptive Icon helper ═══
    public static Icon createAdaptiveIcon(Bitmap bitmap) {
        // The bitmap is treated as adaptive-icon artwork, so the system may crop it to its icon
        // mask.
        return Icon.createWithAdaptiveBitmap(bitmap);
    }

    // ═══ API-aware helpers ═══
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Creates the alert channel (high importance, vibration, lights, badge) and the service
     * channel (low importance), each only when it is missing. Repeat calls therefore leave
     * existing channels untouched. Returns at once below Android O, which has no channels.
     */
    public static void ensureNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel("sms_gateway_alerts") == null) {
            NotificationChannel channel = new NotificationChannel("sms_gateway_alerts", "Gateway Alerts", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Critical system alerts for SMS Gateway");
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
        }
        if (nm.getNotificationChannel("SMSGatewayService") == null) {
            NotificationChannel channel = new NotificationChannel("SMSGatewayService", "SMS Gateway", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Running SMS Gateway background service");
            nm.createNotificationChannel(channel);
        }
    }

    /**
     * Returns null until ensureNotificationChannels has created the channel.
     */
    public static NotificationChannel getServiceChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("SMSGatewayService");
    }

    public static float getHorizontalScrollFactor(ViewConfiguration config) {
        return config.getScaledHorizontalScrollFactor();
    }

    public static float getVerticalScrollFactor(ViewConfiguration config) {
        return config.getScaledVerticalScrollFactor();
    }

    /**
     * Replaces any existing target. Any IOException is turned into false, with no detail kept.
     */
    public static boolean moveFileInternal(File from, File to) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Posts a high-priority alert on the "sms_gateway_alerts" channel, unless the
     * notification permission is missing or notifications are disabled.
     */
    public static void postCriticalAlert(Context ctx, String title, String message) {
        // Switches to a device-protected context, which stays usable before the first unlock.
        if (!ctx.isDeviceProtectedStorage()) {
            ctx = ctx.createDeviceProtectedStorageContext();
        }

        // The runtime notification permission exists only from Android 13, so older versions go
        // straight to the enabled check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (SmsGatewayUtils.checkAppOp(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Logger2.warn("NOTIFY", "Notification suppressed: POST_NOTIFICATIONS permission missing");
                return;
            }
        }
        // Also returns early when the user has turned off notifications for the app.
        if (!new SystemNotifier(ctx).manager.areNotificationsEnabled()) {
            Logger2.warn("NOTIFY", "Notification suppressed: Disabled in system settings");
            return;
        }

        ensureNotificationChannels(ctx);

        Intent intent = new Intent(ctx, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the main activity in a fresh task, clearing any
        // existing task for it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilderCompat builder = new NotificationBuilderCompat(ctx, "sms_gateway_alerts");

        Notification base = builder.notification;
        base.icon = R.drawable.ic_notification_sms;
        builder.contentTitle = NotificationBuilderCompat.toDisplayText(title);
        builder.contentText = NotificationBuilderCompat.toDisplayText(message);
        // The big-text style lets the expanded notification show the whole message instead of one
        // cut-off line.
        TextStyle style = new TextStyle();
        style.bigText = NotificationBuilderCompat.toDisplayText(message);
        builder.setStyle(style);
        // Priority, defaults and lights settle how the alert behaves before Android O; from O on,
        // the channel's importance decides.
        builder.priority = android.app.Notification.PRIORITY_HIGH;
        builder.category = android.app.Notification.CATEGORY_ERROR;
        // DEFAULT_ALL asks for the default sound, vibration and lights.
        base.defaults = android.app.Notification.DEFAULT_ALL;
        base.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
        builder.contentIntent = pendingIntent;
        // The notification is removed when the user taps it.
        builder.setFlag(android.app.Notification.FLAG_AUTO_CANCEL, true);
        // Public visibility shows the full content on the lock screen.
        builder.visibility = android.app.Notification.VISIBILITY_PUBLIC;

        Notification notification = builder.build();
        // An Exception thrown while posting is logged, not rethrown to the caller.
        try {
            new SystemNotifier(ctx).post(notification);
            Logger2.debug("NOTIFY", "Critical alert posted to UI: ".concat(title));
        } catch (Exception e) {
            Logger2.logError("NOTIFY", "Failed to post system notification", e, true);
        }
    }

    public static Intent registerReceiverCompat(MainActivity activity, IntentFilter filter) {
        // With a null receiver nothing is registered. The call only returns the current sticky
        // intent that matches the filter, or null if none does.
        return activity.registerReceiver(null, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForegroundServiceCompat(Context ctx, Intent intent) {
        // The started service must call startForeground soon afterwards, or the system stops it.
        ctx.startForegroundService(intent);
    }

    // ═══ MenuItem compat ═══
    public static void setNumericShortcutCompat(MenuItem item, char shortcut, int modifiers) {
        item.setNumericShortcut(shortcut, modifiers);
    }

    public static void setAlphabeticShortcutCompat(MenuItem item, char shortcut, int modifiers) {
        item.setAlphabeticShortcut(shortcut, modifiers);
    }

    public static void setContentDescriptionCompat(MenuItem item, CharSequence description) {
        item.setContentDescription(description);
    }

    public static void setTooltipTextCompat(MenuItem item, CharSequence tooltip) {
        item.setTooltipText(tooltip);
    }

    public static void setIconTintListCompat(MenuItem item, ColorStateList tintList) {
        item.setIconTintList(tintList);
    }

    public static void setIconTintModeCompat(MenuItem item, PorterDuff.Mode tintMode) {
        item.setIconTintMode(tintMode);
    }
}
