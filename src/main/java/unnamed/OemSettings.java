/*
 * Tells whether the device maker is on a fixed list of vendor names.
 */
package unnamed;

import android.os.Build;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Vendors known to kill background services aggressively.
 */
public final class OemSettings {
    private static final List<String> AGGRESSIVE = Arrays.asList(
            "xiaomi", "huawei", "honor", "oppo", "vivo", "realme", "oneplus", "samsung", "meizu", "asus", "letv");

    private OemSettings() {
    }

    public static boolean isAggressiveOem() {
        // The manufacturer is lowercased with Locale.ROOT so matching does not depend on the
        // user's locale; for example, "Samsung" becomes "samsung" and matches.
        return AGGRESSIVE.contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
    }
}
