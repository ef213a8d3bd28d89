package unnamed;

/**
 * One line of Logger2's display buffer. synced is set once the line has been uploaded.
 */
public final class LogEntry {
    public final long timestamp;
    public final String text;
    public boolean synced;

    public LogEntry(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
    }
}
