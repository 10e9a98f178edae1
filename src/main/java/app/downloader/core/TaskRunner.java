/*
 * Runs one download on a pool thread: a GET of the task's url into a ".temp" file beside the
 * target, resumed from that file's length with a Range header, then renamed to directory/fileName.
 * run drives the retries, the cancel cleanup and the final move, while download makes one
 * connection and copies the body. isCancelled is checked between steps, so a CANCELLED state or a
 * thread interrupt stops the work early. HTTP errors fail the task at once, and other IOExceptions
 * are retried.
 */
package app.downloader.core;

import app.download.DownloadTask;
import app.downloader.SizeCallback;
import app.downloader.TaskError;
import app.downloader.TaskState;
import app.downloader.dispatch.Downloads;
import app.downloader.util.TaskStore;
import app.storage.FileSink;
import app.storage.OutputSink;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One GET of a task's url into its temp file, resumed from the temp file's length, then moved to
 * directory/fileName. A failed connection or transfer is retried a few times from where it stopped.
 */
class TaskRunner implements Runnable {

    /**
     * Attempts 0, 1 and 2 run; an IOException on attempt 2 fails the task, so there are three
     * tries in all.
     */
    private static final int MAX_RETRIES = 2;

    private final DownloadTask task;
    private final String tempPath;

    TaskRunner(DownloadTask task) {
        this.task = task;
        // Computed once, so every attempt resumes from the same file.
        this.tempPath = TaskStore.getTempPath(task.getFileName(), task.getDirectory());
    }

    @Override
    public void run() {
        // A task cancelled while still queued never touches the network or the disk.
        if (isCancelled()) return;
        task.setState(TaskState.RUNNING);
        // Creates missing parent directories; the boolean result is not checked.
        new File(task.getDirectory()).mkdirs();

        // Unbounded: the loop ends by break on success or cancel, or by return on failure.
        for (int attempt = 0; ; attempt++) {
            try {
                download();
                break;
            } catch (ServerError e) {
                // Caught before IOException because it is a subclass, so a status of 400 or more
                // fails at once without retrying.
                task.fail(new TaskError(e.code, e));
                return;
            } catch (IOException e) {
                // After a cancel the exception is not reported; the break leads to the cancel
                // cleanup below.
                if (isCancelled()) break;
                if (attempt >= MAX_RETRIES) {
                    task.fail(new TaskError(0, e));
                    return;
                }
                // On the next iteration, download() resumes from whatever bytes the temp file now
                // holds.
                task.notifyRetry();
            }
        }

        if (isCancelled()) {
            // cancel deletes the temp file too, but bytes may have been written after that
            TaskStore.deleteTempFile(tempPath, task.getId());
            TaskRegistry.getInstance().remove(task);
            return;
        }

        File target = new File(task.getDirectory(), task.getFileName());
        // An existing target is removed first, because File.renameTo may not replace an existing
        // file on some platforms.
        if (target.exists()) target.delete();
        if (!new File(tempPath).renameTo(target)) {
            task.fail(new TaskError(0, new IOException("could not move " + tempPath + " to " + target)));
            return;
        }
        task.complete();
    }

    /**
     * Checks both the task state, which other threads can set, and this pool thread's interrupt
     * flag, as set when the Future is cancelled with interruption.
     */
    private boolean isCancelled() {
        return task.getState() == TaskState.CANCELLED || Thread.currentThread().isInterrupted();
    }

    // returns normally when the whole file is in the temp file or the task was cancelled
    private void download() throws IOException {
        File tempFile = new File(tempPath);
        // File.length is 0 when no temp file exists, so the first attempt asks for the whole file.
        long start = tempFile.length();

        HttpURLConnection connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(task.getResolvedTimeout());
            connection.setReadTimeout(task.getResolvedTimeout());
            connection.setRequestProperty("User-Agent", task.getUserAgent());
            if (task.getHeaders() != null) {
                for (Map.Entry<String, List<String>> header : task.getHeaders().entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
            }
            // Example: with a 1000-byte temp file this sends "bytes=1000-", asking for byte 1000
            // onwards.
            if (start > 0) connection.setRequestProperty("Range", "bytes=" + start + "-");

            int code = connection.getResponseCode();
            // Thrown before the body is read, so an error reply never reaches the temp file.
            if (code >= 400) throw new ServerError(code);
            // Checked after the blocking connect, so a cancel made during the connect stops here.
            if (isCancelled()) return;
            task.notifyConnected();

            long length = connection.getContentLengthLong();
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                // the server sent the whole file, so the partial one starts over
                start = 0;
                tempFile.delete();
            }
            // After a 206 reply the length covers only the rest: 1000 bytes kept plus 4000 sent
            // gives 5000. A length of -1 leaves the total unknown.
            long total = length < 0 ? -1 : start + length;
            task.setTotalBytes(total);
            // Progress starts at the bytes already on disk, which is 0 after a full restart.
            task.setDownloadedBytes(start);
            postSize(total);

            OutputSink sink = FileSink.open(tempFile);
            InputStream in = connection.getInputStream();
            try {
                // Writing continues after the kept bytes; after a full restart the file was
                // deleted and start is 0.
                sink.seek(start);
                byte[] buffer = new byte[8192];
                long downloaded = start;
                int n;
                // Cancel is checked before each read, so a cancel stops the copy after at most the
                // buffer currently being written.
                while (!isCancelled() && (n = in.read(buffer)) != -1) {
                    sink.write(buffer, 0, n);
                    downloaded += n;
                    task.setDownloadedBytes(downloaded);
                }
                sink.flush();
            } finally {
                sink.close();
                in.close();
            }
            // A stream that ends early with a known total, such as 3000 of 5000 bytes, becomes an
            // IOException, and run retries it from the new temp length.
            if (!isCancelled() && total >= 0 && task.getDownloadedBytes() < total) {
                throw new IOException("connection closed at " + task.getDownloadedBytes() + " of " + total);
            }
        } finally {
            // Runs on every path, including ServerError and the early return after a cancel.
            connection.disconnect();
        }
    }

    private void postSize(final long total) {
        final SizeCallback listener = task.getSizeListener();
        // Skipped when no listener is set or the task is cancelled; otherwise the captured total
        // is posted to the main thread.
        if (listener == null || isCancelled()) return;
        Downloads.getInstance().getExecutors().mainThread().execute(new Runnable() {
            @Override
            public void run() {
                listener.onSize(total);
            }
        });
    }

    /**
     * Carries an HTTP status of 400 or more. It extends IOException so it fits download's throws
     * clause, and run tells it apart by catching it first.
     */
    private static class ServerError extends IOException {
        final int code;

        ServerError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }
}
