package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts notifications through the platform NotificationManager; each post gets its own id, so
 * alerts do not replace one another (id 1 stays the service notification's).
 */
public final class SystemNotifier {
    public static final AtomicInteger nextId = new AtomicInteger(100);
    public final NotificationManager manager;

    public SystemNotifier(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final void post(Notification notification) {
        manager.notify(nextId.getAndIncrement(), notification);
    }
}
