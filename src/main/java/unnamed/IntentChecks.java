package unnamed;

import android.content.Intent;

/**
 * Checks on a received broadcast intent.
 */
public final class IntentChecks {
    private IntentChecks() {
    }

    // Fails fast on a missing intent, as the receivers read it unchecked.
    public static void verify(Intent intent) {
        if (intent == null) {
            throw new NullPointerException("intent");
        }
    }
}
