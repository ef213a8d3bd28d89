/*
 * Drives the DataStore-style pieces one call at a time, with a continuation that ignores what it
 * receives. Covered are versioned file writes and refreshes through a state box, SharedPreferences
 * migrations with their clean-ups, and the box's update rules. Also covered are flow collectors
 * that filter or unwrap values, and an observer toggle. Each call returns its value directly, so
 * assertions follow straight after.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.*;
import java.io.File;
import java.util.*;
import kotlin.Unit;
import kotlin.coroutines.*;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.flow.FlowCollector;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** DataStore pieces (none suspends here: a plain continuation drives them). */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
  /**
   * It does nothing on resume, so any value a call produces must come back as its return value.
   */
  static final Continuation<Object> C = new Continuation<Object>() {
    public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
    public void resumeWith(Object result) { }
  };

  // Versioned writes go to the file (and box if published); a refresh re-reads it.
  @Test
  public void writeThenRefresh() throws Exception {
    File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "store");
    DatabaseHolder holder = new DatabaseHolder(file);
    FileSyncWriter writer = new FileSyncWriter(file);
    SimSlot slot = new SimSlot(0);
    MutableStateBox<Object> box = holder.getStateBox();
    // Publishing puts v1 into the box with version 1.
    SmsRetryWorker.INSTANCE.writeData(slot, holder, "v1", true, writer, C);
    ValueResult stored = (ValueResult) box.getValue();
    assertEquals(List.of("v1", 1), List.of(stored.getValue(), stored.version));
    SmsRetryWorker.INSTANCE.writeData(slot, holder, "v2", false, writer, C);
    // Writing v2 without publishing leaves the same v1 result in the box.
    assertSame(stored, box.getValue());
    DelegatingSuspendFunction refresh = new DelegatingSuspendFunction(holder, (byte) 2);
    // Mode 2 re-reads the file, picking up v2 with version 2.
    refresh.emit(null, C);
    stored = (ValueResult) box.getValue();
    assertEquals(List.of("v2", 2), List.of(stored.getValue(), stored.version));
    // Once the writer is marked closed, further writes throw.
    writer.getClosed().set(true);
    assertThrows(IllegalStateException.class, () -> writer.write("v3", C));
  }

  // Applying migrations queue a clean-up removing their keys, and an emptied file.
  @Test
  public void sharedPreferencesMigrationAndCleanUp() {
    Context ctx = RuntimeEnvironment.getApplication();
    SharedPreferences old = ctx.getSharedPreferences("old", Context.MODE_PRIVATE);
    old.edit().putString("a", "1").putString("b", "2").putString("c", "3").commit();
    List<Function1<Continuation<Object>, Object>> cleanUps = new ArrayList<>();
    // It sees only keys a and b, and appends them to the incoming data.
    PrefMigration some = new PrefMigration(ctx, "old", Set.of("a", "b"), (view, data, continuation) -> data + "+" + new TreeMap<>(view.getAll()));
    // Its key z is absent, so it must not run; its wrong result would otherwise show in the
    // output.
    PrefMigration none = new PrefMigration(ctx, "old", Set.of("z"), (view, data, continuation) -> "wrong");
    assertEquals("s+{a=1, b=2}", MigrationRunner.INSTANCE.run(List.of(none, some), (List) cleanUps, "s", C));
    // The first run queued exactly one clean-up, from some; running it deletes a and b.
    cleanUps.get(0).invoke(C);
    assertEquals(Set.of("c"), old.getAll().keySet());
    File xml = new File(ctx.getDataDir(), "shared_prefs/old.xml");
    // With c left, the file remains.
    assertTrue(xml.exists());
    // A null key set gives a view over every key.
    PrefMigration all = new PrefMigration(ctx, "old", null, (view, data, continuation) -> view.getAll());
    assertEquals(Map.of("c", "3"), MigrationRunner.INSTANCE.run(List.of(all), (List) cleanUps, null, C));
    cleanUps.get(1).invoke(C);
    // Cleaning up after the all-keys migration deletes the emptied file.
    assertFalse(xml.exists());
  }

  // Box versions; changed keys; event filter, result unwrapping; observer toggle counts.
  @Test
  public void boxCollectorsAndToggle() throws Throwable {
    MutableStateBox<Object> box = new MutableStateBox<>();
    ValueResult a = new ValueResult("a", 0, 1);
    // The failure is replaced by a, and b, built with the same numbers as a, does not replace it.
    for (ClosedResult result : new ClosedResult[] {new FailureResult(new Exception(), 5), a, new ValueResult("b", 0, 1)}) box.update(result);
    assertSame(a, box.getValue());
    box.update(ClosedMarker.INSTANCE);
    box.update(new ValueResult("c", 0, 9));
    // After ClosedMarker, even a later result leaves the box closed.
    assertSame(ClosedMarker.INSTANCE, box.getValue());

    List<Object> out = new ArrayList<>();
    FlowCollector<Object> sink = (value, continuation) -> out.add(value) ? Unit.INSTANCE : null;
    // Maps the names a, b and a to positions 0, 1 and 0.
    ChangedKeysCollector keys = new ChangedKeysCollector(new SharedHeader<>(), (FlowCollector) sink,
        new String[] {"a", "b", "a"}, new int[] {0, 1, 0});
    // Three emits give two sets: the repeat of {1, 1} emits nothing, and a change at position 0
    // reports a, which is mapped there twice but listed once.
    for (int[] positions : new int[][] {{1, 1}, {1, 1}, {2, 1}}) keys.emit(positions, C);
    DelegatingSuspendFunction events = new DelegatingSuspendFunction(sink, (byte) 0);
    // Mode 0 drops anything that is not ChangeEvent.
    events.emit("other", C);
    events.emit(ChangeEvent.INSTANCE, C);
    DelegatingSuspendFunction results = new DelegatingSuspendFunction(sink, (byte) 1);
    // Mode 1 unwraps a value result to its value.
    results.emit(new ValueResult("v", 0, 1), C);
    assertEquals(List.of(Set.of("a", "b"), Set.of("a"), ChangeEvent.INSTANCE, "v"), out);
    Exception boom = new Exception();
    // A failure result rethrows its own exception.
    assertSame(boom, assertThrows(Exception.class, () -> results.emit(new FailureResult(boom, 1), C)));

    CounterState state = new CounterState();
    state.setValue("x");
    AtomicCounterHolder observer = new AtomicCounterHolder();
    ObserverToggle toggle = new ObserverToggle(state, observer);
    // The sequence on, on, off, on ends with one active count and one observer count, and the
    // observer holds the state's value x.
    for (boolean on : new boolean[] {true, true, false, true}) toggle.activate(on);
    assertEquals(List.of(1, 1, "x"), List.of(state.activeCount, observer.count.get(), observer.latest));
  }
}
