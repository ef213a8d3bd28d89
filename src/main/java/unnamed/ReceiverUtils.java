package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Test-SMS report helpers: a failed report marks the pending test SMS as failed.
 */
public final class ReceiverUtils {
    public static void handleFailure(Context context, int resultCode) {
        SharedPreferences.Editor editor = (context.isDeviceProtectedStorage() ? context : context.createDeviceProtectedStorageContext())
                .getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("test_state", "failed");
        editor.putInt("test_code", resultCode);
        editor.apply();
    }
}
