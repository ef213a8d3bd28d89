/*
 * Drives MainActivity and the app through Robolectric as a user would, with clicks and intents.
 * Each test gets its own loopback server that records path and body in hits, prefs that point at
 * that server, and an empty Logger2 buffer. Helpers click a view or a bottom-navigation child and
 * then idle the main looper, so the UI has updated before the asserts. await polls for work done
 * on real background threads. The tests cover the saved theme and the service start and stop on
 * app start, tab switching and the open-log intent, sign-in with token upload, the setup screen,
 * and the live log screen.
 */
package com.prisania.sms;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import unnamed.FeatureFlags;
import unnamed.Logger2;
import unnamed.NotificationHelper;
import unnamed.ThemeHelper;

/** App start, main screen navigation, account, setup and the log screen, driven through the UI. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {
    /**
     * JUnit makes a new instance for each test, so these fields are rebuilt every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same device-protected "app_prefs" file the app reads.
     */
    private final SharedPreferences prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    /**
     * Written by the server thread and read by the test thread, hence the thread-safe list.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private ActivityController<MainActivity> ctl;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(SEND_SMS, READ_PHONE_STATE, POST_NOTIFICATIONS);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Unlike the shared base, the path keeps its leading slash here, so checks look for
            // "/token ".
            hits.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Only server_url is written; no account keys are set, so screens start signed out.
        prefs.edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        // The log buffer is static, so lines from earlier tests would otherwise show on the log
        // screen.
        Logger2.clearEntries();
    }

    @After
    public void tearDown() {
        // The setup test sets this static flag to true; it is reset so later tests do not see a
        // running service.
        FeatureFlags.isServiceRunning = false;
        server.stop(0);
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume; the idle after it runs work that those steps
        // posted.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return ctl.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Bounded poll for work on real threads (Dispatchers.IO).
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 25 ms, idling the main looper after each sleep so results posted
        // from background threads reach the views.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void tap(int id) {
        ctl.get().findViewById(id).performClick();
        idle();
    }

    /**
     * In the navigation test, indices 0 to 3 open the service, setup, log and account screens.
     */
    private void nav(int index) {
        ((ViewGroup) ctl.get().findViewById(R.id.bottom_nav)).getChildAt(index).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) ctl.get().findViewById(id)).getText().toString();
    }

    @Test
    public void appStartAppliesSavedThemeAndStartsServiceWithNotification() {
        // Saved before onCreate so app start reads theme mode 2.
        prefs.edit().putInt("theme_mode", 2).commit();
        ShadowApplication shadowApp = shadowOf(app);
        // Cleared first, so the next started service must come from this app start.
        shadowApp.clearStartedServices();
        app.onCreate();
        assertEquals(2, ThemeHelper.themeMode);
        // The night bits of uiMode show that mode 2 became night mode in the activity.
        int night = start(null).getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night);

        Intent started = shadowApp.getNextStartedService();
        assertEquals(SMSGatewayService.class.getName(), started.getComponent().getClassName());
        // While the service has not run, the stop button starts nothing.
        tap(R.id.stop_service);
        assertNull("Stop leaves a stopped service alone", shadowApp.getNextStartedService());
        // Runs the captured start intent through the real service, which sets the running flag and
        // shows its foreground notification.
        ServiceController<SMSGatewayService> service = Robolectric.buildService(SMSGatewayService.class, started).create().startCommand(0, 1);
        assertTrue(FeatureFlags.isServiceRunning);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // The notification under id 1 is the same object the service passed to startForeground.
        assertSame(shown, shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("SMSGatewayService", shown.getChannelId());
        // Cleared so the next started service is the one the stop button sends.
        shadowApp.clearStartedServices();
        tap(R.id.stop_service);
        Intent stop = shadowApp.getNextStartedService();
        // With the service running, stop is sent as a start intent that carries the stop action.
        assertEquals("com.prisania.sms.ACTION_STOP_SERVICE", stop.getAction());
        // Feeding the stop intent in and destroying the service ends it cleanly for the next test.
        service.withIntent(stop).startCommand(0, 2).destroy();
    }

    @Test
    public void splashNavigationAndOpenLogAction() {
        MainActivity activity = start(null);
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        int[] screens = {R.id.service_state, R.id.permission_state, R.id.log_text, R.id.account_state};
        // The order 1, 2, 3, 0 shows each screen once and ends on the first; each pass checks that
        // only the picked screen's marker view exists.
        for (int pick : new int[] {1, 2, 3, 0}) {
            nav(pick);
            for (int i = 0; i < screens.length; i++) {
                assertEquals("item " + pick + " screen " + i, i == pick, activity.findViewById(screens[i]) != null);
            }
        }
        List<Integer> reselected = new CopyOnWriteArrayList<>();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_nav)).reselectedListener = item -> reselected.add(item.getItemId());
        // Item 0 is already selected after the loop, so this click counts as a reselect and the
        // service screen stays.
        nav(0);
        assertEquals(1, reselected.size());
        assertNotNull(activity.findViewById(R.id.service_state));
        Notification notification = NotificationHelper.createServiceNotification(app);
        // The intent saved in the first action of the service notification, which the notification
        // test shows carries open_tab=log.
        Intent openLog = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Sent to the running activity, it switches to the log tab; the cold start below checks
        // the same intent on a new activity.
        ctl.newIntent(openLog);
        idle();
        assertNotNull(activity.findViewById(R.id.log_text));
        assertNotNull(start(openLog).findViewById(R.id.log_text));
    }

    @Test
    public void accountSignInRefusesEmptyIdSyncsTokenAndSignsOut() throws Exception {
        // A token is saved before sign-in so that signing in can upload it with the account id.
        prefs.edit().putString("fcm_token", "tok-1").commit();
        MainActivity activity = start(new Intent().putExtra("open_tab", "account"));
        assertEquals("Not signed in", text(R.id.account_state));
        // With the field empty, sign-in only shows a hint and stores no account.
        tap(R.id.sign_in);
        assertEquals("Enter an account id to sign in", text(R.id.account_state));
        assertFalse(prefs.contains("accountId"));

        ((EditText) activity.findViewById(R.id.account_id)).setText(" acct-7 ");
        // The input " acct-7 " is trimmed to "acct-7" before it is saved and shown.
        tap(R.id.sign_in);
        assertEquals("acct-7", prefs.getString("accountId", null));
        assertTrue(prefs.getBoolean("isLoginValid", false));
        assertEquals("Signed in as acct-7", text(R.id.account_state));
        // The token upload runs off the main thread, so the test waits for a /token request that
        // holds both the token and the account id.
        await(() -> hits.stream().anyMatch(hit -> hit.startsWith("/token ") && hit.contains("tok-1") && hit.contains("acct-7")));

        // Sign-out removes accountId and clears isLoginValid.
        tap(R.id.sign_out);
        assertFalse(prefs.contains("accountId"));
        assertFalse(prefs.getBoolean("isLoginValid", true));
        assertEquals("Not signed in", text(R.id.account_state));
    }

    @Test
    public void setupPermissionsSimChoiceSimRefreshTestSmsAndTheme() throws Exception {
        // Denied so the setup screen lists it as missing and requests only this permission.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        // One subscription, id 7, in slot index 1, so its label reads "SIM 2: Orange" (slot index
        // 1 + 1).
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setDisplayName("Orange").buildSubscriptionInfo());
        MainActivity activity = start(new Intent().putExtra("open_tab", "setup"));

        assertEquals("Missing permissions: POST_NOTIFICATIONS", text(R.id.permission_state));
        tap(R.id.grant_permissions);
        assertArrayEquals(new String[] {POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // The shadow grant comes first, so the screen's recheck in the callback sees the
        // permission as granted.
        activity.onRequestPermissionsResult(1, new String[] {POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("All permissions granted", text(R.id.permission_state));

        // SIM states are read in the background and shown as "SIM n: state" joined by " · ".
        await(() -> text(R.id.sim_state).equals("SIM 1: ready · SIM 2: absent"));
        shadowOf(tm).setSimState(1, TelephonyManager.SIM_STATE_READY);
        // Going through pause, stop, start and resume makes the screen show the changed state of
        // slot 2.
        ctl.pause().stop().start().resume();
        await(() -> text(R.id.sim_state).equals("SIM 1: ready · SIM 2: ready"));

        // Marked running so that picking a SIM also updates the service notification, id 1.
        FeatureFlags.isServiceRunning = true;
        ((ViewGroup) activity.findViewById(R.id.sim_group)).getChildAt(0).performClick();
        // The first radio child stands for subscription 7, so its id and label are stored.
        assertEquals(7, prefs.getInt("sms_sim_sub_id", -1));
        assertEquals("SIM 2: Orange", prefs.getString("sms_sim_label", null));
        Notification updated = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertTrue(updated.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("SIM 2: Orange"));

        ((EditText) activity.findViewById(R.id.test_number)).setText("+250 788-123-456");
        // Spaces and dashes are dropped: "+250 788-123-456" is sent as "+250788123456".
        tap(R.id.send_test);
        assertEquals("Test SMS sending", text(R.id.test_result));
        // The test SMS goes through the SmsManager for the chosen subscription 7, not the default
        // one.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(7)).getLastSentTextMessageParams();
        assertEquals("+250788123456", sms.getDestinationAddress());
        // The delivery report arrives first; the sent report that follows leaves test_state at
        // "delivered".
        report(sms.getDeliveryIntent());
        assertTrue(text(R.id.test_result).startsWith("Test SMS delivered after "));
        report(sms.getSentIntent());
        assertEquals("delivered", prefs.getString("test_state", null));

        // The dark option stores mode 2 in prefs and applies it to ThemeHelper at once.
        activity.findViewById(R.id.theme_dark).performClick();
        idle();
        assertEquals(2, prefs.getInt("theme_mode", -1));
        assertEquals(2, ThemeHelper.themeMode);
    }

    // Delivers a test-SMS report the way the radio does: the app's own intent with RESULT_OK.
    private void report(android.app.PendingIntent pending) {
        // Sends the saved intent as an ordered broadcast with RESULT_OK as its starting result
        // code, which the receiver reads as success.
        app.sendOrderedBroadcast(shadowOf(pending).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        idle();
    }

    @Test
    public void logScreenShowsMaskedLiveLinesSyncedMarksUploadSummaryAndClears() {
        // Logged before the screen opens, so the buffer holds the day divider and then this line.
        Logger2.info("SMS", "Queued for +250788123456");
        start(new Intent().putExtra("open_tab", "log"));
        String shown = text(R.id.log_text);
        assertTrue(shown, shown.startsWith("────────  "));
        // "+250788123456" has 12 digits, so nine asterisks replace all but "3456"; the '+' is
        // masked too.
        assertTrue(shown, shown.endsWith("[SMS] Queued for *********3456"));

        // Logged while the screen is open; the 10 digits "0788123456" show as six asterisks and
        // "3456".
        Logger2.warn("SMS", "Retry 0788123456");
        idle();
        assertTrue(text(R.id.log_text).endsWith("[W] [SMS] Retry ******3456"));
        Logger2.markEntriesSynced(Long.MAX_VALUE);
        Logger2.recordUpload(true, "2 lines uploaded", System.currentTimeMillis(), true);
        idle();
        String[] lines = text(R.id.log_text).split("\n");
        // Divider, two logged lines and the upload summary.
        assertEquals(4, lines.length);
        // The divider never gets the synced mark.
        assertFalse(lines[0].endsWith("✓"));
        assertTrue(lines[1].endsWith("  ✓") && lines[2].endsWith("  ✓"));
        // The upload summary is shown last with its own [S] tag.
        assertTrue(lines[3], lines[3].endsWith("[S] [UPLOAD] 2 lines uploaded"));

        tap(R.id.clear_log);
        assertTrue(Logger2.logEntries.isEmpty());
        // The upload summary is kept outside the buffer; every logged line is gone.
        assertFalse(text(R.id.log_text).contains("[SMS]"));
        // A live line is shown where the buffer has it: after its one day divider, before the summary.
        Logger2.info("SMS", "After clear");
        // After the clear, the buffer holds a new divider and this line, and the summary follows
        // them.
        idle();
        lines = text(R.id.log_text).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[1].endsWith("[SMS] After clear") && lines[2].endsWith("[UPLOAD] 2 lines uploaded"));
    }
}
