/*
 * An HttpServer on a free local port records every request as "endpoint body" and replies with a
 * status code the test can change; setUp points the app's server_url at it and signs in account
 * acc-7. Each test drives one part of the app (the token service, SmsSender.sendStatus, the
 * gateway service or Logger2 with its upload use case) and then checks the recorded posts, the
 * outbox table, the mobile_numbers table or the log lines. setUp resets state that outlives a test
 * (the log sync job, the last upload summary, the database tables), and tearDown destroys any
 * service, cancels the outbox retry job and stops the server.
 */
package com.prisania.sms;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Job;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import unnamed.*;

/** What the app tells its backend, here an in-test HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class BackendReportingTest {
    /**
     * Server handler threads append while the test thread reads, so a copy-on-write list keeps the
     * reads free of concurrent-modification errors.
     */
    private final List<String> posts = new CopyOnWriteArrayList<>(); // "endpoint body", in arrival order
    /**
     * Read on the server thread at reply time, so a change from the test applies to the next
     * reply.
     */
    private volatile int answer = 200;
    /**
     * A count of 0 lets register replies go out at once; a test swaps in a count of 1 to hold them
     * until countDown, and each held reply gives up after 5 s.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0); // holds "register" answers
    private HttpServer server;
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<SMSGatewayService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // "/register" becomes "register", the key the posted helper matches on.
            String endpoint = exchange.getRequestURI().getPath().substring(1);
            posts.add(endpoint + " " + new String(exchange.getRequestBody().readAllBytes()));
            try {
                if (endpoint.equals("register")) hold.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
        prefs = app.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the URL and sign-in are in place before any code under
        // test reads them.
        prefs.edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .putString("accountId", "acc-7").putBoolean("isLoginValid", true).commit();
        Job loop = SyncJobHolder.INSTANCE.getJob(); // a log loop left running by an earlier service
        if (loop != null) loop.cancel(null);
        Logger2.lastUploadSummary = null;
        // The tables are cleared on a separate thread and joined, so every test starts with empty
        // tables.
        Thread clear = new Thread(AppDatabaseHolder.getInstance(app)::clearAllTables);
        clear.start();
        clear.join();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        // retryJob is static (read with a null receiver) and private, so reflection is the only
        // way to cancel it between tests.
        Field retry = OutboxManager.class.getDeclaredField("retryJob"); // the outbox's 30 s retry
        retry.setAccessible(true);
        Job job = (Job) retry.get(null);
        if (job != null) job.cancel(null);
        server.stop(0);
    }

    @Test
    public void newTokenIsStoredAndPostedOnlyWhenSignedIn() throws Exception {
        // Signed out, the token is only stored; 361 then checks that tok-1 was never posted, even
        // after sign-in.
        prefs.edit().putBoolean("isLoginValid", false).commit();
        newToken("tok-1");
        assertEquals("tok-1", prefs.getString("fcm_token", null));
        prefs.edit().putBoolean("isLoginValid", true).commit();
        newToken("tok-2");
        await(() -> posted("token", "\"tok-2\"", "\"user_id\":\"acc-7\""));
        assertFalse(posted("token", "tok-1"));
    }

    /** While the backend is down reports stay in the outbox (each flush stops at the oldest); once back all go out oldest first. */
    @Test
    public void reportsWaitInOutboxWhileBackendIsDownThenGoOutInOrder() throws Exception {
        // With 500 every report fails, so both statuses stay in the outbox.
        answer = 500;
        status("m-2", SmsStatus.QUEUED);
        status("m-2", SmsStatus.SENT);
        assertEquals(2, outbox().count());
        assertEquals(2, posts.size()); // each flush tried the oldest report only
        // The second attempt still carried QUEUED: a failed oldest report blocks the newer SENT
        // one.
        assertTrue(posts.get(1).contains("QUEUED"));
        answer = 200;
        // The flush triggered by this report sends the two waiting reports before the new one, so
        // after 200 the outbox empties.
        status("m-3", SmsStatus.FAILED);
        assertEquals(0, outbox().count());
        // The first two posts were the failed attempts; only the three after them went out with
        // 200.
        List<String> after = posts.subList(2, posts.size());
        assertEquals(3, after.size());
        String[] order = {"\"QUEUED\"", "\"SENT\"", "\"FAILED\""};
        for (int i = 0; i < 3; i++) assertTrue(after.get(i), after.get(i).contains(order[i]));
    }

    /** An app-made id is registered and its send waits for the answer; a backend id is not; the number is kept once. */
    @Test
    public void appMadeIdIsRegisteredBeforeItsSendAndRecipientIsKept() throws Exception {
        shadowOf(app).grantPermissions(SEND_SMS, READ_PHONE_STATE);
        // One active subscription, id 1 in slot 0, chosen as the sending SIM so sentText reads the
        // right SmsManager.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        prefs.edit().putInt("sms_sim_sub_id", 1).commit();
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).clearLastSentTextMessageParams();
        service = Robolectric.buildService(SMSGatewayService.class).create();
        // b-1 is a backend id, so this send must not produce a register post.
        service.withIntent(sms().putExtra("msg_id", "b-1")).startCommand(0, 1);
        await(() -> "hi".equals(sentText()));
        // Set before the second start so its register reply is held and the test can see the send
        // wait.
        hold = new CountDownLatch(1);
        // No msg_id, so the app makes its own id; the regex at 401 checks it is digits, an
        // underscore and four digits.
        service.withIntent(sms().putExtra("message", "second")).startCommand(0, 2);
        await(() -> posted("register", "\"+15550002222\"", "\"second\"", "\"user_id\":\"acc-7\""));
        assertEquals("hi", sentText()); // not sent while its registration is unanswered
        hold.countDown();
        await(() -> "second".equals(sentText()));
        List<String> registered = posts.stream().filter(post -> post.startsWith("register ")).toList();
        assertEquals(1, registered.size());
        assertTrue(registered.get(0).matches("register \\{\"msg_id\":\"\\d+_\\d{4}\".*"));
        // The spaced number from sms() is stored normalised, and only once across both sends.
        await(() -> numbers("+15550002222") == 1);
    }

    /** The ping carries the running flag and the account. */
    @Test
    public void healthPingPostsAMinuteAfterServiceStart() {
        service = Robolectric.buildService(SMSGatewayService.class).create();
        // Advancing the main looper clock 61 s runs the ping scheduled a minute after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(posted("ping", "\"service_running\":true", "\"user_id\":\"acc-7\""));
    }

    /** Through LogSink's pending file and the service's flush loop; the log screen then shows them synced. */
    @Test
    public void loggedLinesReachBackendThroughPendingFileAndShowSynced() throws Exception {
        Logger2.info("T17", "hello backend");
        File pending = new File(app.getFilesDir(), LogSink.PENDING);
        // Logger2 writes to LogSink's pending file synchronously, before any service exists.
        assertTrue(Files.readString(pending.toPath()).contains("\"msg\":\"hello backend\""));
        service = Robolectric.buildService(SMSGatewayService.class).create(); // its sync loop uploads after 5 s
        await(() -> posted("logs", "\"msg\":\"hello backend\"", "\"user_id\":\"acc-7\""));
        await(() -> Logger2.lastUploadSummary != null);
        List<String> lines = lines();
        assertTrue(lines.stream().anyMatch(line -> line.contains("hello backend") && line.endsWith("\u2713")));
        assertTrue(lines.get(lines.size() - 1).contains("[UPLOAD] Uploaded"));
    }

    /** A failed upload keeps its lines (not marked synced) and the next one sends them first; a cut-off line is left out. */
    @Test
    public void failedLogUploadKeepsLinesForTheNext() throws Exception {
        // get() without create gives a service instance that is not started, used only as the
        // context of the upload use case.
        SMSGatewayService svc = Robolectric.buildService(SMSGatewayService.class).get();
        File dir = app.getFilesDir();
        answer = 500;
        Logger2.info("T17", "first line");
        assertEquals(UploadResult.FAILED, BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new UploadJobDeleteUseCase(svc, null, 4)));
        // After a failed upload the lines sit in the uploading file instead of being lost.
        assertTrue(Files.readString(new File(dir, LogSink.UPLOADING).toPath()).contains("first line"));
        assertTrue(Logger2.lastUploadSummary.contains("Log upload failed"));
        assertFalse(lines().stream().anyMatch(line -> line.contains("first line") && line.endsWith("\u2713")));
        answer = 200;
        Logger2.info("T17", "second line");
        // A partial JSON line with no newline stands for a write cut off mid-line; the upload must
        // skip it.
        Files.writeString(new File(dir, LogSink.PENDING).toPath(), "{\"t\":1,\"msg\":\"cut", StandardOpenOption.APPEND);
        assertEquals(UploadResult.SUCCESS, BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new UploadJobDeleteUseCase(svc, null, 4)));
        String body = posts.get(posts.size() - 1);
        // A positive index for "first line" ahead of "second line" shows the kept lines are sent
        // first in the retried body.
        assertTrue(body.indexOf("first line") < body.indexOf("second line") && body.indexOf("first line") > 0);
        assertFalse(body.contains("cut"));
        assertFalse(new File(dir, LogSink.UPLOADING).exists());
        assertTrue(lines().stream().anyMatch(line -> line.contains("first line") && line.endsWith("\u2713")));
    }

    /**
     * The ACTION_NEW_TOKEN intent with a token extra is delivered through startCommand, the path a
     * new push token takes.
     */
    private void newToken(String token) {
        Robolectric.buildService(MyFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", token)).create().startCommand(0, 1);
    }

    private void status(String msgId, SmsStatus status) throws InterruptedException {
        // sendStatus is a suspend function, so it is called with the continuation that runBlocking
        // supplies and waited on to completion.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> SmsSender.Companion.sendStatus(app, msgId, status, null, null, continuation));
    }

    private Intent sms() {
        // The spaced number checks that the app normalises numbers before sending and storing
        // them.
        return new Intent(app, SMSGatewayService.class).putExtra("mobile", "+1 555 000 2222").putExtra("message", "hi");
    }

    private static String sentText() {
        // Null until SIM 1 has sent a text since its params were last cleared.
        var params = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams();
        return params == null ? null : params.getText();
    }

    @SuppressWarnings("unchecked")
    private static List<String> lines() {
        return Logger2.getLogLines();
    }

    private OutboxDao outbox() {
        return AppDatabaseHolder.getInstance(app).getOutboxDao();
    }

    private long numbers(String number) {
        return AppDatabaseHolder.getInstance(app).getConnection()
                .queryLong("SELECT COUNT(*) FROM mobile_numbers WHERE number = ?", number);
    }

    /**
     * True if any post to this endpoint contains every part as a substring, in any order.
     */
    private boolean posted(String endpoint, String... parts) {
        return posts.stream().anyMatch(post -> post.startsWith(endpoint + " ") && List.of(parts).stream().allMatch(post::contains));
    }

    /** Waits up to 15 s for work on other threads, running what they post to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 750 rounds of 20 ms make the 15 s limit; each round idles the main looper so tasks
        // posted there by background threads run.
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
