package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.ThreadContextElement;

/**
 * A continuation bound to its dispatcher: a resume that needs dispatching runs later as this task.
 * The reusable slot parks a reusable CancellableResume between suspensions (claimResumable).
 */
public final class DispatchedResumption implements Continuation<Object>, Runnable {
    public static final long reusableOffset = UnsafeHolder.offset(DispatchedResumption.class, "reusableContinuation");
    public final CoroutineDispatcher dispatcher;
    public final ResumableContinuation continuation;
    public Object state = SmsGatewayUtils.undefinedState;
    public int resumeMode;
    // The number of thread-context elements in the context.
    public final Object countOrElement;
    public volatile Object reusableContinuation;

    public DispatchedResumption(CoroutineDispatcher dispatcher, ResumableContinuation continuation) {
        this.dispatcher = dispatcher;
        this.continuation = continuation;
        this.countOrElement = continuation.getContext().fold(0,
                (count, element) -> element instanceof ThreadContextElement ? count + 1 : count);
    }

    @Override
    public CoroutineContext getContext() {
        return continuation.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        if (dispatcher.isDispatchNeeded(getContext())) {
            state = result;
            resumeMode = 0;
            dispatcher.dispatch(getContext(), this);
        } else {
            continuation.resumeWith(result);
        }
    }

    // Resumes with the stored state under the context's thread elements; in mode 1 a job that is
    // no longer active gives its cancellation exception instead.
    @Override
    public void run() {
        Object pendingState = state;
        state = SmsGatewayUtils.undefinedState;
        CoroutineContext context = getContext();
        Job job = resumeMode == 1 ? context.get(Job.Key) : null;
        Object result = job != null && !job.isActive() ? ResultKt.createFailure(job.getCancellationException())
                : pendingState instanceof FailedState ? ResultKt.createFailure(((FailedState) pendingState).cause) : pendingState;
        Object oldValue = FeatureFlags.updateThreadContext(context, countOrElement);
        try {
            continuation.resumeWith(result);
        } catch (Throwable e) {
            handleFatalException(e);
        } finally {
            FeatureFlags.restoreThreadContext(context, oldValue);
        }
    }

    public void handleFatalException(Throwable exception) {
        CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), exception);
    }
}
