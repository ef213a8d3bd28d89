package unnamed;

public final class ObserverToggle {
    public boolean active;
    public final CounterState counter;
    public int slot;
    public final AtomicCounterHolder driver;

    public ObserverToggle(CounterState counter, AtomicCounterHolder driver) {
        this.counter = counter;
        this.slot = -1;
        this.driver = driver;
    }

    /**
     * Only a real change adjusts activeCount: +1 when activating, -1 when deactivating. Dispatch
     * happens only when the toggle is now active.
     */
    public final void activate(boolean z) {
        if (z != this.active) {
            this.active = z;
            int i = this.active ? 1 : -1;
            CounterState counter = this.counter;
            int i2 = counter.activeCount;
            counter.activeCount = i2 + i;
            if (!counter.dispatching) {
                counter.dispatching = true;
                // Spin until the count stops changing.
                while (true) {
                    try {
                        int i3 = counter.activeCount;
                        if (i2 == i3) {
                            break;
                        } else {
                            i2 = i3;
                        }
                    } catch (Throwable th) {
                        // Reset before rethrowing so a failure cannot leave dispatching stuck at
                        // true.
                        counter.dispatching = false;
                        throw th;
                    }
                }
                counter.dispatching = false;
            }
            if (this.active) {
                counter.dispatch(this);
            }
        }
    }
}
