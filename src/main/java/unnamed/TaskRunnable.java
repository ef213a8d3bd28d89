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
     * The type selects the branch in run() and how first and second are cast. A mismatched pair
     * throws ClassCastException.
     */
    public final byte type;
    public final Object first;
    public final Object second;
    /**
     * This stores type 13, which falls to the default branch. It places the callback in first and
     * the runnable in second, the same layout as type 0.
     */
    public TaskRunnable(Runnable r, ReleaseCallback cb) { this.type = 13; this.second = r; this.first = cb; }
    public TaskRunnable(Object first, Object second, byte type) { this.type = type; this.first = first; this.second = second; }

    @Override public final void run() {
        switch (type) {
            case 12: { ((Connection)((ConnectionRef)first).connection).send((Message)second, 3); break; }
            case 11: { ((TypefaceTarget)first).applyTypeface((Typeface)second); break; }
            case 10: {
                ListenerHolder l = (ListenerHolder)first;
                Event event = (Event)second;
                // Listeners run while the lock is held. The size is read once, so removing a
                // listener during the loop would overrun the list.
                synchronized(l.lock) {
                    ArrayList listeners = l.listeners;
                    int size = listeners.size();
                    for (int i = 0; i < size; i++) { ((EventListener)listeners.get(i)).onEvent(event, false); }
                }
                break;
            }
            case 9: {
                JobService service = (JobInfoSchedulerService)first;
                // Passing false means the job is not rescheduled.
                service.jobFinished((JobParameters)second, false);
                break;
            }
            case 8: {
                Supplier s = (Supplier)first;
                Responder r = (Responder)second;
                // Exceptions from compute() and from deliver() both complete the completer
                // exceptionally.
                try { r.deliver(s.compute()); }
                catch (Exception e) { r.completer.setException(e); }
                break;
            }
            case 7: { ((IntentHandler)first).handle((Intent)second); break; }
            case 6: {
                Callable c = (Callable)first;
                CompletionSource comp = (Completer)((Responder)second).completer;
                try { comp.setResult(c.call()); }
                catch (Exception e) { comp.setException(e); }
                break;
            }
            case 5: {
                ThreadConfig f = (ThreadConfig)first;
                Runnable task = (Runnable)second;
                // The priority and policy stay on the current thread after the task finishes. A
                // null policy leaves the existing one in place.
                android.os.Process.setThreadPriority(f.priority);
                StrictMode.ThreadPolicy po = f.policy;
                if (po != null) StrictMode.setThreadPolicy(po);
                task.run();
                break;
            }
            case 4: {
                List subs = (List)first;
                EventContext evt = (EventContext)second;
                for (Object sub : subs) {
                    Subscription sb = (Subscription)sub;
                    Object current = evt.event;
                    EventMatcher matcher = sb.matcher;
                    // Each subscriber receives either Present holding the matcher's value or
                    // Absent.
                    Maybe ev = matcher.matches(current) ? new Present(matcher.value()) : Absent.INSTANCE;
                    Consumer c = sb.consumer;
                    c.accept(ev);
                }
                break;
            }
            case 3: {
                DeferredQueue dq = (DeferredQueue)first;
                ValueProvider t = (ValueProvider)second;
                synchronized (dq) {
                    // Until ready is set, providers are queued unevaluated. After that they are
                    // evaluated immediately.
                    if (dq.ready == null) dq.pending.add(t);
                    else dq.ready.add(t.get());
                }
                break;
            }
            case 2: {
                ProviderHolder holder = (ProviderHolder)first;
                ValueProvider node = (ValueProvider)second;
                if (holder.state == ProviderHolder.UNSET) {
                    synchronized (holder) { holder.pending = null; holder.state = node; }
                } else CoroutineErrors.fail("provide() can be called only once.");
                break;
            }
            case 1: {
                WorkController controller = (WorkController)first;
                String uuid = ((UUID)second).toString();
                WorkCancellation.cancelWork(controller, uuid);
                break;
            }
            case 0: {
                ReleaseCallback cb = (ReleaseCallback)first;
                Runnable r = (Runnable)second;
                // release() runs even when the task throws.
                try { r.run(); } finally { cb.release(); }
                break;
            }
            default: { // built by TaskRunnable(Runnable, ReleaseCallback)
                Runnable r = (Runnable)second;
                ReleaseCallback cb = (ReleaseCallback)first;
                try { r.run(); } finally { cb.release(); }
            }
        }
    }
}
