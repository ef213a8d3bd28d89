package com.prisania.sms;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the gateway service after boot, an app update or an in-package restart request. The start
 * needs the user to be unlocked, SEND_SMS and READ_PHONE_STATE to be granted, and a login session
 * to be stored.
 */
public final class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            unnamed.Logger2.verboseBoot("Received broadcast with null action");
            return;
        }

        unnamed.Logger2.logLifecycle("BootReceiver", "onReceive " + action);

        // 1. Primary Triggers
        List<String> bootActions = unnamed.ArrayConverters.asList(new String[]{
                Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON",
                Intent.ACTION_REBOOT
        });

        // MY_PACKAGE_REPLACED counts as a boot event, so every later isBootEvent check also covers
        // updates.
        boolean isBootEvent = bootActions.contains(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);

        // Hand boot and update events to the app-wide service starter
        if (isBootEvent || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // This hand-off runs before the lock, permission and session checks below. It fires
            // for every boot or update action regardless of them.
            GatewayApp.serviceStarter.start(context);
        }

        // Internal-only restart handling (not used for OEM triggers)
        boolean isInternalRestart = "com.prisania.sms.ACTION_RESTART_SERVICE".equals(action);
        boolean isUpdate = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action);

        // LOCKED_BOOT_COMPLETED is logged and dropped; the later BOOT_COMPLETED performs the
        // start.
        if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
            unnamed.Logger2.debug("BOOT", "Locked boot: waiting for BOOT_COMPLETED");
            return;
        }

        // Anything other than a boot, update or restart action stops here. The OEM quick-boot
        // actions arrive here as boot events.
        if (!isBootEvent && !isUpdate && !isInternalRestart) {
            unnamed.Logger2.verboseBoot("Ignored broadcast action: " + action);
            return;
        }

        // Security: ignore external/unqualified RESTART intents
        if (isInternalRestart && !unnamed.MathUtils.areEqual(intent.getPackage(), context.getPackageName())) {
            unnamed.Logger2.warn("SECURITY", "Rejected external restart intent");
            return;
        }

        if (isUpdate) {
            unnamed.Logger2.system("BOOT", "App updated - restart requested");
        }

        // Defer the start while the user's credential storage is still locked
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        boolean isUnlocked = userManager.isUserUnlocked();
        
        unnamed.Logger2.system("BOOT", "Receiver triggered by " + action + " (User Unlocked: " + isUnlocked + ")");

        // While credential storage is locked, the start is rescheduled rather than dropped.
        if (!isUnlocked) {
            unnamed.Logger2.warn("BOOT", "User locked. Deferring service start.");
            // Schedule a later restart
            unnamed.SmsGatewayUtils.scheduleServiceRestart(context);
            return;
        }
        
        // OEM battery-optimization check (Advisory)
        boolean isBatteryOptimizationExempt = unnamed.DeviceUtils.isIgnoringBatteryOptimizations(context);
        // This check is advisory only; the start goes ahead whether or not the app is exempt.
        if (!isBatteryOptimizationExempt) {
            unnamed.Logger2.warn("BOOT", "Battery Optimization is ACTIVE. Service may be killed by system.");
        }

        // Critical permission check
        Iterable<String> criticalPermissions = unnamed.CoroutineHelpers.listOf(new String[]{
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_PHONE_STATE
        });
        // All missing permissions are collected, so the abort log names each one, not just the
        // first.
        List<String> missing = new ArrayList<>();
        for (String permission : criticalPermissions) {
            if (unnamed.SmsGatewayUtils.checkAppOp(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }

        if (!missing.isEmpty()) {
            unnamed.Logger2.logError("BOOT", "Service start aborted. Critical permissions missing: " + unnamed.ListHelpers.joinToString(missing, null, null, null, new unnamed.ByteMapper((byte) 0), 31), null, true);
            return;
        }
        // Preferences live in device-protected storage, which can be read before unlock. The app,
        // this receiver and the push service all use that same file.
        Context storageContext = context.isDeviceProtectedStorage() ? context : context.createDeviceProtectedStorageContext();
        SharedPreferences settings = storageContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);

        // Session validation: ensure a user session exists.
        boolean loginValid = settings.getBoolean("isLoginValid", false);
        // Without a stored login, nothing is started and no retry is scheduled.
        if (!loginValid) {
            unnamed.Logger2.info("BOOT", "Service start skipped: No valid user session found.");
            return;
        }

        // 2. Already running check
        if (!unnamed.FeatureFlags.isServiceRunning) {
            SharedPreferences deviceProtectedPrefs = (context.isDeviceProtectedStorage() ? context
                    : context.createDeviceProtectedStorageContext()).getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
            long lastHeartbeat = deviceProtectedPrefs.getLong("service_last_seen", 0L);
            long timeSinceHeartbeat = System.currentTimeMillis() - lastHeartbeat;

            // Example: a heartbeat 30000 ms ago skips the start and logs "already running". A gap
            // of 45000 ms or more starts the service, and so does a key never written (0), since
            // the gap is then huge.
            if (timeSinceHeartbeat >= 45000L) {
                Intent serviceIntent = new Intent(context, SMSGatewayService.class);

                // Add boot marker for service-side logic
                if (isBootEvent || isUpdate) {
                    // Only boot and update triggers carry the boot extra; an internal restart does
                    // not.
                    serviceIntent.putExtra("boot", true);
                }

                // Pass the trigger action to the service
                serviceIntent.putExtra("trigger_action", action);

                unnamed.Logger2.info("BOOT", "Auto-starting SMSGatewayService (Trigger: " + action + ")...");

                try {
                    // From Android O on, the start goes through the foreground helper; older
                    // versions use plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        unnamed.NotificationHelper.startForegroundServiceCompat(context, serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                    unnamed.Logger2.success("BOOT", "Service start command delivered.");
                    return;
                } catch (Exception e) {
                    // Android 12+ restricts background foreground-service starts.
                    boolean isRestricted = false;
                    // The restriction test runs only on Android 12 and later. Below that, every
                    // failure is logged as a generic start failure.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        isRestricted = unnamed.ExceptionChecks.isForegroundRestricted(e);
                    }

                    String reason = isRestricted ?
                            "Foreground service start restricted by OS (Android 12+). Scheduling retry with backoff." :
                            "Failed to start service from background: " + e.getMessage();

                    unnamed.Logger2.logError("BOOT", reason, e, true);

                    // Schedule a restart with backoff
                    unnamed.SmsGatewayUtils.scheduleServiceRestart(context);

                    // Diagnostic: if battery optimizations are active and vendor is aggressive, log a stronger advisory
                    if (!isBatteryOptimizationExempt && unnamed.OemSettings.isAggressiveOem()) {
                        unnamed.Logger2.warn("BOOT", "High probability of OEM background restriction. Please verify Battery and Auto-Start settings.");
                    }
                    return;
                }
            }
        }
        // Reached when the running flag is set or the heartbeat is less than 45 s old.
        unnamed.Logger2.debug("BOOT", "Service already running; nothing to start");
    }
}
