/*
 * Collects a download's settings and passes itself to the DownloadTask constructor, which copies
 * the fields. A timeout or threadCount left at 0 takes the DownloadConfig default, and priority
 * starts as MEDIUM.
 */
package app.download;

import app.downloader.Priority;

import java.util.HashMap;
import java.util.List;

public class TaskBuilder {

    String fileName;
    String directory;
    String url;
    String userAgent;

    HashMap<String, List<String>> headers;
    Object tag;
    int timeout;

    int threadCount = 0;
    Priority priority = Priority.MEDIUM;

    public TaskBuilder(String url, String fileName, String directory) {
        this.url = url;
        this.fileName = fileName;
        this.directory = directory;
    }

    public DownloadTask build() {
        return new DownloadTask(this);
    }
}
