package unnamed;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

/**
 * The frame of a coroutine dispatched on its own; the search for an undispatched frame stops here.
 */
public class DispatchedFrame implements CoroutineStackFrame {
    public final CoroutineStackFrame callerFrame;

    public DispatchedFrame(CoroutineStackFrame callerFrame) {
        this.callerFrame = callerFrame;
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
