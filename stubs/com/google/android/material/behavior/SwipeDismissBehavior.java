// Stand-in for Material's com.google.android.material.behavior.SwipeDismissBehavior: only the
// members this app calls (which views it may dismiss, the swipe direction and the dismiss listener).
package com.google.android.material.behavior;

import android.view.View;

public class SwipeDismissBehavior<V extends View> {
    // 0 = start to end, 1 = end to start, 2 = either way.
    public int swipeDirection;
    public OnDismissListener listener;

    public interface OnDismissListener {
        void onDismiss(View view);
    }

    // Only a visible view can be swiped away.
    public boolean canSwipeDismissView(View view) {
        return view.getVisibility() == View.VISIBLE;
    }
}
