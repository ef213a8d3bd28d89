package unnamed;

import android.os.Bundle;

/**
 * One push message as the push host delivers it: the raw extras and, once built, the data map.
 */
public final class PushMessage {
    public final Bundle bundle;
    public DataMap data;

    public PushMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
