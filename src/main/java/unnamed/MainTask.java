package unnamed;

import java.lang.ref.Reference;

import kotlin.jvm.functions.Function2;

/**
 * Posted to the main thread after the log buffer changed as a whole (kind 1: upload summary,
 * 2: cleared, 3: lines marked synced). Calls the log listener with two nulls, which asks it to
 * reload Logger2.getLogLines().
 */
public final class MainTask implements Runnable {
    public final byte kind;

    public MainTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        Reference listenerRef = Logger2.logListener;
        Function2 listener = listenerRef != null ? (Function2) listenerRef.get() : null;
        if (listener != null) {
            listener.invoke(null, null);
        }
    }
}
