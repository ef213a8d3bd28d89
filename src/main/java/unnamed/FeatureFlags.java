package unnamed;

import java.util.ArrayList;

import kotlin.ExceptionsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.ThreadContextElement;

/**
 * The service-running flag, the thread-context steps of a resume, and small stdlib hand-ons.
 */
public final class FeatureFlags {
    public static volatile boolean isServiceRunning;
    public static final StateMarker noThreadElements = new StateMarker("NO_THREAD_ELEMENTS", (byte) 1);

    /**
     * Installs the context's thread-context elements on this thread and returns their old states.
     * countOrElement is their number (see DispatchedResumption); with none there is nothing to do.
     */
    public static Object updateThreadContext(CoroutineContext context, Object countOrElement) {
        if (Integer.valueOf(0).equals(countOrElement)) {
            return noThreadElements;
        }
        ArrayList<Object[]> states = context.fold(new ArrayList<>(), (list, element) -> {
            if (element instanceof ThreadContextElement) {
                list.add(new Object[]{element, ((ThreadContextElement) element).updateThreadContext(context)});
            }
            return list;
        });
        return states.isEmpty() ? noThreadElements : states;
    }

    // Puts back the states updateThreadContext returned, last installed first.
    public static void restoreThreadContext(CoroutineContext context, Object oldValue) {
        if (oldValue == noThreadElements) {
            return;
        }
        ArrayList<Object[]> states = (ArrayList<Object[]>) oldValue;
        for (int i = states.size() - 1; i >= 0; i--) {
            ((ThreadContextElement) states.get(i)[0]).restoreThreadContext(context, states.get(i)[1]);
        }
    }

    public static void addSuppressed(Throwable exception, Throwable suppressed) {
        ExceptionsKt.addSuppressed(exception, suppressed);
    }

    public static long coerceIn(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
