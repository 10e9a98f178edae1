/*
 * Listener interface with one no-argument method, onRetry, returning nothing.
 */
package app.downloader;

public interface RetryCallback {
    void onRetry();
}
