package unnamed;

import android.content.Context;

public final class Barrier extends ConstraintHelper {
    public int barrierType;
    public ConstraintHolder helper;

    public Barrier(Context context) {
        super(context);
    }

    public boolean getAllowsGoneWidget() {
        // helper must be assigned before any of these accessors run, since each one reads it
        // directly.
        return this.helper.allowsGoneWidget;
    }

    public int getMargin() {
        return this.helper.margin;
    }

    public int getType() {
        return this.barrierType;
    }

    public void setAllowsGoneWidget(boolean z) {
        this.helper.allowsGoneWidget = z;
    }

    public void setDpMargin(int i) {
        // Converts dp to pixels, rounding to the nearest pixel. For example, 10 dp at density 2.75
        // gives 27.5 + 0.5, which truncates to 28 px.
        this.helper.margin = (int) ((i * getResources().getDisplayMetrics().density) + 0.5f);
    }

    public void setMargin(int i) {
        this.helper.margin = i;
    }

    public void setType(int i) {
        this.barrierType = i;
    }

    // Maps the start/end types (5/6) to left/right (0/1) depending on layout direction.
    @Override
    public final void resolveRtl(LayoutWidget widget, boolean z) {
        int i2 = this.barrierType;
        // z true is right-to-left: start (5) becomes 1 and end (6) becomes 0. Other types pass
        // through unchanged.
        if (z) {
            if (i2 == 5) {
                i2 = 1;
            } else if (i2 == 6) {
                i2 = 0;
            }
        } else if (i2 == 5) {
            i2 = 0;
        } else if (i2 == 6) {
            i2 = 1;
        }
        if (widget instanceof ConstraintHolder) {
            ((ConstraintHolder) widget).barrierType = i2;
        }
    }
}
