/*
 * Exercises the coroutine plumbing in SmsGatewayUtils directly from Java: delays and their
 * rounding, resuming through a dispatcher, reusing a parked cancellable continuation, merging
 * contexts and conflating flows. Suspending calls either run inside runBlocking or get hand-made
 * continuations from cont, whose results land in plain lists. Results passed to resumeWith are raw
 * Result values, so failures are read with ResultUtils.exceptionOrNull.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.SmsGatewayUtils.*;

import java.util.*;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import kotlin.Unit;
import kotlin.coroutines.*;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.time.*;
import kotlinx.coroutines.*;
import kotlinx.coroutines.flow.*;
import org.junit.Test;

/** Coroutine helpers of SmsGatewayUtils. */
public class CoroutineHelpersTest {
  static final CoroutineDispatcher UN = Dispatchers.getUnconfined();
  static final CoroutineContext E = EmptyCoroutineContext.INSTANCE;
  /**
   * The marker a suspending call returns in place of a value when it has suspended.
   */
  static final Object SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();

  /**
   * Wraps a continuation that reports the given context and hands each raw result to onResume.
   */
  static ResumableContinuation cont(CoroutineContext ctx, Consumer<Object> onResume) {
    return new ResumableContinuation(new Continuation<Object>() {
      public CoroutineContext getContext() { return ctx; }
      public void resumeWith(Object result) { onResume.accept(result); }
    });
  }

  /**
   * Converts a nanosecond count to the whole milliseconds a delay would wait.
   */
  static long ms(long nanos) { return toDelayMillis(DurationKt.toDuration(nanos, DurationUnit.NANOSECONDS)); }

  // A delay suspends; the delay thread resumes it on the caller's loop.
  @Test
  public void delaySuspendsAndResumes() throws Exception {
    long start = System.nanoTime();
    assertSame(Unit.INSTANCE, BuildersKt.runBlocking(E, (scope, continuation) ->
        delayDuration(DurationKt.toDuration(30, DurationUnit.MILLISECONDS), new ResumableContinuation(continuation))));
    // At least the 30 ms requested must have passed before runBlocking returns.
    assertTrue(System.nanoTime() - start >= 30_000_000L);
  }

  // Rounds up to ms; an endless delay waits for cancel; a cancelled job fails at once.
  @Test
  public void delayRoundingAndCancellation() {
    // Minus 5 ms clamps to 0, 1 ns and exactly 1 ms both give 1, and 1 ms plus 1 ns rounds up to
    // 2.
    assertEquals(List.of(0L, 1L, 1L, 2L), List.of(ms(-5_000_000), ms(1), ms(1_000_000), ms(1_000_001)));
    // Long.MAX_VALUE milliseconds stays Long.MAX_VALUE rather than overflowing.
    assertEquals(Long.MAX_VALUE, toDelayMillis(DurationKt.toDuration(Long.MAX_VALUE, DurationUnit.MILLISECONDS)));
    List<Object> got = new ArrayList<>();
    Job job = JobKt.Job(null);
    assertSame(SUSPENDED, delay(Long.MAX_VALUE, cont(job, got::add)));
    job.cancel(null);
    // Cancelling the job resumes the suspended delay with a CancellationException as its failure.
    assertTrue(ResultUtils.exceptionOrNull(got.get(0)) instanceof CancellationException);
    assertThrows(CancellationException.class, () -> delay(10, cont(job, got::add)));
  }

  // Nested unconfined resumes queue; dispatch when needed; a cancelled job gets its cause.
  @Test
  public void resumeDispatch() {
    List<Object> order = new ArrayList<>();
    DispatchedResumption inner = new DispatchedResumption(UN, cont(UN, result -> order.add("inner " + result)));
    dispatchResume(new DispatchedResumption(UN, cont(UN, result -> {
      order.add("outer start");
      // This resume starts while the outer one is still running, so it waits until the outer
      // callback returns.
      dispatchResume(inner, "x");
      order.add("outer end");
    })), "y");
    assertEquals(List.of("outer start", "outer end", "inner x"), order);
    List<Runnable> queue = new ArrayList<>();
    // isDispatchNeeded is not overridden, so every resume goes through dispatch, which here only
    // stores the block.
    CoroutineDispatcher queued = new CoroutineDispatcher() {
      public void dispatch(CoroutineContext context, Runnable block) { queue.add(block); }
    };
    order.clear();
    dispatchResume(new DispatchedResumption(queued, cont(queued, order::add)), "v");
    // Nothing is delivered until the stored block runs.
    assertEquals(List.of(), order);
    queue.get(0).run();
    Job job = JobKt.Job(null);
    job.cancel(null);
    // The job in this context is already cancelled, so w is replaced by a CancellationException.
    dispatchResume(new DispatchedResumption(UN, cont(UN.plus(job), order::add)), "w");
    assertEquals("v", order.get(0));
    assertTrue(ResultUtils.exceptionOrNull(order.get(1)) instanceof CancellationException);
  }

  // A parked continuation is claimed again, reset, unless completed with a token.
  @Test
  public void claimResumableReuse() {
    List<Object> got = new ArrayList<>();
    ResumableContinuation continuation = cont(UN, got::add);
    // For an unconfined context, intercepting yields a DispatchedResumption, which claimResumable
    // can reuse.
    DispatchedResumption resumption = (DispatchedResumption) intercepted(continuation);
    CancellableResume first = claimResumable(resumption);
    assertSame(SUSPENDED, first.getResult());
    first.resumeWith("v");
    assertEquals(List.of("v"), got);
    // After completing, a second claim hands back the same object with its state reset to active.
    assertSame(first, claimResumable(resumption));
    assertSame(ActiveState.INSTANCE, first.state);
    first.getResult();
    // Once it is completed with a token, the parked object is not reused and a fresh one is
    // claimed.
    first.state = new CompletedResume("token");
    assertNotSame(first, claimResumable(resumption));
  }

  static final CoroutineContext.Key<Copied> KEY = new CoroutineContext.Key<Copied>() {};

  /**
   * A context element that counts how many times it was copied for a child; merging always keeps
   * the added element.
   */
  static final class Copied extends AbstractCoroutineContextElement implements CopyableThreadContextElement<Object> {
    final int copies;
    Copied(int copies) { super(KEY); this.copies = copies; }
    public CopyableThreadContextElement<Object> copyForChild() { return new Copied(copies + 1); }
    public CoroutineContext mergeForChild(CoroutineContext.Element added) { return added; }
    public Object updateThreadContext(CoroutineContext context) { return null; }
    public void restoreThreadContext(CoroutineContext context, Object old) { }
  }

  // The added context wins, copyable elements are copied; conflate drops all but the newest, or fuses.
  @Test
  public void mergeContextsAndConflate() throws Exception {
    CoroutineContext parent = new CoroutineName("a").plus(UN), added = new CoroutineName("b");
    assertEquals("b", mergeContexts(parent, added, true).get(CoroutineName.Key).getName());
    CoroutineContext merged = mergeContexts(parent.plus(new Copied(0)), added, true);
    // The name comes from added, the copy count rises from 0 to 1, and the parent's dispatcher
    // remains.
    assertEquals(List.of("b", 1, UN), List.of(merged.get(CoroutineName.Key).getName(), merged.get(KEY).copies, merged.get(CoroutineDispatcher.Key)));
    // Of five values emitted back to back, the collector sees only the first and the last.
    assertEquals(List.of(1, 5), BuildersKt.runBlocking(E, (scope, continuation) -> FlowKt.toList(
        conflate(FlowKt.flowOf(new Object[] {1, 2, 3, 4, 5})), new ArrayList<>(), continuation)));
    MutableStateFlow state = StateFlowKt.MutableStateFlow(0);
    // A state flow already conflates, so conflate returns the same instance.
    assertSame(state, conflate(state));
  }
}
