package unnamed;

/**
 * A versioned value with a count of its active observers. dispatch hands the value to an active
 * observer that has not yet seen its version.
 */
public class CounterState {
    public int activeCount;
    public boolean dispatching;
    public Object value;
    public int version = -1;

    public void setValue(Object value) {
        this.value = value;
        this.version++;
    }

    public void dispatch(ObserverToggle toggle) {
        if (toggle.active && toggle.lastVersion < this.version) {
            toggle.lastVersion = this.version;
            toggle.observer.onChanged(this.value);
        }
    }
}
