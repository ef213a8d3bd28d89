package unnamed;

import java.util.HashMap;

/**
 * The string key-value data of a push message.
 */
public final class DataMap extends HashMap<String, String> {
    public DataMap(int capacity) {
        super(capacity);
    }
}
