/*
 * Listener interface whose only method, onCancel, takes no arguments.
 */
package app.downloader;

public interface ProgressCallback {
    void onCancel();
}
