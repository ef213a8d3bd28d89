package unnamed;

/**
 * The completion source a Responder completes.
 */
public final class Completer extends CompletionSource {
}
