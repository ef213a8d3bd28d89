/*
 * Tracks whether one observer is active and adjusts the shared CounterState activeCount by +1 or
 * -1 on each real change. It dispatches itself to the counter only when it becomes active.
 * lastVersion starts at -1.
 */
package unnamed;

public final class ObserverToggle {
    public boolean active;
    public final CounterState counter;
    public int lastVersion;
    public final AtomicCounterHolder observer;

    public ObserverToggle(CounterState counter, AtomicCounterHolder observer) {
        this.counter = counter;
        this.lastVersion = -1;
        this.observer = observer;
    }

    public final void activate(boolean nowActive) {
        // Repeating the current state does nothing, so the count moves only on actual transitions.
        if (nowActive != this.active) {
            this.active = nowActive;
            int delta = this.active ? 1 : -1;
            CounterState counter = this.counter;
            int previousCount = counter.activeCount;
            counter.activeCount = previousCount + delta;
            // The dispatching flag means only the outermost caller runs the loop, while nested
            // calls just adjust the count. E.g. going from 0 to 1: previous 0 differs from 1, so
            // previous becomes 1, then matches and the loop ends. The catch clears the flag so a
            // throw does not leave it stuck.
            if (!counter.dispatching) {
                counter.dispatching = true;
                // Spin until the count stops changing.
                while (true) {
                    try {
                        int currentCount = counter.activeCount;
                        if (previousCount == currentCount) {
                            break;
                        } else {
                            previousCount = currentCount;
                        }
                    } catch (Throwable e) {
                        counter.dispatching = false;
                        throw e;
                    }
                }
                counter.dispatching = false;
            }
            // Dispatch happens after the flag is cleared.
            if (this.active) {
                counter.dispatch(this);
            }
        }
    }
}
