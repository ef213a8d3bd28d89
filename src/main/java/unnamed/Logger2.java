/*
 * Static logging facade. Each level method may write to Logcat when loggingEnabled is on, always
 * writes to LogSink, and, depending on level and richFormatEnabled, appends a formatted line to an
 * in-memory buffer of LogEntry objects. appendEntry timestamps the line, inserts a date divider
 * when the day changes, and posts the line to a registered listener on the main thread. The
 * buffer, lastDateStamp, lastUploadSummary and uploadDateStamp are all accessed under the
 * logEntries lock. getLogLines turns that state into display lines, and markEntriesSynced and
 * recordUpload change what it returns.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;
import java.util.regex.Matcher;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Regex;

public final class Logger2 {
    /**
     * Set by recordUpload and shown after the buffered lines by getLogLines; null until an upload
     * is recorded.
     */
    public static String lastUploadSummary;
    /**
     * Holds a Function2 callback weakly; appendEntry reads it once per entry and skips
     * notification when it is unset or already collected.
     */
    public static volatile WeakReference logListener;
    /**
     * Computed once on first use; chooses emoji over bracket tags and turns off phone masking.
     */
    public static final Lazy richFormatEnabled;
    /**
     * Computed once on first use; gates Logcat output only, never LogSink.
     */
    public static final Lazy loggingEnabled;
    public static final Handler mainHandler;
    /**
     * Time-of-day formatter; a null formatter or result is treated as an empty string by callers.
     */
    public static final ThreadDateFormat timeFormat;
    /**
     * Day formatter used for dividers and the upload date, with the same null-to-empty handling.
     */
    public static final ThreadDateFormat dateFormat;
    /**
     * Matches an optional plus followed by 7 to 15 digits, e.g. "+12345678901".
     */
    public static final Regex phonePattern;
    // In-memory log buffer, capped at 150 entries (oldest dropped first).
    public static final ArrayList logEntries = new ArrayList();
    /**
     * Date of the most recent divider; clearEntries empties it so the next entry starts with a new
     * divider.
     */
    public static String lastDateStamp = "";
    /**
     * Date of the last recorded upload, compared with the newest divider in getLogLines.
     */
    public static String uploadDateStamp = "";

    static {
        richFormatEnabled = LazyKt.lazy(new FlagSource((byte) 0));
        loggingEnabled = LazyKt.lazy(new FlagSource((byte) 0));
        mainHandler = new Handler(Looper.getMainLooper());
        timeFormat = new ThreadDateFormat((byte) 1);
        dateFormat = new ThreadDateFormat((byte) 0);
        phonePattern = new Regex("\\+?\\d{7,15}");
    }

    /**
     * lastDateStamp is reset together with the buffer so the next appendEntry writes a fresh
     * divider; the MainTask is posted after the lock is released.
     */
    public static final void clearEntries() {
        synchronized (logEntries) {
            logEntries.clear();
            lastDateStamp = "";
        }
        mainHandler.post(new MainTask((byte) 2));
    }

    /**
     * Goes to LogSink only, under the fixed DATABASE tag, and never enters the buffer.
     */
    public static final void debugDatabase(String operation, String message) {
        if (isLoggingEnabled()) {
            maskPhoneNumbers(operation + ": " + message);
        }
        LogSink.write("DEBUG", "DATABASE", operation + ": " + message);
    }

    /**
     * LogSink always receives the message; the display buffer gets it only when rich formatting is
     * on.
     */
    public static final void debug(String tag, String message) {
        if (isLoggingEnabled()) {
            maskPhoneNumbers(message);
        }
        LogSink.write("DEBUG", tag, message);
        if (isRichFormatEnabled()) {
            appendEntry(tag, message, "DEBUG");
        }
    }

    /**
     * Only the Logcat copy is masked; LogSink and the buffer receive the original message, and
     * INFO is always buffered.
     */
    public static final void info(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.i(tag, maskPhoneNumbers(message));
        }
        LogSink.write("INFO", tag, message);
        appendEntry(tag, message, "INFO");
    }

    // Adds a formatted line to the buffer, inserting a date divider when the day changes,
    // and notifies the registered listener on the main thread.
    public static final void appendEntry(String tag, String message, String level) {
        DateFormat timeFormatter = timeFormat.get();
        String time;
        if (timeFormatter == null || (time = timeFormatter.format(new Date())) == null) {
            time = "";
        }
        // Rich mode uses an emoji per level; otherwise a bracket tag is used, e.g. NETWORK becomes
        // "[NET]", and an unknown level falls through to "[L]".
        String emoji = isRichFormatEnabled() ? level.equals("ERROR") ? "\u274c" : level.equals("WARN") ? "\u26a0\ufe0f" : level.equals("SUCCESS") ? "\u2705" : level.equals("DEBUG") ? "\ud83d\udd0d" : level.equals("VERBOSE") ? "\ud83d\udfe3" : level.equals("NETWORK") ? "\ud83c\udf10" : level.equals("SYSTEM") ? "\u2699\ufe0f" : level.equals("INFO") ? "\u2139\ufe0f" : "\ud83d\udcdd" : level.equals("ERROR") ? "[E]" : level.equals("WARN") ? "[W]" : level.equals("SUCCESS") ? "[S]" : level.equals("DEBUG") ? "[D]" : level.equals("VERBOSE") ? "[V]" : level.equals("NETWORK") ? "[NET]" : level.equals("SYSTEM") ? "[SYS]" : level.equals("INFO") ? "[I]" : "[L]";
        final long timeMs = System.currentTimeMillis();
        // E.g. time "14:03:07", plain INFO, tag "NET" and message "ok" give "[14:03:07] [I] [NET]
        // ok".
        final String formatted = "[" + time + "] " + emoji + " [" + tag + "] " + message;
        // Carries the divider text to the listener; it stays unset when no divider is added for
        // this entry.
        SharedHeader header = new SharedHeader();
        // The date check, eviction, insertion and listener lookup share one lock, so a divider and
        // its entry stay adjacent even with concurrent callers.
        synchronized (logEntries) {
            DateFormat dayFormat = dateFormat.get();
            String date;
            if (dayFormat == null || (date = dayFormat.format(new Date())) == null) {
                date = "";
            }
            if (!date.equals(lastDateStamp)) {
                lastDateStamp = date;
                String divider = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500  " + date + "  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";
                header.value = divider;
                // Every add is preceded by its own eviction, which keeps the size at 150; a buffer
                // already at 150 that starts a new day loses its two oldest entries.
                if (logEntries.size() >= 150) {
                    logEntries.remove(0);
                }
                // The divider shares the entry's timestamp.
                logEntries.add(new LogEntry(timeMs, divider));
            }
            if (logEntries.size() >= 150) {
                logEntries.remove(0);
            }
            logEntries.add(new LogEntry(timeMs, formatted));
            Reference listenerRef = logListener;
            Function2 listener;
            if (listenerRef != null) {
                listener = (Function2) listenerRef.get();
            } else {
                listener = null;
            }
            if (listener != null) {
                // The listener runs later on the main thread, not inside this lock.
                mainHandler.post(new ListenerNotifier(header, listener, formatted, (byte) 0));
            }
        }
    }

    /**
     * Same path as info, at WARN level and through Log.w.
     */
    public static final void warn(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.w(tag, maskPhoneNumbers(message));
        }
        LogSink.write("WARN", tag, message);
        appendEntry(tag, message, "WARN");
    }

    /**
     * Logcat and LogSink always get the throwable. showInBuffer decides whether the error also goes
     * into the display buffer.
     */
    public static final void logError(String tag, String message, Throwable throwable, boolean showInBuffer) {
        if (isLoggingEnabled()) {
            Log.e(tag, maskPhoneNumbers(message), throwable);
        }
        // E.g. "save failed" with an IOException("disk full") becomes "save failed (IOException:
        // disk full)" in the sink.
        String sinkMessage = message;
        if (throwable != null) {
            sinkMessage = sinkMessage + " (" + throwable.getClass().getSimpleName() + ": " + throwable.getMessage() + ")";
        }
        LogSink.write("ERROR", tag, sinkMessage);
        if (showInBuffer) {
            String errDetail;
            // Prefers the localized message and falls back to getMessage; with no throwable, or
            // when both are null, the buffered text is just the message.
            if (throwable == null || (errDetail = throwable.getLocalizedMessage()) == null) {
                if (throwable != null) {
                    errDetail = throwable.getMessage();
                } else {
                    errDetail = null;
                }
            }
            // E.g. the same failure is buffered as "save failed (Error: disk full)".
            appendEntry(tag, errDetail != null ? message + " (Error: " + errDetail + ")" : message, "ERROR");
        }
    }

    // Bit 4 of the mask drops the throwable.
    public static void logErrorWithDefault(int mask, String tag, String message, Throwable throwable) {
        // E.g. mask 5 contains the value 4, so the throwable is dropped; mask 3 keeps it. The
        // entry is always buffered.
        logError(tag, message, (mask & 4) != 0 ? null : throwable, true);
    }

    public static final boolean isRichFormatEnabled() {
        // getValue runs the FlagSource only on first access and then returns the cached Boolean.
        return ((Boolean) richFormatEnabled.getValue()).booleanValue();
    }

    public static final boolean isLoggingEnabled() {
        return ((Boolean) loggingEnabled.getValue()).booleanValue();
    }

    /**
     * Sink-only output under the LIFECYCLE tag, e.g. "[Main] -> onResume".
     */
    public static final void logLifecycle(String component, String event) {
        String logMsg = "[" + component + "] -> " + event;
        if (isLoggingEnabled()) {
            maskPhoneNumbers(logMsg);
        }
        LogSink.write("DEBUG", "LIFECYCLE", logMsg);
    }

    /**
     * The sink gets the message without the "[NET] " prefix; the entry is buffered only in rich
     * mode.
     */
    public static final void logNetwork(String tag, String message) {
        String logMsg = "[NET] " + message;
        if (isLoggingEnabled()) {
            maskPhoneNumbers(logMsg);
        }
        LogSink.write("NETWORK", tag, message);
        if (isRichFormatEnabled()) {
            appendEntry(tag, message, "NETWORK");
        }
    }

    /**
     * SYSTEM entries are always buffered, regardless of rich mode.
     */
    public static final void system(String tag, String message) {
        if (isLoggingEnabled()) {
            maskPhoneNumbers("[SYSTEM] " + message);
        }
        LogSink.write("SYSTEM", tag, message);
        appendEntry(tag, message, "SYSTEM");
    }

    /**
     * Uses the fixed BOOT tag at VERBOSE level, buffered only in rich mode.
     */
    public static final void verboseBoot(String message) {
        if (isLoggingEnabled()) {
            maskPhoneNumbers(message);
        }
        LogSink.write("VERBOSE", "BOOT", message);
        if (isRichFormatEnabled()) {
            appendEntry("BOOT", message, "VERBOSE");
        }
    }

    /**
     * Logcat sees this at info level, while the buffer and sink record it as SUCCESS.
     */
    public static final void success(String tag, String message) {
        if (isLoggingEnabled()) {
            Log.i(tag, maskPhoneNumbers(message));
        }
        LogSink.write("SUCCESS", tag, message);
        appendEntry(tag, message, "SUCCESS");
    }

    /**
     * Formats the given timeMs, not the current time. The summary replaces any previous one
     * instead of entering the buffer, so only the latest upload is shown; the MainTask is posted
     * outside the lock and only when notify is true.
     */
    public static final void recordUpload(boolean success, String summary, long timeMs, boolean notify) {
        DateFormat formatter = timeFormat.get();
        String formatted;
        if (formatter == null || (formatted = formatter.format(new Date(timeMs))) == null) {
            formatted = "";
        }
        String time = formatted;
        formatter = dateFormat.get();
        if (formatter == null || (formatted = formatter.format(new Date(timeMs))) == null) {
            formatted = "";
        }
        String date = formatted;
        // E.g. a failed upload without rich formatting gets "[E]".
        String status = isRichFormatEnabled() ? success ? "\u2705" : "\u274c" : success ? "[S]" : "[E]";
        synchronized (logEntries) {
            // E.g. "[09:15:00] [S] [UPLOAD] 12 lines".
            lastUploadSummary = "[" + time + "] " + status + " [UPLOAD] " + summary;
            uploadDateStamp = date;
        }
        if (notify) {
            mainHandler.post(new MainTask((byte) 1));
        }
    }

    // Marks non-divider entries logged at or before the given time as synced.
    public static final void markEntriesSynced(long timeMs) {
        boolean changed;
        synchronized (logEntries) {
            changed = false;
            int size = logEntries.size();
            int i = 0;
            while (i < size) {
                LogEntry logEntry = (LogEntry) logEntries.get(i);
                i++;
                if (!logEntry.synced) {
                    // Dividers start with the box-drawing character and are skipped, so they never
                    // get a check mark. Entries already synced do not count as changes, so
                    // repeating a call with the same time posts nothing.
                    if (logEntry.timestamp <= timeMs && !StringUtils.startsWith(logEntry.text, "\u2500", false)) {
                        changed = true;
                        logEntry.synced = true;
                    }
                }
            }
        }
        // Posted outside the lock, and only when at least one entry changed.
        if (changed) {
            mainHandler.post(new MainTask((byte) 3));
        }
    }

    // Snapshot of the buffer as display lines, followed by the last upload summary if any.
    public static final ArrayList getLogLines() {
        synchronized (logEntries) {
            // Two extra slots leave room for the optional upload divider and the summary.
            ArrayList lines = new ArrayList(logEntries.size() + 2);
            int total = logEntries.size();
            int index = 0;
            while (index < total) {
                LogEntry logEntry = (LogEntry) logEntries.get(index);
                index++;
                String line = logEntry.text;
                if (logEntry.synced) {
                    // Synced lines get two spaces and a check mark appended to the stored text,
                    // which itself stays unchanged.
                    line = line + "  \u2713";
                }
                lines.add(line);
            }
            String summary = lastUploadSummary;
            if (summary != null) {
                // Walks backward from the end to find the newest divider.
                ListIterator it = logEntries.listIterator(logEntries.size());
                LogEntry latestDivider = null;
                while (it.hasPrevious()) {
                    LogEntry candidate = (LogEntry) it.previous();
                    if (StringUtils.startsWith(candidate.text, "\u2500", false)) {
                        latestDivider = candidate;
                        break;
                    }
                }
                String latestDividerDate;
                // The newest divider is reduced with replaceCharAndTrim and compared with
                // uploadDateStamp. If they differ, including when no divider exists, a divider for
                // the upload date is added before the summary.
                if (latestDivider == null || (latestDividerDate = StringOps.replaceCharAndTrim(latestDivider.text, '\u2500', ' ')) == null) {
                    latestDividerDate = "";
                }
                if (!MathUtils.areEqual(uploadDateStamp, latestDividerDate)) {
                    lines.add("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500  " + uploadDateStamp + "  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
                }
                lines.add(summary);
            }
            return lines;
        }
    }

    // Replaces all but the last four characters of phone-like numbers with '*',
    // unless rich formatting is enabled.
    public static final String maskPhoneNumbers(String message) {
        if (isRichFormatEnabled()) {
            return message;
        }
        // The search starts at index 0; with no match, the message is returned unchanged.
        Matcher firstMatcher = phonePattern.toPattern().matcher(message);
        ConnectionHolder match;
        if (!firstMatcher.find(0)) {
            match = null;
        } else {
            match = new ConnectionHolder(firstMatcher, message);
        }
        if (match == null) {
            return message.toString();
        }
        int length = message.length();
        StringBuilder sb = new StringBuilder(length);
        int lastIndex = 0;
        do {
            Matcher matcher = match.matcher;
            // Copies the unmatched text between the previous match and this one.
            sb.append(message, lastIndex, match.range().getFirst());
            String number = matcher.group();
            // E.g. "+12345678901" (12 characters) becomes eight asterisks followed by "8901".
            if (number.length() > 4) {
                number = StringUtils.repeat(number.length() - 4, "*") + StringOps.lastFourChars(number);
            }
            sb.append(number);
            int last = match.range().getLast();
            // The next search starts right after this match; emptyStep adds one only for a
            // zero-length match, so a search never repeats at the same position.
            int emptyStep = 1;
            lastIndex = last + 1;
            CharSequence input = match.input;
            int end = matcher.end();
            if (matcher.end() != matcher.start()) {
                emptyStep = 0;
            }
            int nextStart = end + emptyStep;
            // Searching stops once the next start would pass the end of the input.
            if (nextStart <= input.length()) {
                Matcher nextMatcher = matcher.pattern().matcher(input);
                match = !nextMatcher.find(nextStart) ? null : new ConnectionHolder(nextMatcher, input);
            } else {
                match = null;
            }
        } while (lastIndex < length && match != null);
        // Appends whatever text follows the last match.
        if (lastIndex < length) {
            sb.append(message, lastIndex, length);
        }
        return sb.toString();
    }
}
