// Stand-in for androidx.core.widget.NestedScrollView (AndroidX core): a vertical scroll view with
// only the members this app calls (fling, the vertical scroll factor and the fling scroller).
package androidx.core.widget;

import android.content.Context;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

public class NestedScrollView extends FrameLayout {
    public OverScroller mScroller;

    public NestedScrollView(Context context) {
        super(context);
        mScroller = new OverScroller(context);
    }

    // Starts a vertical fling (px/s) within the child's scroll range; computeScroll moves the view.
    public void fling(int velocityY) {
        if (getChildCount() > 0) {
            int range = Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
            mScroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, range);
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // Pixels scrolled per unit of a vertical scroll event's axis value.
    public float getVerticalScrollFactorCompat() {
        return ViewConfiguration.get(getContext()).getScaledVerticalScrollFactor();
    }
}
