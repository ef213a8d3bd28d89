package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;

/**
 * Loads colour resources against the context's theme.
 */
public final class ResourceLoader {
    // Null when the id names no colour resource.
    public static ColorStateList getColorStateList(Context context, int resId) {
        try {
            return context.getColorStateList(resId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
