package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * A delayed step of ForwardingTouchListener's gesture. Kind 0 (after the tap timeout) keeps the
 * parent from intercepting; kind 1 (after the long-press timeout) starts forwarding to the popup.
 */
public final class PendingAction implements Runnable {
    public final ForwardingTouchListener listener;
    public final byte kind;

    public PendingAction(ForwardingTouchListener listener, byte kind) {
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void run() {
        View source = listener.source;
        if (kind == 0) {
            source.getParent().requestDisallowInterceptTouchEvent(true);
            return;
        }
        listener.cancelPendingTasks();
        // A held press opens the popup like a drag out of the view; the source gets a cancel.
        if (source.isEnabled() && listener.onForwardingStarted()) {
            source.getParent().requestDisallowInterceptTouchEvent(true);
            long now = SystemClock.uptimeMillis();
            MotionEvent cancelEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            source.onTouchEvent(cancelEvent);
            cancelEvent.recycle();
            listener.forwarding = true;
        }
    }
}
