package result;

/**
 * A failed result carrying the exception, where a value was expected.
 */
public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
