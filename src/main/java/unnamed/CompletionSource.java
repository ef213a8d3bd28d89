package unnamed;

/**
 * Completes a pending task with a result or an exception.
 */
public class CompletionSource {
    public volatile boolean complete;
    public volatile Object result;
    public volatile Exception exception;

    public void setResult(Object result) {
        this.result = result;
        this.complete = true;
    }

    public void setException(Exception exception) {
        this.exception = exception;
        this.complete = true;
    }
}
