/*
 * Keeps at most one pending download task per URL string, so a caller can find a download already
 * in progress for the same URL and reuse it instead of starting another. A task is entered when it
 * starts and dropped when it finishes, and a lookup returns null when nothing is pending. Each
 * method checks the calling thread first and is synchronized on the registry.
 */
package rs.lib.file;

import java.util.HashMap;
import java.util.Map;

import core.AppContext;

public class DownloadTaskRegistry {
    private static DownloadTaskRegistry instance;
    private Map<String, FileDownloadMasterTask> tasks = new HashMap<String, FileDownloadMasterTask>();

    /**
     * The single registry is created on the first call and then returned on every later call.
     */
    public static DownloadTaskRegistry getInstance() {
        if (instance == null) {
            instance = new DownloadTaskRegistry();
        }
        return instance;
    }

    // Trace output is switched off.
    private void log(String message, Object... args) {
    }

    public synchronized FileDownloadMasterTask findPendingTask(String url) {
        AppContext.getInstance().getThreadChecker().check();
        // Keys are the URL's toString() form, so the same URL always maps to one entry.
        FileDownloadMasterTask task = tasks.get(url);
        log("findPendingMasterTask: %s, pending=%b", url, task != null);
        return task;
    }

    public synchronized void onTaskFinished(FileDownloadMasterTask task) {
        AppContext.getInstance().getThreadChecker().check();
        String url = task.getUrl().toString();
        log("onDownloadTaskFinish: %s, success=%b", url, task.isSuccess());
        tasks.remove(url);
    }

    public synchronized void onTaskStarted(FileDownloadMasterTask task) {
        AppContext.getInstance().getThreadChecker().check();
        String url = task.getUrl().toString();
        log("onDownloadTaskStarted: %s", url);
        // A second task started for the same URL replaces the earlier entry.
        tasks.put(url, task);
    }
}
