/*
 * Holds one download's request settings, byte counters and listeners, and reports its lifecycle to
 * those listeners. A TaskBuilder supplies the settings; start() stores the result listener, takes
 * an id from TaskStore and adds the task to TaskRegistry. Other code then attaches the running
 * Future and updates the byte counts, and ends the task with complete() or fail(). Every listener
 * call is posted as a Runnable to the executor returned by mainThread(). cancel() sets CANCELLED,
 * after which complete, fail, notifyRetry and notifyConnected return early; complete and fail
 * finish by clearing the listeners and removing the task from the registry.
 */
package app.download;

import app.downloader.ConnectCallback;
import app.downloader.Priority;
import app.downloader.ProgressCallback;
import app.downloader.ResultCallback;
import app.downloader.RetryCallback;
import app.downloader.SizeCallback;
import app.downloader.TaskError;
import app.downloader.TaskState;
import app.downloader.core.DownloadConfig;
import app.downloader.core.TaskRegistry;
import app.downloader.dispatch.Downloads;
import app.downloader.util.TaskStore;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;

public class DownloadTask {

    private String url;
    private String fileName;
    private String directory;
    private HashMap<String, List<String>> headers;
    private String userAgent;

    /**
     * Only setTimeout writes this, so getTimeout returns 0 until it is called; the builder's value
     * goes to resolvedTimeout instead.
     */
    private int timeout;
    private int resolvedTimeout;

    private int threadCount;

    /**
     * Stays 0 until start() assigns the value from TaskStore.
     */
    private int id;

    private long totalBytes;
    private long downloadedBytes;

    /**
     * Set through setFuture; cancel() passes true to cancel it, which may interrupt the running
     * thread.
     */
    private Future future;

    private Priority priority;
    /**
     * The constructor does not set this, so getState returns null until setState, cancel, fail or
     * complete runs.
     */
    private TaskState state;

    private SizeCallback sizeListener;
    private ResultCallback resultListener;
    private ConnectCallback connectListener;
    private RetryCallback retryListener;
    private ProgressCallback progressCallback;

    private Object tag;

    DownloadTask(TaskBuilder builder) {
        this.url = builder.url;
        this.fileName = builder.fileName;
        this.directory = builder.directory;
        this.headers = builder.headers;
        this.priority = builder.priority;
        this.tag = builder.tag;
        // A builder value of 0 means unset. For example, builder.timeout 0 takes the
        // DownloadConfig timeout, while 5000 is kept as 5000.
        this.resolvedTimeout = builder.timeout != 0 ? builder.timeout : this.defaultTimeout();
        // Same zero-means-default rule as the timeout: 0 takes the configured thread count, and
        // any other value is kept.
        this.threadCount = builder.threadCount != 0 ? builder.threadCount : this.defaultThreadCount();
        this.userAgent = builder.userAgent;
    }

    private int defaultThreadCount() {
        DownloadConfig config = DownloadConfig.getInstance();
        return config.getThreadCount();
    }

    private int defaultTimeout() {
        DownloadConfig config = DownloadConfig.getInstance();
        return config.getTimeout();
    }

    // Avisa al callback en el hilo de callbacks; se usa al cancelar
    private void notifyCancelled() {
        // progressCallback is read when the Runnable runs, not when it is posted, so a listener
        // cleared in between gets no call.
        Downloads downloads = Downloads.getInstance();
        downloads.getExecutors().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (progressCallback != null) progressCallback.onCancel();
            }
        });
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Filled from DownloadConfig on the first call that finds it null, then cached; later config
     * changes do not reach this task.
     */
    public String getUserAgent() {
        if (this.userAgent == null) {
            DownloadConfig config = DownloadConfig.getInstance();
            this.userAgent = config.getUserAgent();
        }
        return userAgent;
    }

    public TaskState getState() {
        return state;
    }

    public DownloadTask setProgressCallback(ProgressCallback listener) {
        progressCallback = listener;
        return this;
    }

    public void setState(TaskState taskState) {
        this.state = taskState;
    }

    public DownloadTask setRetryListener(RetryCallback listener) {
        retryListener = listener;
        return this;
    }

    public DownloadTask setSizeListener(SizeCallback listener) {
        sizeListener = listener;
        return this;
    }

    public DownloadTask setConnectListener(ConnectCallback listener) {
        connectListener = listener;
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getThreadCount() {
        return this.threadCount;
    }

    /**
     * Sets resultListener before registering, so the listener is in place before the registry sees
     * the task. Returns the id from TaskStore, built from url, fileName and directory.
     */
    public int start(ResultCallback listener) {
        resultListener = listener;
        id = TaskStore.getUniqueId(this.url, this.fileName, this.directory);

        TaskRegistry registry = TaskRegistry.getInstance();
        registry.add(this);

        return id;
    }

    public SizeCallback getSizeListener() {
        return sizeListener;
    }


    public void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    /**
     * The state is set first so that complete, fail and the notify methods, which check for
     * CANCELLED, stop from this point on. The temp file is deleted last, using fileName, directory
     * and the id; the id is 0 if start() was never called.
     */
    public void cancel() {
        this.state = TaskState.CANCELLED;
        if (this.future != null) this.future.cancel(true);

        this.notifyCancelled();

        TaskStore.deleteTempFile(TaskStore.getTempPath(this.fileName, this.directory), this.id);
    }

    public String getFileName() {
        return fileName;
    }

    public int getId() {
        return id;
    }

    public Priority getPriority() {
        return priority;
    }

    public HashMap<String, List<String>> getHeaders() {
        return headers;
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    public String getDirectory() {
        return directory;
    }

    public int getResolvedTimeout() {
        return resolvedTimeout;
    }

    /**
     * Does nothing once the task is cancelled. FAILED is set at once on the calling thread, while
     * onError and the cleanup run later on the callback executor.
     */
    public void fail(final TaskError error) {
        if (this.state == TaskState.CANCELLED) return;

        this.setState(TaskState.FAILED);

        Downloads downloads = Downloads.getInstance();
        downloads.getExecutors().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) resultListener.onError(error);
                // Runs after onError inside the same Runnable, because clearCallbacks sets
                // resultListener to null.
                release();
            }
        });
    }

    /**
     * Does not change the state; it only posts onRetry, unless the task is cancelled.
     */
    public void notifyRetry() {
        if (this.state == TaskState.CANCELLED) return;

        Downloads downloads = Downloads.getInstance();
        downloads.getExecutors().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (retryListener != null) retryListener.onRetry();
            }
        });
    }

    /**
     * Same guard as notifyRetry: no state change, and nothing is posted after a cancel.
     */
    public void notifyConnected() {
        if (this.state == TaskState.CANCELLED) return;

        Downloads downloads = Downloads.getInstance();
        downloads.getExecutors().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (connectListener != null) connectListener.onConnected();
            }
        });
    }

    /**
     * Mirrors fail(): COMPLETED is set at once, and onComplete then release run in that order on
     * the callback executor.
     */
    public void complete() {
        if (this.state == TaskState.CANCELLED) return;

        this.setState(TaskState.COMPLETED);

        Downloads downloads = Downloads.getInstance();
        downloads.getExecutors().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                if (resultListener != null) resultListener.onComplete();

                release();
            }
        });
    }

    /**
     * Dropping every listener lets nothing fire after the task ends and frees the listener
     * objects.
     */
    private void clearCallbacks() {
        this.sizeListener = null;
        this.resultListener = null;
        this.connectListener = null;
        this.retryListener = null;
        this.progressCallback = null;
    }

    /**
     * Called only at the end of the Runnables posted by complete and fail; cancel does not call
     * it.
     */
    private void release() {
        this.clearCallbacks();

        TaskRegistry registry = TaskRegistry.getInstance();
        registry.remove(this);
    }
}
