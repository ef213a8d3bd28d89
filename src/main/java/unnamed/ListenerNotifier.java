package unnamed;

import kotlin.jvm.functions.Function2;

/**
 * Posted to the main thread for each new log line: gives the listener the day divider added with
 * it (or null) and the line.
 */
public final class ListenerNotifier implements Runnable {
    public final SharedHeader header;
    public final Function2 listener;
    public final String line;

    public ListenerNotifier(SharedHeader header, Function2 listener, String line, byte kind) {
        this.header = header;
        this.listener = listener;
        this.line = line;
    }

    @Override
    public final void run() {
        listener.invoke(header.value, line);
    }
}
