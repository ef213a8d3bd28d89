package unnamed;

/**
 * Delivers a computed value to its completer.
 */
public final class Responder {
    public final Completer completer;

    public Responder(Completer completer) {
        this.completer = completer;
    }

    public void deliver(Object value) {
        this.completer.setResult(value);
    }
}
