package errors;

import result.FailureResult;

public final class ResultUnwrapper {
    /**
     * The exception of a FailureResult; null for any other value.
     */
    public static Throwable unwrap(Object result) {
        return result instanceof FailureResult ? ((FailureResult) result).exception : null;
    }
}
