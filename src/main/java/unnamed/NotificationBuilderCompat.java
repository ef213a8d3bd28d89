/*
 * Collects notification settings in public fields and turns them into a platform Notification in
 * build(). Callers fill the fields and the template directly or through setFlag and setStyle;
 * build() copies the fields onto a Notification.Builder for the channel, adds each queued action
 * as a button, applies the style as big text, and finally merges the template's flags into the
 * result.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;

import java.util.ArrayList;

/**
 * Notification builder with public fields, turned into a platform Notification.Builder by
 * build(). The icon, defaults and flags are set on the template notification.
 */
public final class NotificationBuilderCompat {
    public final Context context;
    public final String channelId;
    public final Notification notification = new Notification();
    public final ArrayList<NotificationAction> actions = new ArrayList<>();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public String category;
    public int color;
    public int priority;
    public int visibility;
    public TextStyle style;

    public NotificationBuilderCompat(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    // Long texts are cut to 5120 characters, as the platform keeps no more.
    public static CharSequence toDisplayText(CharSequence text) {
        // Null passes through unchanged; a 6000-character text comes back as its first 5120
        // characters.
        if (text != null && text.length() > 5120) {
            return text.subSequence(0, 5120);
        }
        return text;
    }

    /**
     * flag may hold several bits: on sets them all, and off clears exactly those bits and leaves
     * the rest.
     */
    public final void setFlag(int flag, boolean on) {
        if (on) {
            notification.flags |= flag;
        } else {
            notification.flags &= ~flag;
        }
    }

    public final void setStyle(TextStyle style) {
        this.style = style;
    }

    public final Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setCategory(category)
                .setColor(color)
                .setPriority(priority)
                .setVisibility(visibility)
                .setDefaults(notification.defaults);
        for (NotificationAction action : actions) {
            // An action with icon 0 gets no icon rather than a resource lookup for id 0.
            Icon icon = action.icon != 0 ? Icon.createWithResource(context, action.icon) : null;
            builder.addAction(new Notification.Action.Builder(icon, action.title, action.intent).build());
        }
        if (style != null) {
            // Only the style's bigText is used, and each build() makes a fresh BigTextStyle.
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        Notification built = builder.build();
        // The builder sets its own flags during build(); OR-ing afterwards keeps those and adds
        // the template's, so clearing a bit with setFlag cannot remove one the builder set.
        built.flags |= notification.flags;
        return built;
    }
}
