package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * A TypedArray with the context it was read in. Kind 15 is the shared holder built with nothing
 * read yet.
 */
public final class TypedArrayWrapper {
    public final Context context;
    public final TypedArray typedArray;
    public final TypedValue typedValue;
    public final byte kind;

    public TypedArrayWrapper(Context context, TypedArray typedArray, TypedValue typedValue, byte kind) {
        this.context = context;
        this.typedArray = typedArray;
        this.typedValue = typedValue;
        this.kind = kind;
    }

    // The array's own lookup: a colour value, or a colour-state-list resource resolved in its theme.
    public ColorStateList getColorStateList(int index) {
        return typedArray.getColorStateList(index);
    }
}
