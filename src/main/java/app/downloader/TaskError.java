package app.downloader;

/**
 * Why a download failed: the server's HTTP status (400 or more), or 0 with the cause when no
 * usable reply came.
 */
public class TaskError {

    private final int responseCode;
    private final Throwable cause;

    public TaskError(int responseCode, Throwable cause) {
        this.responseCode = responseCode;
        this.cause = cause;
    }

    public boolean isServerError() {
        return responseCode >= 400;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public Throwable getCause() {
        return cause;
    }
}
