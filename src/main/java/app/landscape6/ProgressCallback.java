/*
 * Callback contract reporting integer progress values and, separately, that the work finished.
 */
package app.landscape6;

public interface ProgressCallback {
    void onProgress(int p);

    void onFinished();
}
