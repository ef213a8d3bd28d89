package unnamed;

import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup window showing a PopupListView, which takes the touches ForwardingTouchListener forwards.
 */
public class Popup extends PopupWindow {
    public Popup(PopupListView list) {
        super(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public PopupListView getContentView() {
        return (PopupListView) super.getContentView();
    }
}
