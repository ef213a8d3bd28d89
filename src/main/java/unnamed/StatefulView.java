/*
 * Exposes an int-array state, a change callback that returns a flag, and a refresh.
 */
package unnamed;

public interface StatefulView {
    int[] getState();

    boolean onStateChange(int[] state);

    void refreshState();
}
