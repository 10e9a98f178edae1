/*
 * Listener interface with one no-argument method, onConnected, returning nothing.
 */
package app.downloader;

public interface ConnectCallback {
    void onConnected();
}
