/*
 * Gives Robolectric gateway tests a shared setup. Before each test it grants the SMS, phone-state
 * and notification permissions. It starts a loopback HTTP server that records every request it
 * receives. It writes the server URL, a valid login for account acc-1 and subscription 1 into the
 * device-protected prefs, registers one matching active SIM and empties the shared database.
 * Subclasses then drive the app and read the results back through the helpers: queued rows,
 * seen_msgs status, recorded posts, notification counts and the SIM 1 SMS shadow. Teardown stops
 * the server and clears the tables again, so no rows reach the next test.
 */
package com.prisania.sms;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import unnamed.AppDatabaseHolder;
import unnamed.FeatureFlags;
import unnamed.LoadQueuedSmsBlock;
import unnamed.RoomTransactionHelper;
import unnamed.SqlStatement;

/** Shared setup: a signed-in phone with its permissions, SIM 1 chosen, an empty database and an in-test backend. */
public abstract class GatewayTestBase {
    /**
     * Set anew in each setup from Robolectric's per-test application.
     */
    protected Application app;
    protected SharedPreferences prefs;
    protected AppDatabase db;
    /** "endpoint body" of each request the backend received. */
    protected final List<String> posts = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void setUpGateway() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any app code runs, so the SMS and notification paths are not stopped by
        // permission checks.
        shadowOf(app).grantPermissions(SEND_SMS, READ_PHONE_STATE, POST_NOTIFICATIONS);
        // Port 0 lets the OS pick a free port; the real port is read back when server_url is
        // written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Drops the leading slash and joins path and body with a space, so a request to
            // /status with body {...} is stored as "status {...}", which posted() matches by
            // prefix.
            posts.add(exchange.getRequestURI().getPath().substring(1) + " " + new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The same "app_prefs" file in device-protected storage that the tests read; commit()
        // writes synchronously, so the values are in place before the test body runs.
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .putString("accountId", "acc-1").putBoolean("isLoginValid", true).putInt("sms_sim_sub_id", 1).commit();
        // A single active subscription with id 1 in slot 0, matching the sms_sim_sub_id stored
        // above.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Carrier").buildSubscriptionInfo());
        // The flag is static and outlives a test, so it is reset here instead of keeping a value
        // set by an earlier test.
        FeatureFlags.isServiceRunning = false;
        db = AppDatabaseHolder.getInstance(app); // one database for all tests: cleared before and after each
        clearTables();
        // Lets getNextStartedService in a test see only the starts that test caused.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDownGateway() throws InterruptedException {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
        clearTables();
    }

    private void clearTables() throws InterruptedException {
        // join() below makes setup and teardown wait until the tables are really empty.
        Thread clear = new Thread(db::clearAllTables); // refused on the main thread
        clear.start();
        clear.join();
    }

    /** Waits up to 10 s for work on other threads, running what they post to the main looper. */
    protected static void await(String what, BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms; each round idles the main looper so callbacks posted by
        // worker threads run, and the final assert fails with the given label.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out: " + what, done.getAsBoolean());
    }

    protected List<? extends QueuedSms> queue() {
        // row() filters this same list.
        return RoomTransactionHelper.perform(db, true, false, new LoadQueuedSmsBlock(Long.MAX_VALUE));
    }

    protected QueuedSms row(String msgId) {
        // Returns the first row with that msg id, or null when there is none; tests use null to
        // see that a row has left the queue.
        return queue().stream().filter(sms -> msgId.equals(sms.getMsgId())).findFirst().orElse(null);
    }

    /** The status the app recorded for [msgId] in seen_msgs, or null. */
    protected String status(String msgId) {
        // The msg id is a bound parameter; step() is false when no row matches, which gives null.
        SqlStatement statement = db.getConnection().prepare("SELECT status FROM seen_msgs WHERE msg_id = ?", msgId);
        try {
            return statement.step() ? statement.getText(0) : null;
        } finally {
            // Closed in finally, so the statement is released even when reading the column throws.
            statement.close();
        }
    }

    protected boolean posted(String endpoint, String... parts) {
        // The endpoint must be followed by a space, so "status" does not match "statuses"; every
        // part must appear somewhere in the body; with no parts, any request to the endpoint
        // matches.
        return posts.stream().anyMatch(post -> post.startsWith(endpoint + " ") && List.of(parts).stream().allMatch(post::contains));
    }

    protected long alerts(String title) {
        // Counts every posted notification whose title equals the given text exactly, so repeated
        // alerts with the same title add up.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(notification -> title.equals(notification.extras.getString(Notification.EXTRA_TITLE))).count();
    }

    protected static ShadowSmsManager sim1() {
        // The shadow SMS manager for subscription 1, the SIM chosen in setup, where tests read the
        // last sent message.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
    }

    protected void insert(String msgId, String mobile, long timestamp, int attempts, String state, long stateAt, long nextAt) {
        // The message text is always "text " + msgId, so tests can tell rows apart by id.
        db.getSmsQueueDao().insert(new QueuedSms(0, msgId, mobile, "text " + msgId, 1, timestamp, attempts, state, stateAt, nextAt));
    }

    /** A context whose foreground-service starts fail with [error], as the OS refuses them. */
    protected static Context failingStarts(Context base, RuntimeException error) {
        // Passes every call through to base except startForegroundService, which throws the given
        // error on each call.
        return new ContextWrapper(base) {
            @Override
            public ComponentName startForegroundService(Intent service) {
                throw error;
            }
        };
    }
}
