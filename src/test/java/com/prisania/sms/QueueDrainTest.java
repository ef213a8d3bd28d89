/*
 * Drives the local SMS queue through QueueDrainer in two ways: once as a delayed drain scheduled
 * on the main looper, and once as a direct drainQueue call with a stub sender. Rows are seeded
 * with insert and checked afterwards with the inherited row, queue, status and posted helpers. The
 * first test checks timing, the attempt count carried by the sent intent and the in-flight stat.
 * The second seeds rows that each trip one rule of a drain, then checks which are sent, failed,
 * dropped or kept.
 */
package com.prisania.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.OutboxManager;
import unnamed.QueueDrainer;
import unnamed.SmsRequest;
import unnamed.SmsSender;

/** The local queue drains through DrainWorker, with its cap, expiry, attempt limit, stale rows and backoff. */
@RunWith(RobolectricTestRunner.class)
public class QueueDrainTest extends GatewayTestBase {

    @Test
    public void scheduledDrainSendsDueRows() throws Exception {
        long now = System.currentTimeMillis();
        insert("due", "+15550100001", now, 1, "queued", now, 0);
        // Its next-attempt time is ten minutes ahead, so the drain must skip it.
        insert("later", "+15550100002", now, 0, "queued", now, now + 600_000L);
        QueueDrainer.scheduleDrain(app, 5_000L);
        // After 4 of the 5 scheduled seconds the drain has not run yet, so the due row is still
        // stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNotNull(row("due"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+15550100001", sim1().getLastSentTextMessageParams().getDestinationAddress());
        Intent report = shadowOf(sim1().getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        assertEquals("due", report.getStringExtra("msg_id"));
        // The row was stored with 1 attempt and the send carries 2, so the count rises before
        // sending.
        assertEquals(2, report.getIntExtra("attempts", 0));
        assertEquals("in flight", 1, OutboxManager.INSTANCE.getStats(app).activeCount);
        assertNull(row("due"));
        assertNotNull(row("later"));
        assertTrue("registered before the retry", posted("register", "\"due\""));
    }

    @Test
    public void capExpiryAttemptsStaleRowsAndBackoff() throws Exception {
        long now = System.currentTimeMillis();
        // Created 3,601,000 ms ago, just over an hour, while old is 11 seconds younger; only
        // expired is failed for age.
        insert("expired", "+15550100001", now - 3_601_000L, 0, "queued", 0, 0);
        insert("old", "+15550100002", now - 3_590_000L, 0, "queued", 0, 0);
        insert("att5", "+15550100003", now - 3_000_000L, 5, "queued", 0, 0);
        insert("att4", "+15550100004", now - 3_000_000L, 4, "queued", 0, 0);
        // Stale has been sending for 120,000 ms and inFlight for 110,000 ms; only stale is failed,
        // so the cutoff lies between the two.
        insert("stale", "+15550100005", now - 3_000_000L, 1, "sending", now - 120_000L, 0);
        insert("inFlight", "+15550100006", now - 3_000_000L, 1, "sending", now - 110_000L, 0);
        insert("fails", "+15550100007", now - 3_000_000L, 1, "queued", 0, 0);
        // A blank recipient is removed without ever reaching the sender.
        insert("blank", " ", now - 3_000_000L, 0, "queued", 0, 0);
        for (int i = 0; i < 30; i++) insert(String.format("n%02d", i), "+1555020" + (1000 + i), now - 1_000_000L + i, 0, "queued", 0, 0);
        List<SmsRequest> sent = new ArrayList<>();
        // The stub records every request and reports failure only for fails.
        SmsSender sender = (request, continuation) -> {
            sent.add(request);
            return !request.id.equals("fails");
        };
        long before = System.currentTimeMillis();
        Object count = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> QueueDrainer.INSTANCE.drainQueue(app, "test", sender, continuation));
        // The successes are old, att4 and n00 to n22; fails is tried too, but its failure does not
        // count toward the 25.
        assertEquals("25 successful sends per drain", 25, count);
        assertEquals(26, sent.size());
        assertEquals("old", sent.get(0).id);
        assertEquals("attempt counted before the send", 5, sent.stream().filter(request -> request.id.equals("att4")).findFirst().get().attempts);
        for (String id : new String[]{"expired", "att5", "stale"}) {
            assertNull(id, row(id));
            await(id + " FAILED", () -> "FAILED".equals(status(id)) && posted("status", "\"" + id + "\"", "FAILED"));
        }
        assertNull(row("blank"));
        assertEquals("sending", row("inFlight").getState());
        QueuedSms fails = row("fails");
        assertEquals("queued", fails.getState());
        assertEquals(2, fails.getAttempts());
        // Subtracting the expected 120,000 ms backoff should land on a moment during the drain.
        long due = fails.getNextAttemptAt() - 120_000L;
        assertTrue(due >= before && due <= System.currentTimeMillis());
        // Left queued are the failed row, the untouched in-flight row and the seven newest rows
        // past the cap.
        assertEquals(List.of("fails", "inFlight", "n23", "n24", "n25", "n26", "n27", "n28", "n29"),
                queue().stream().map(QueuedSms::getMsgId).sorted().toList());
    }
}
