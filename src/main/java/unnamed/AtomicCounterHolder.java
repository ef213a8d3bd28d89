package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/** An observer's receiving end: keeps the latest value handed to it and counts the hand-overs. */
public class AtomicCounterHolder {
    public final AtomicInteger count = new AtomicInteger();
    public volatile Object latest;

    public void onChanged(Object value) {
        this.latest = value;
        this.count.incrementAndGet();
    }
}
