/*
 * Unchecked exception that carries the BoundContext it was raised for, along with its message.
 */
package unnamed;

public final class ContextBoundException extends RuntimeException {
    public final BoundContext context;

    public ContextBoundException(BoundContext context, String message) {
        super(message);

        this.context = context;
    }
}
