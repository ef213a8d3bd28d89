package unnamed;

import java.util.List;

/**
 * An index as read from PRAGMA index_xinfo: its columns and their orders ("ASC"/"DESC") in key
 * order.
 */
public final class IndexInfo {
    public final String name;
    public final boolean unique;
    public final List<String> columns;
    public final List<String> orders;

    public IndexInfo(String name, boolean unique, List<String> columns, List<String> orders) {
        this.name = name;
        this.unique = unique;
        this.columns = columns;
        this.orders = orders;
    }
}
