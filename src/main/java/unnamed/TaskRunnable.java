/*
 * Packs many small deferred actions into one Runnable: run() casts first and second according to
 * type and performs the matching action. These include sending a message, notifying listeners
 * under a lock, finishing a job, completing a result holder, setting thread priority and policy
 * before a task, and cancelling work by UUID. Each type code must be paired with the argument
 * types its case casts to, or run() throws ClassCastException. The two-argument constructor uses
 * code 13, which falls to the default branch.
 */
package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.StrictMode;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/** Merged wrapper — byte field disambiguates type */
public final class TaskRunnable implements Runnable {
    /**
     * Codes 0 to 12 have their own cases; any other value takes the default branch.
     */
    public final byte type;
    public final Object first;
    public final Object second;
    /**
     * Stores the callback in first and the task in second, the reverse of the argument order.
     */
    public TaskRunnable(Runnable task, ReleaseCallback callback) { this.type = 13; this.second = task; this.first = callback; }
    public TaskRunnable(Object first, Object second, byte type) { this.type = type; this.first = first; this.second = second; }

    @Override public final void run() {
        switch (type) {
            case 12: { ((ConnectionRef)first).connection.send((Message)second, 3); break; }
            case 11: { ((TypefaceTarget)first).applyTypeface((Typeface)second); break; }
            case 10: {
                ListenerHolder holder = (ListenerHolder)first;
                Event event = (Event)second;
                // The list is walked under holder.lock with its size read once, and each listener
                // gets false as its second argument.
                synchronized(holder.lock) {
                    ArrayList listeners = holder.listeners;
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) { ((EventListener)listeners.get(i)).onEvent(event, false); }
                }
                break;
            }
            case 9: {
                JobService service = (JobInfoSchedulerService)first;
                // Passing false tells the scheduler the job needs no reschedule.
                service.jobFinished((JobParameters)second, false);
                break;
            }
            case 8: {
                Supplier supplier = (Supplier)first;
                Responder responder = (Responder)second;
                // Any Exception from compute or deliver goes to the responder's completer instead
                // of propagating.
                try { responder.deliver(supplier.compute()); }
                catch (Exception e) { responder.completer.setException(e); }
                break;
            }
            case 7: { ((IntentHandler)first).handle((Intent)second); break; }
            case 6: {
                Callable callable = (Callable)first;
                CompletionSource completer = ((Responder)second).completer;
                try { completer.setResult(callable.call()); }
                catch (Exception e) { completer.setException(e); }
                break;
            }
            case 5: {
                ThreadConfig config = (ThreadConfig)first;
                Runnable task = (Runnable)second;
                // The priority applies to whichever thread runs this task and stays set after the
                // task returns; so does the StrictMode policy.
                android.os.Process.setThreadPriority(config.priority);
                StrictMode.ThreadPolicy policy = config.policy;
                // A null policy leaves the thread's current StrictMode policy unchanged.
                if (policy != null) StrictMode.setThreadPolicy(policy);
                task.run();
                break;
            }
            case 4: {
                List subscriptions = (List)first;
                EventContext eventContext = (EventContext)second;
                for (Object item : subscriptions) {
                    Subscription subscription = (Subscription)item;
                    Object event = eventContext.event;
                    EventMatcher matcher = subscription.matcher;
                    // A matching event yields Present with the matcher's value; otherwise the
                    // shared Absent instance is passed on.
                    Maybe result = matcher.matches(event) ? new Present(matcher.value()) : Absent.INSTANCE;
                    subscription.consumer.accept(result);
                }
                break;
            }
            case 3: {
                DeferredQueue queue = (DeferredQueue)first;
                ValueProvider provider = (ValueProvider)second;
                synchronized (queue) {
                    // While ready is null the provider itself is queued. Once ready exists, the
                    // provider's value is fetched at once and appended, all under the queue's
                    // monitor.
                    if (queue.ready == null) queue.pending.add(provider);
                    else queue.ready.add(provider.get());
                }
                break;
            }
            case 2: {
                ProviderHolder holder = (ProviderHolder)first;
                ValueProvider provider = (ValueProvider)second;
                // Only the first provider is accepted; once state is no longer UNSET, the call
                // fails with the message below.
                if (holder.state == ProviderHolder.UNSET) {
                    synchronized (holder) { holder.pending = null; holder.state = provider; }
                } else CoroutineErrors.fail("provide() can be called only once.");
                break;
            }
            case 1: {
                WorkController controller = (WorkController)first;
                // Work is cancelled by the string form of the UUID.
                String uuid = ((UUID)second).toString();
                WorkCancellation.cancelWork(controller, uuid);
                break;
            }
            case 0: {
                ReleaseCallback callback = (ReleaseCallback)first;
                Runnable task = (Runnable)second;
                // release runs even when the task throws, and the exception still propagates.
                try { task.run(); } finally { callback.release(); }
                break;
            }
            default: { // built by TaskRunnable(Runnable, ReleaseCallback)
                Runnable task = (Runnable)second;
                ReleaseCallback callback = (ReleaseCallback)first;
                try { task.run(); } finally { callback.release(); }
            }
        }
    }
}
