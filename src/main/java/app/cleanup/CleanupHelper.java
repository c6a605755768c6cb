/*
 * Holds release actions until dispose, which runs them once, newest first, and clears the list;
 * later dispose calls do nothing.
 */
package app.cleanup;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects actions that release resources and runs them once on dispose.
 */
public class CleanupHelper {
    private final List<Runnable> actions = new ArrayList<>();
    private boolean disposed;

    public void add(Runnable action) {
        // After dispose an added action runs at once, since nothing would run it later.
        if (disposed) {
            action.run();
            return;
        }
        actions.add(action);
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        for (int i = actions.size() - 1; i >= 0; i--) {
            actions.get(i).run();
        }
        actions.clear();
    }
}
