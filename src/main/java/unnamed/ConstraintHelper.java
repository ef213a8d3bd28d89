package unnamed;

import android.content.Context;
import android.view.View;

/**
 * A view that lays out no content of its own but drives a widget of the constraint solver.
 */
public abstract class ConstraintHelper extends View {
    public ConstraintHelper(Context context) {
        super(context);
    }

    // Applies the layout direction (true is right-to-left) to the helper's widget.
    public abstract void resolveRtl(LayoutWidget widget, boolean isRtl);
}
