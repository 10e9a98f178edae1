package app.downloader;

public interface SizeCallback {
    /**
     * The whole file's size in bytes, as the server reports it (-1 when unknown).
     */
    void onSize(long totalBytes);
}
