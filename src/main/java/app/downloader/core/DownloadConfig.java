package app.downloader.core;

/**
 * Defaults for tasks that leave a value at 0 or null.
 */
public class DownloadConfig {

    private static final DownloadConfig INSTANCE = new DownloadConfig();

    private final int threadCount = 3;
    private final int timeout = 20000;
    private final String userAgent = "Downloader";

    private DownloadConfig() {
    }

    public static DownloadConfig getInstance() {
        return INSTANCE;
    }

    public int getThreadCount() {
        return threadCount;
    }

    // milliseconds, for both connect and read
    public int getTimeout() {
        return timeout;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
