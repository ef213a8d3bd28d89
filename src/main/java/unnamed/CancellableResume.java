package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

/**
 * A continuation resumed once, by a value or by the cancellation of its job. The result goes to
 * getResult when it comes before the caller suspends, else to the delegate through dispatchResume.
 * Mode 2 is reusable: it parks itself in its DispatchedResumption for claimResumable.
 */
public class CancellableResume implements Continuation<Object> {
    public static final long stateOffset = UnsafeHolder.offset(CancellableResume.class, "state");
    public static final long decisionOffset = UnsafeHolder.offset(CancellableResume.class, "decision");
    static final int UNDECIDED = 536870911;
    static final int SUSPENDED = 1;
    static final int RESUMED = 2;
    public final int resumeMode;
    public final Continuation delegate;
    public final CoroutineContext context;
    public volatile int decision = UNDECIDED;
    public volatile Object state = ActiveState.INSTANCE;
    public volatile DisposableHandle parentHandle;

    public CancellableResume(int resumeMode, Continuation delegate) {
        this.resumeMode = resumeMode;
        this.delegate = delegate;
        this.context = delegate.getContext();
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    // A cancelled job resumes this continuation with its cancellation exception.
    public void initCancellability() {
        Job job = context.get(Job.Key);
        if (job != null) {
            parentHandle = job.invokeOnCompletion(true, true, cause -> {
                resumeWith(ResultKt.createFailure(job.getCancellationException()));
                return Unit.INSTANCE;
            });
        }
    }

    public Object getResult() {
        boolean suspended = UnsafeHolder.unsafe.compareAndSwapInt(this, decisionOffset, UNDECIDED, SUSPENDED);
        if (resumeMode == 2 && delegate instanceof DispatchedResumption) {
            UnsafeHolder.unsafe.compareAndSwapObject(delegate, DispatchedResumption.reusableOffset,
                    SmsGatewayUtils.reusableClaimedState, this);
        }
        if (suspended) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        Object result = state;
        ResultKt.throwOnFailure(result);
        return result;
    }

    // Only the first resume counts; later ones (a delay firing after a cancel) are dropped.
    @Override
    public void resumeWith(Object result) {
        if (!UnsafeHolder.unsafe.compareAndSwapObject(this, stateOffset, ActiveState.INSTANCE, result)) {
            return;
        }
        if (resumeMode != 2) {
            detachChild();
        }
        if (!UnsafeHolder.unsafe.compareAndSwapInt(this, decisionOffset, UNDECIDED, RESUMED)) {
            SmsGatewayUtils.dispatchResume(delegate, result);
        }
    }

    public void detachChild() {
        DisposableHandle handle = parentHandle;
        if (handle != null) {
            handle.dispose();
            parentHandle = null;
        }
    }
}
