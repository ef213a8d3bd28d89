/*
 * Layout parameters for a child view that add an order value and a growth amount to the base size
 * and margin settings.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ItemLayoutParams extends BaseLayoutParams {
    public int order;

    public int flexGrowth;

    public ItemLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only this constructor assigns order -1 and flexGrowth 0; the other constructors here leave
     * both fields unassigned.
     */
    public ItemLayoutParams(int width, int height) {
        super(width, height);
        this.order = -1;
        this.flexGrowth = 0;
    }

    public ItemLayoutParams(ViewGroup.LayoutParams params) {
        super(params);
    }

    public ItemLayoutParams(ViewGroup.MarginLayoutParams params) {
        super(params);
    }
}
