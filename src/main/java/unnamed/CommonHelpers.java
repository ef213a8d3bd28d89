package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * List-builder and settings helpers.
 */
public final class CommonHelpers {
    public static <E> ListBuilder<E> newListBuilder() {
        return new ListBuilder<>();
    }

    public static <E> List<E> buildList(ListBuilder<E> builder) {
        return CollectionsKt.toList(builder);
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.createDeviceProtectedStorageContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }
}
