/*
 * One shared instance, created when the class loads, holding the single DownloadExecutors.
 */
package app.downloader.dispatch;

public class Downloads {

    private static final Downloads INSTANCE = new Downloads();

    private final DownloadExecutors executors = new DownloadExecutors();

    private Downloads() {
    }

    public static Downloads getInstance() {
        return INSTANCE;
    }

    public DownloadExecutors getExecutors() {
        return executors;
    }
}
