/*
 * Forwards animation settings to a view's ViewPropertyAnimator through a weak reference, so
 * holding the wrapper does not keep the view alive. Every call silently does nothing once the view
 * has been collected. Settings from separate calls accumulate on the animator returned by
 * view.animate().
 */
package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

public final class ViewAnimatorWrapper {
    public final WeakReference viewRef;

    public ViewAnimatorWrapper(View view) {
        this.viewRef = new WeakReference(view);
    }

    public final void alpha(float alpha) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().alpha(alpha);
        }
    }

    public final void cancel() {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public final void duration(long durationMs) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().setDuration(durationMs);
        }
    }

    public final void listener(ViewPropertyListener viewPropertyListener) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            if (viewPropertyListener != null) {
                // The listener is wrapped together with the view; passing null clears any listener
                // set earlier on the animator.
                view.animate().setListener(new AnimatorListenerAdapter2(viewPropertyListener, view));
            } else {
                view.animate().setListener(null);
            }
        }
    }

    public final void translationY(float translationY) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().translationY(translationY);
        }
    }
}
