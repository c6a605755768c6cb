package interception;

/**
 * An interceptor set to fail at a given step.
 */
public final class IndexedInterceptor extends Interceptor {
    private final int stepsToFail;

    public IndexedInterceptor(int stepsToFail) {
        this.stepsToFail = stepsToFail;
    }

    public int getStepsToFail() {
        return stepsToFail;
    }

    @Override
    public String toString() {
        return "IndexedInterceptor(stepsToFail=" + stepsToFail + ")";
    }
}
