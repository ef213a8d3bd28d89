package unnamed;

/**
 * Companion object of MyFirebaseMessagingService; its constants are inlined at their uses.
 */
public final class FirebaseCompanion {
}
