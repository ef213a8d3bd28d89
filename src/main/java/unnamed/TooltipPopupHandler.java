package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Tooltips before API 26: shows the text in a popup below the anchor on long press, or after the
 * pointer hovers over it for a long-press timeout. One tooltip is pending and one showing at most.
 */
public final class TooltipPopupHandler implements View.OnLongClickListener, View.OnHoverListener {
    public static TooltipPopupHandler pendingHandler;
    public static TooltipPopupHandler activeHandler;
    public final View anchor;
    public final CharSequence text;
    public PopupWindow popup;
    private final Runnable showRunnable = this::show;
    private final Runnable hideRunnable = this::hide;

    public TooltipPopupHandler(View anchor, CharSequence text) {
        this.anchor = anchor;
        this.text = text;
        anchor.setOnLongClickListener(this);
        anchor.setOnHoverListener(this);
    }

    // Replacing the pending handler cancels its scheduled show.
    public static void setPendingHandler(TooltipPopupHandler handler) {
        if (pendingHandler != null) {
            pendingHandler.anchor.removeCallbacks(pendingHandler.showRunnable);
        }
        pendingHandler = handler;
        if (handler != null) {
            handler.anchor.postDelayed(handler.showRunnable, ViewConfiguration.getLongPressTimeout());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        show();
        return true;
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_HOVER_MOVE && activeHandler != this && pendingHandler != this) {
            setPendingHandler(this);
        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
            if (pendingHandler == this) {
                setPendingHandler(null);
            }
            hide();
        }
        return false;
    }

    public void show() {
        if (pendingHandler == this) {
            setPendingHandler(null);
        }
        if (activeHandler != null) {
            activeHandler.hide();
        }
        activeHandler = this;
        TextView label = new TextView(anchor.getContext());
        label.setText(text);
        popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAsDropDown(anchor);
        // Hides itself after the long-press tooltip time (2.5 s) unless hidden before.
        anchor.postDelayed(hideRunnable, 2500L);
    }

    public void hide() {
        anchor.removeCallbacks(hideRunnable);
        if (activeHandler == this) {
            activeHandler = null;
        }
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
