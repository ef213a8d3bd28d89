package unnamed;

import static org.junit.Assert.*;
import static unnamed.SmsGatewayUtils.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.os.Process;
import java.io.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;
import kotlinx.coroutines.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Small pieces. */
@RunWith(RobolectricTestRunner.class)
public class SmallPiecesTest {
  // TaskRunnable kinds; StopWorkRunnable stops a worker only when it may.
  @Test
  public void taskAndStopWorkRunnables() {
    List<Object> log = new ArrayList<>();
    Runnable throwing = () -> { throw new IllegalStateException(); };
    ReleaseCallback release = () -> log.add("released");
    assertThrows(IllegalStateException.class, new TaskRunnable(throwing, release)::run);
    assertThrows(IllegalStateException.class, new TaskRunnable(release, throwing, (byte) 0)::run);
    assertEquals(2, log.size());
    ProviderHolder holder = new ProviderHolder();
    ValueProvider provider = () -> "p";
    new TaskRunnable(holder, provider, (byte) 2).run();
    assertSame(provider, holder.state);
    assertThrows(IllegalStateException.class, new TaskRunnable(holder, provider, (byte) 2)::run);
    DeferredQueue queue = new DeferredQueue();
    new TaskRunnable(queue, provider, (byte) 3).run();
    queue.ready = new HashSet<>();
    new TaskRunnable(queue, provider, (byte) 3).run();
    assertEquals(List.of(Set.of(provider), Set.of("p")), List.of(queue.pending, queue.ready));

    WorkProcessor processor = new WorkProcessor();
    WorkSpec spec = new WorkSpec("w");
    WorkerWrapper worker = new WorkerWrapper(new CompletableFuture<>());
    processor.enqueuedWorkers.put("w", worker);
    processor.dependentWorkSpecs.put("w", new HashSet<>(Set.of(spec)));
    new StopWorkRunnable(processor, spec, false, 7).run();
    processor.runningWorkers.put("w", processor.enqueuedWorkers.remove("w"));
    new StopWorkRunnable(processor, new WorkSpec("w"), false, 7).run();
    assertEquals(-256, worker.stopReason);
    new StopWorkRunnable(processor, spec, false, 7).run();
    assertTrue(worker.stopReason == 7 && worker.future.isCancelled() && processor.runningWorkers.isEmpty());
    processor.enqueuedWorkers.put("w", worker);
    new StopWorkRunnable(processor, spec, true, 3).run();
    assertEquals(3, worker.stopReason);
  }

  // Lines are read one ahead, the end is sticky; a destroyed lifecycle cancels the scope.
  @Test
  public void linesAndLifecycle() throws Exception {
    LineIterator lines = new LineIterator(new ReaderHolder(new BufferedReader(new StringReader("a\nb"))));
    assertTrue(lines.hasNext() && lines.hasNext());
    assertEquals("a b", lines.next() + " " + lines.next());
    assertFalse(lines.hasNext() || lines.hasNext());

    LifecycleRegistry registry = new LifecycleRegistry(null);
    Job job = JobKt.Job(null);
    registry.addObserver(new LifecycleBinding(registry, job));
    registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
    assertTrue(job.isActive());
    registry.handleLifecycleEvent(LifecycleEvent.ON_DESTROY);
    assertTrue(job.isCancelled() && registry.observers.isEmpty());
    Job late = JobKt.Job(null);
    new LifecycleBinding(registry, late);
    assertTrue(late.isCancelled());
  }

  // A tree deleted, its folders too; close failures; app ops: denied -1, refused op -2.
  @Test
  public void filesAndAppOps() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File dir = new File(app.getCacheDir(), "tree/sub"), file = new File(dir, "f");
    dir.mkdirs();
    file.createNewFile();
    assertTrue(deleteRecursively(dir.getParentFile()));
    assertTrue(!file.exists() && !dir.getParentFile().exists());
    Closeable bad = () -> { throw new IOException("close"); };
    assertThrows(IOException.class, () -> closeSafely(bad, null));
    Exception pending = new Exception();
    closeSafely(bad, pending);
    assertEquals("close", pending.getSuppressed()[0].getMessage());

    String sms = Manifest.permission.SEND_SMS;
    assertEquals(-1, checkAppOp(app, sms));
    shadowOf(app).grantPermissions(sms);
    assertEquals(0, checkAppOp(app, sms));
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SEND_SMS,
        Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
    assertEquals(-2, checkAppOp(app, sms));
  }
}
