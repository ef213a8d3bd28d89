package unnamed;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.prisania.sms.AppDatabase;
import com.prisania.sms.QueuedSms;
import java.util.ArrayList;
import java.util.List;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app database, its DAOs and clearAllTables; the schema readers and name checks. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * The tables clearAllTables must empty; outbox gets two rows here and the others one each.
     */
    private static final String[] TABLES = {"mobile_numbers", "sms_queue", "outbox", "seen_msgs"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void daosStoreRowsAndClearAllTablesEmptiesAllFour() throws Throwable {
        AppDatabase db = AppDatabaseHolder.getInstance(app);
        // Clears first, on a worker thread since the main thread is refused, so every count starts
        // from zero.
        onWorker(db::clearAllTables);
        assertTrue(db.getSmsQueueDao().insert(new QueuedSms(0, "q-1", "+15550001111", "text", 1, 1000L, 0, "queued", 1000L, 0L)) > 0);
        db.getOutboxDao().insert("o-1", "{\"n\":1}");
        db.getOutboxDao().insert("o-2", "{\"n\":2}");
        // loadOldest(1) returns only the first payload inserted.
        assertEquals(List.of("{\"n\":1}"), new ArrayList<>(db.getOutboxDao().loadOldest(1).values()));
        db.getSeenMsgDao().upsert("s-1", "QUEUED", 1L);
        // A second upsert for s-1 updates the same row to SENT instead of adding one.
        db.getSeenMsgDao().upsert("s-1", "SENT", 2L);
        assertEquals(1, db.getConnection().queryLong("SELECT COUNT(*) FROM seen_msgs WHERE status = 'SENT'"));
        // markSeen returns false for an id that is already stored.
        assertFalse("seen before", db.getSeenMsgDao().markSeen("s-1", 3L));
        // recipient tracking: a number is stored once and found; a blank one is neither stored nor found
        assertEquals(List.of(true, false, false), List.of(track("+15550001111"), track("+15550001111"), track(" ")));
        assertTrue(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> new NotificationParams(app, (byte) 0).checkNumberExists("+15550001111", continuation)));
        for (String table : TABLES) assertEquals(table, table.equals("outbox") ? 2 : 1, count(db, table));

        assertThrows(IllegalStateException.class, db::clearAllTables); // on the main thread
        onWorker(() -> assertThrows(IllegalStateException.class,
                () -> RoomTransactionHelper.perform(db, false, true, connection -> { db.clearAllTables(); return null; })));
        assertEquals(1, count(db, "sms_queue"));
        onWorker(db::clearAllTables);
        for (String table : TABLES) assertEquals(table, 0, count(db, table));
    }

    @Test
    public void schemaReadersAndNameChecks() {
        SqlConnection mem = new SqlConnection(SQLiteDatabase.create(null));
        mem.database.execSQL("CREATE TABLE p (a, b, c, PRIMARY KEY (a, b))");
        mem.database.execSQL("CREATE TABLE k (x, y, z, FOREIGN KEY (x, y) REFERENCES p (a, b), FOREIGN KEY (z) REFERENCES p (c))");
        List<String> keys = new ArrayList<>();
        // Rows come ordered by key id, then sequence; as the expected list shows, the key on z has
        // id 0, ahead of the key on x and y.
        for (Object row : SmsGatewayUtils.readForeignKeys(mem.prepare("PRAGMA foreign_key_list(k)"))) {
            ForeignKeyEntry key = (ForeignKeyEntry) row;
            keys.add(key.id + "." + key.sequence + " " + key.from + ">" + key.to);
        }
        assertEquals(List.of("0.0 z>c", "1.0 x>a", "1.1 y>b"), keys);
        mem.database.execSQL("CREATE UNIQUE INDEX ix ON p (b DESC, a)");
        IndexInfo index = SmsGatewayUtils.readIndexInfo(mem, "ix", true);
        assertEquals(List.of("b", "a"), index.columns); // the rowid entry is left out
        // Orders follow the index definition, and a column without DESC reads as ASC.
        assertEquals(List.of("DESC", "ASC"), index.orders);

        // the open check refuses a mobile_numbers without a unique number
        SQLiteDatabase bad = app.openOrCreateDatabase("bad.db", Context.MODE_PRIVATE, null);
        bad.execSQL("CREATE TABLE mobile_numbers (id INTEGER PRIMARY KEY, number TEXT)");
        // With version 1 set, opening does not create the schema, so the existing table goes
        // through the check.
        bad.setVersion(1);
        bad.close();
        Exception e = assertThrows(IllegalStateException.class,
                new DatabaseOpenHelper(app, "bad.db", new DatabaseOpenDelegate(null))::getWritableDatabase);
        assertTrue(e.getMessage().contains("unique"));

        // A blank name is rejected.
        assertThrows(IllegalArgumentException.class, () -> SmsGatewayUtils.buildDatabase(app, AppDatabase.class, " "));
        assertThrows(IllegalArgumentException.class, () -> SmsGatewayUtils.buildDatabase(app, AppDatabase.class, null));
        // Also rejected are null and :memory:, the in-memory name.
        assertThrows(IllegalArgumentException.class, () -> SmsGatewayUtils.buildDatabase(app, AppDatabase.class, ":memory:"));

        NotificationParams named = new NotificationParams(new DatabaseOpenHelper(app, "n.db", new DatabaseOpenDelegate(null)));
        assertNotNull(named.openDatabase(app.getDatabasePath("n.db").getPath())); // same file name
        // A file name other than the helper's own is refused.
        assertThrows(IllegalStateException.class, () -> named.openDatabase("other.db"));
        NotificationParams memory = new NotificationParams(new DatabaseOpenHelper(app, null, new DatabaseOpenDelegate(null)));
        // A helper with no name accepts only :memory:.
        assertThrows(IllegalStateException.class, () -> memory.openDatabase("n.db"));
        assertNotNull(memory.openDatabase(":memory:"));
    }

    private boolean track(String number) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> SmsSender.Companion.trackRecipient(app, number, continuation));
    }

    private static long count(AppDatabase db, String table) {
        // Backticks quote the table name.
        return db.getConnection().queryLong("SELECT COUNT(*) FROM `" + table + "`");
    }

    /**
     * Lets the worker body throw checked exceptions.
     */
    private interface Body {
        void run() throws Throwable;
    }

    /** Runs [body] on a worker thread and rethrows what it threw. */
    private static void onWorker(Body body) throws Throwable {
        // A one-slot array carries the worker's throwable back, since a lambda cannot assign a
        // local.
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        // join waits for the worker, so its failure is visible here and rethrown on the test
        // thread.
        thread.join();
        if (failure[0] != null) throw failure[0];
    }
}
