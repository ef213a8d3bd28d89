package unnamed;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Collection helpers; each hands on to the Kotlin stdlib function of the same name. In
 * joinToString a set bit of mask takes the default: 1 separator, 2 prefix, 4 postfix, 32 transform.
 */
public final class ListHelpers {
    public static String joinToString(Iterable list, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int mask) {
        return CollectionsKt.joinToString(list, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix,
                (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 32) != 0 ? null : transform);
    }

    public static List sorted(Iterable list) {
        return CollectionsKt.sorted(list);
    }

    public static List sortedWith(Iterable list, Comparator comparator) {
        return CollectionsKt.sortedWith(list, comparator);
    }

    public static List toList(Iterable list) {
        return CollectionsKt.toList(list);
    }
}
