/*
 * Listener with two outcomes: onComplete, or onError carrying a TaskError.
 */
package app.downloader;

public interface ResultCallback {
    void onComplete();

    void onError(TaskError error);
}
