package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A popup's list that follows a gesture forwarded from another view: the item under the pointer
 * is pressed, and lifting the pointer over an item clicks it.
 */
public class PopupListView extends ListView {
    public View pressedItem;

    public PopupListView(Context context) {
        super(context);
    }

    // Returns whether forwarding should go on: false once the gesture ends or the pointer is gone.
    public boolean forwardTouch(MotionEvent event, int pointerId) {
        int action = event.getActionMasked();
        int index = event.findPointerIndex(pointerId);
        int position = index < 0 ? INVALID_POSITION
                : pointToPosition((int) event.getX(index), (int) event.getY(index));
        View item = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        if (pressedItem != null) {
            pressedItem.setPressed(false);
        }
        pressedItem = null;
        if (index < 0 || action == MotionEvent.ACTION_CANCEL) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (item != null) {
                performItemClick(item, position, getItemIdAtPosition(position));
            }
            return false;
        }
        if (item != null) {
            item.setPressed(true);
            pressedItem = item;
        }
        return true;
    }
}
