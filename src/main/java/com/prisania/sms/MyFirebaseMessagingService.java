package com.prisania.sms;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accepts signed SMS commands from FCM data messages and hands them to SMSGatewayService.
 * Everything is dropped unless a login is stored and SEND_SMS is granted.
 */
public final class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final unnamed.FirebaseCompanion Companion = new unnamed.FirebaseCompanion();
    private static final String TAG = "FCM";
    /**
     * Freshness window in seconds: a payload up to 600 s old or up to 300 s in the future is
     * accepted.
     */
    private static final long MAX_AGE_S   = 600;
    private static final long MAX_FUTURE_S = 300;

    @Override
    public void onCreate() {
        super.onCreate();
        unnamed.Logger2.logLifecycle("FCMService", "onCreate");
    }

    @Override
    public void onDestroy() {
        unnamed.Logger2.logLifecycle("FCMService", "onDestroy");
        super.onDestroy();
    }

    /**
     * Called when an FCM data message arrives.
     * Validates the payload and hands the SMS over to the gateway service.
     *
     * @param message The message object received from FCM.
     */
    @Override
    public void onMessageReceived(unnamed.PushMessage message) {
        BaseBundle bundle = message.bundle;
        unnamed.Logger2.debug(TAG, "Push message received (From: " + bundle.getString("from") + ")");

        // 1. Local Logic Checks (Login State)
        Context storageContext = isDeviceProtectedStorage() ? this : createDeviceProtectedStorageContext();
        SharedPreferences settings = storageContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        
        boolean isLoginValid = settings.getBoolean("isLoginValid", false);
        if (!isLoginValid) {
            unnamed.Logger2.debug(TAG, "Push ignored: User session not active");
            return;
        }

        if (unnamed.SmsGatewayUtils.checkAppOp(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            unnamed.Logger2.warn(TAG, "Push ignored: SEND_SMS permission missing");
            return;
        }

        // 2. Security Level Checks (Signature and Data Normalization)
        // Build the data map from the bundle unless it is already cached
        unnamed.DataMap data = message.data;
        // The map is built once and cached on the message. Only string values are kept, and
        // transport keys (google.*, gcm.*, from, message_type, collapse_key) are left out.
        if (data == null) {
            data = new unnamed.DataMap(0);
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    String stringValue = (String) value;
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                        data.put(key, stringValue);
                    }
                }
            }
            message.data = data;
        }

        // Security: Reject unsigned or incomplete data payloads
        Iterable<String> requiredFields = unnamed.CoroutineHelpers.listOf(new String[]{"msg_id", "user_id", "ts", "sig", "mobile", "message"});
        // Null and blank both count as missing, and every absent field is listed in a single
        // warning.
        List<String> missing = new ArrayList<>();
        for (String field : requiredFields) {
            CharSequence value = data.get(field);
            if (value == null || unnamed.StringUtils.isBlank(value)) {
                missing.add(field);
            }
        }

        if (!missing.isEmpty()) {
            unnamed.Logger2.warn(TAG, "Push ignored: unsigned or incomplete payload (missing " + unnamed.ListHelpers.joinToString(missing, null, null, null, null, 63) + ")");
            return;
        }

        // Every required field is non-blank by this point, so the getOrDefault fallbacks in the
        // signature check never apply.
        if (!isPayloadTrusted(data, settings)) return;

        String msgId  = data.get("msg_id");
        String mobile = data.get("mobile");
        String text   = data.get("message");

        // If the duplicate lookup throws, the message is treated as new and processing continues.
        boolean isDupe = false;
        try {
            isDupe = ((Boolean) unnamed.CoroutineHelpers.runOnContext(unnamed.IoDispatchers.dispatcher, new unnamed.DuplicateCheckCoroutine(this, msgId, null))).booleanValue();
        } catch (Exception e) {
            unnamed.Logger2.warn(TAG, "Duplicate check unavailable: " + e.getMessage());
        }
        if (isDupe) {
            unnamed.Logger2.warn(TAG, "Push ignored: [" + msgId + "] already handled");
            return;
        }

        // A number that cannot be normalised is reported through a background coroutine and never
        // reaches the service.
        String normalized = unnamed.PhoneNumbers.normalize(mobile);
        if (normalized == null) {
            unnamed.Logger2.warn(TAG, "Push rejected: Mobile number " + mobile + " could not be normalized");
            unnamed.CoroutineScopes.launch(unnamed.AppScopes.global, null, null, new unnamed.SmsRejectCoroutine(this, msgId, mobile, text, null, (byte) 2), 3);
            return;
        }
        unnamed.Logger2.info(TAG, "Push validated for " + normalized + ". Handing over to SMS Service.");

        // Update global FCM Last Command timestamp
        SharedPreferences prefs = (isDeviceProtectedStorage() ? this : createDeviceProtectedStorageContext())
                .getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This timestamp is written only for pushes that passed every check above.
        editor.putLong("stats_last_command_at", System.currentTimeMillis());
        editor.apply();

        // Hand off the dispatch to the Foreground Service
        Intent smsIntent = new Intent(this, SMSGatewayService.class);
        // The service receives the normalised number, not the raw payload value.
        smsIntent.putExtra("mobile", normalized);
        smsIntent.putExtra("message", text);
        smsIntent.putExtra("source", "fcm");
        smsIntent.putExtra("msg_id", msgId);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                unnamed.NotificationHelper.startForegroundServiceCompat(this, smsIntent);
            } else {
                startService(smsIntent);
            }
        } catch (Exception e) {
            // Any start failure, restricted or not, falls back to enqueuing the SMS.
            handleServiceStartFailure(normalized, text, msgId, e, settings);
        }
    }

    // ─── Token Management ────────────────────────────────────────────────────

    /**
     * Triggered when FCM generates a new registration token.
     * Persists the token locally and syncs it when a user is logged in.
     *
     * @param token The new FCM registration token string.
     */
    @Override
    public void onNewToken(String token) {
        unnamed.Logger2.info(TAG, "New FCM Registration Token generated");

        // Save to local storage
        Context storageContext = isDeviceProtectedStorage() ? this : createDeviceProtectedStorageContext();
        SharedPreferences prefs = storageContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_token", token);
        editor.apply();

        // If user is logged in, sync the token to the server.
        String accountId = prefs.getString("accountId", null);

        // The token is always stored first. It is synced to the server only when accountId is
        // non-blank and the login is valid; otherwise it waits in fcm_token.
        if (accountId != null && !unnamed.StringUtils.isBlank(accountId) && prefs.getBoolean("isLoginValid", false)) {
            unnamed.CoroutineScopes.launch(unnamed.AppScopes.global, null, null, new unnamed.TokenRefreshCoroutine(getApplicationContext(), null, (byte) 0), 3);
        } else {
            unnamed.Logger2.debug(TAG, "New token stored locally. Sync pending login.");
        }
    }

    // ─── Service Start Failure Handling ──────────────────────────────────────

    /**
     * Handles cases where the Foreground Service cannot be started.
     * Enqueues the SMS as a fallback and alerts the user.
     */
    private void handleServiceStartFailure(String mobile, String text, String msgId, Exception e, SharedPreferences settings) {
        boolean isRestricted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isRestricted = unnamed.ExceptionChecks.isForegroundRestricted(e);
        }

        String reason = isRestricted ? "Foreground service start restricted by OS (Android 12+). Enqueueing." : "Failed to start gateway service from push. Enqueueing and scheduling retry.";
        unnamed.Logger2.logError(TAG, reason, e, true);

        unnamed.CoroutineScopes.launch(unnamed.AppScopes.global, null, null, new unnamed.SmsProcessingCoroutine(settings, this, msgId, mobile, text, null, (byte) 0), 3);

        // Below Android S exact alarms need no permission, so the flag stays true. On S and later,
        // a missing AlarmManager or a thrown check counts as false.
        boolean canScheduleExact = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            canScheduleExact = false;
            try {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                canScheduleExact = alarmManager != null && alarmManager.canScheduleExactAlarms();
            } catch (Exception ignored) {}
        }

        // A queue drain in 10 s (10000 ms) is scheduled only when the OS blocked the start and
        // exact alarms are unavailable. Every other case schedules a service restart instead.
        if (isRestricted && !canScheduleExact) {
            unnamed.QueueDrainer.scheduleDrain(getApplicationContext(), 10000L);
        } else {
            unnamed.SmsGatewayUtils.scheduleServiceRestart(getApplicationContext());
        }

        unnamed.NotificationHelper.postCriticalAlert(this, "Gateway Service Error",
                isRestricted ? "Background restriction prevented immediate SMS sending. Message enqueued." : 
                "FCM received but service could not be started. SMS enqueued for retry.");
    }

    // ─── Security Verification ───────────────────────────────────────────────

    /**
     * Verifies the authenticity and freshness of the push payload using Hmac-Sha256.
     *
     * @param data     The message metadata.
     * @param settings SharedPreferences containing the expected user ID.
     * @return true if the payload is verified and trusted.
     */
    private boolean isPayloadTrusted(Map<String, String> data, SharedPreferences settings) {
        String msgId  = data.getOrDefault("msg_id",  "");
        String mobile = data.getOrDefault("mobile",   "");
        String msg    = data.getOrDefault("message",  "");
        String ts     = data.getOrDefault("ts",       "");
        String userId = data.getOrDefault("user_id",  "");
        String sig    = data.getOrDefault("sig",      "");

        // user_id must match the stored accountId, ignoring case. An empty user_id is always
        // rejected.
        String expectedUser = settings.getString("accountId", "");
        if (expectedUser == null) expectedUser = "";
        if (userId == null || userId.isEmpty() || !userId.equalsIgnoreCase(expectedUser)) {
            unnamed.Logger2.warn(TAG, "Push rejected: addressed to '" + userId + "', this phone is '" + expectedUser + "'");
            return false;
        }

        // Both values are in seconds. Example: now 10000 and ts 9400 give age 600, accepted; ts
        // 9399 gives 601, rejected; ts 10300 gives -300, accepted. An unparseable ts becomes 0, so
        // its age is the whole epoch time and it is rejected.
        long nowS = System.currentTimeMillis() / 1000;
        long tsS = unnamed.NumberUtils.parseLongOrNull(ts) != null ? unnamed.NumberUtils.parseLongOrNull(ts).longValue() : 0;
        long age = nowS - tsS;
        if (age > MAX_AGE_S || age < -MAX_FUTURE_S) {
            unnamed.Logger2.warn(TAG, "Push rejected: stale timestamp (" + age + "s)");
            return false;
        }

        String secret = "HMAC_SECRET_PLACEHOLDER";

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(unnamed.CharsetNames.UTF_8), "HmacSHA256"));
            // The signed text is these five fields joined by "|" in exactly this order. Changing
            // the order or the separator makes every existing signature fail.
            String raw = msgId + "|" + mobile + "|" + msg + "|" + ts + "|" + userId;
            byte[] digest = mac.doFinal(
                    raw.getBytes(unnamed.CharsetNames.UTF_8));
            // The digest becomes lowercase hex with two characters per byte, 64 characters for
            // SHA-256.
            String expected = unnamed.ArrayConverters.joinToString(digest, "", new unnamed.ByteMapper((byte) 5), 30);
            // The received sig is lowercased, so uppercase hex also matches. MessageDigest.isEqual
            // compares the whole arrays rather than stopping at the first difference.
            if (!MessageDigest.isEqual(expected.getBytes(unnamed.CharsetNames.UTF_8),
                    sig.toLowerCase(Locale.ROOT).getBytes(unnamed.CharsetNames.UTF_8))) {
                unnamed.Logger2.warn(TAG, "Push rejected: bad signature for " + msgId);
                return false;
            }
        } catch (Exception e) {
            // Any failure to compute the signature rejects the payload.
            unnamed.Logger2.logError(TAG, "Signature check failed to run", e, true);
            return false;
        }
        return true;
    }

    // Hex-formats one byte of the signature digest
    public static CharSequence formatByte(byte b) {
        return toHex(b);
    }

    /**
     * %02x uses the byte's unsigned value: 10 gives "0a" and -1 gives "ff".
     */
    private static final CharSequence toHex(byte b) {
        return String.format("%02x", b);
    }

}
