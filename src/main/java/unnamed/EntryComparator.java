package unnamed;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by their integer key (an index's seqno); kinds 4 (columns) and 5 (orders)
 * compare the same way.
 */
public final class EntryComparator implements Comparator<Map.Entry<Integer, String>> {
    public EntryComparator(byte kind) {
    }

    @Override
    public int compare(Map.Entry<Integer, String> a, Map.Entry<Integer, String> b) {
        return Integer.compare(a.getKey(), b.getKey());
    }
}
