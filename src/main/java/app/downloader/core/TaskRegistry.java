/*
 * Keeps one shared map from task id to task. add records the task, marks it QUEUED, submits a
 * TaskRunner to the download pool and stores the returned Future on the task. remove drops the
 * entry only while the id still maps to that same task object.
 */
package app.downloader.core;

import app.download.DownloadTask;
import app.downloader.TaskState;
import app.downloader.dispatch.Downloads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * The running tasks by id. add queues the task on the download executor.
 */
public class TaskRegistry {

    private static final TaskRegistry INSTANCE = new TaskRegistry();

    private final Map<Integer, DownloadTask> tasks = new ConcurrentHashMap<>();

    private TaskRegistry() {
    }

    public static TaskRegistry getInstance() {
        return INSTANCE;
    }

    public void add(DownloadTask task) {
        tasks.put(task.getId(), task);
        // Set before submitting, so it cannot overwrite the RUNNING that a pool thread may already
        // have set.
        task.setState(TaskState.QUEUED);
        Future future = Downloads.getInstance().getExecutors().forDownloads().submit(new TaskRunner(task));
        task.setFuture(future);
    }

    public void remove(DownloadTask task) {
        tasks.remove(task.getId(), task);
    }
}
