package unnamed;

import android.content.Context;
import android.os.PowerManager;

/**
 * Device state checks used before starting the gateway.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    // True when the app is exempt from battery optimizations; an unknown state counts as not exempt.
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
