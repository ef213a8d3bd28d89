package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Makes Play services this app's notification delegate, or stops it being one, then records that
 * the delegation is set up and completes the source.
 */
public final class DelegationSetupTask implements Runnable {
    private static final String DELEGATE = "com.google.android.gms";

    public final Context context;
    public final boolean enabled;
    public final CompletionSource completion;

    public DelegationSetupTask(Context context, boolean enabled, CompletionSource completion) {
        this.context = context;
        this.enabled = enabled;
        this.completion = completion;
    }

    @Override
    public void run() {
        try {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (enabled) {
                manager.setNotificationDelegate(DELEGATE);
            } else if (DELEGATE.equals(manager.getNotificationDelegate())) {
                manager.setNotificationDelegate(null);
            }
            CommonHelpers.getPreferences(context).edit().putBoolean("proxy_notification_initialized", true).apply();
            completion.setResult(null);
        } catch (RuntimeException e) {
            completion.setException(e);
        }
    }
}
