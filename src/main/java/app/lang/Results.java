package app.lang;

/**
 * Builds kotlin.Result failures for Java callers.
 */
public final class Results {

    private Results() {
    }

    /**
     * The failure form of a result, carrying exception; pass it through Result.of().
     */
    public static Object createFailure(Throwable exception) {
        return kotlin.ResultKt.createFailure(exception);
    }
}
