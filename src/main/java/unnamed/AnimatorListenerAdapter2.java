/*
 * Adapts Animator callbacks for a ViewPropertyListener. Each start, end and cancel is passed on
 * together with the view given at construction.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Passes a ViewPropertyAnimator's events on to a ViewPropertyListener, with the animated view.
 */
public final class AnimatorListenerAdapter2 extends AnimatorListenerAdapter {
    public final ViewPropertyListener listener;
    /**
     * Passed with every callback, because Animator's own callbacks do not name the animated view.
     */
    public final View view;

    public AnimatorListenerAdapter2(ViewPropertyListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        listener.onAnimationStart(view);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        listener.onAnimationEnd(view);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        listener.onAnimationCancel(view);
    }
}
