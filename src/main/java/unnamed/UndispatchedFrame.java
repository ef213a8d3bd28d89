package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

/**
 * The frame of a coroutine started undispatched on its caller's thread. A resumer that finds it
 * saves the thread context here; clearThreadContext drops it and tells whether it was still held.
 */
public class UndispatchedFrame implements CoroutineStackFrame {
    public final CoroutineStackFrame callerFrame;
    private final ThreadLocal<Object[]> savedContext = new ThreadLocal<>();

    public UndispatchedFrame(CoroutineStackFrame callerFrame) {
        this.callerFrame = callerFrame;
    }

    public void saveThreadContext(CoroutineContext context, Object oldValue) {
        savedContext.set(new Object[]{context, oldValue});
    }

    public boolean clearThreadContext() {
        boolean held = savedContext.get() != null;
        savedContext.remove();
        return held;
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        return callerFrame;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        return null;
    }
}
