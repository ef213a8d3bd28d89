package unnamed;

/**
 * Expanded-text style for NotificationBuilderCompat.
 */
public final class TextStyle {
    public CharSequence bigText;
}
