package app.lang;

/**
 * Helpers for the boxed form of kotlin.Result that a continuation's resumeWith() takes: a success
 * is the value itself, a failure is made by Results.createFailure().
 */
public final class Result {

    public static final Companion COMPANION = new Companion();

    private Result() {
    }

    /**
     * The boxed result for a value (or for a failure object from Results.createFailure()).
     */
    public static Object of(Object value) {
        return value;
    }

    /**
     * The result's companion, kept for callers that read it before building a result.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
