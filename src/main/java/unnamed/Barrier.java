/*
 * A ConstraintHelper that keeps its barrier type locally, while margin and the gone-widget flag
 * live on the ConstraintHolder in helper. The constructor never assigns helper, so it must be set
 * before any margin or gone-widget accessor runs, because those dereference it. The type reaches a
 * widget only through resolveRtl, which writes the direction-resolved value into a
 * ConstraintHolder widget.
 */
package unnamed;

import android.content.Context;

public final class Barrier extends ConstraintHelper {
    public int barrierType;
    public ConstraintHolder helper;

    public Barrier(Context context) {
        super(context);
    }

    public boolean getAllowsGoneWidget() {
        return this.helper.allowsGoneWidget;
    }

    public int getMargin() {
        return this.helper.margin;
    }

    public int getType() {
        return this.barrierType;
    }

    public void setAllowsGoneWidget(boolean allowsGoneWidget) {
        this.helper.allowsGoneWidget = allowsGoneWidget;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating; e.g.
     * 8 dp at density 2.625 gives 21.0 + 0.5 = 21.5, stored as 21.
     */
    public void setDpMargin(int dp) {
        this.helper.margin = (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
    }

    public void setMargin(int margin) {
        this.helper.margin = margin;
    }

    public void setType(int type) {
        this.barrierType = type;
    }

    // Maps the start/end types (5/6) to left/right (0/1) depending on layout direction.
    @Override
    public final void resolveRtl(LayoutWidget widget, boolean isRtl) {
        int resolvedType = this.barrierType;
        // When isRtl, start (5) becomes 1 and end (6) becomes 0. Other types pass through
        // unchanged.
        if (isRtl) {
            if (resolvedType == 5) {
                resolvedType = 1;
            } else if (resolvedType == 6) {
                resolvedType = 0;
            }
        } else if (resolvedType == 5) {
            resolvedType = 0;
        } else if (resolvedType == 6) {
            resolvedType = 1;
        }
        // Widgets that are not a ConstraintHolder are left untouched. The resolved value is never
        // written back to barrierType, so later calls with a different isRtl still start from the
        // original start/end type.
        if (widget instanceof ConstraintHolder) {
            ((ConstraintHolder) widget).barrierType = resolvedType;
        }
    }
}
