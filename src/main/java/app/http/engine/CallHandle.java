/*
 * Lets a caller cancel or query an OkHttp call after a request is enqueued. The engine stores the
 * call here, reports download progress to it and resets its state when a request ends.
 */
package app.http.engine;

import java.util.HashMap;

/**
 * Until setCall runs, cancel() is a no-op and isCanceled() returns false.
 */
public class CallHandle {

    private okhttp3.Call call;

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public okhttp3.Call getCall() {
        return call;
    }

    public boolean isCanceled() {
        if (call != null) {
            return call.isCanceled();
        }
        return false;
    }

    public void updateProgress(long current, long total, long id, HashMap<String, String> body) {
        // Receives (-1, -1) when a download fails.
        long progress = current * 100 / total;
    }

    public void setCall(okhttp3.Call call) {
        this.call = call;
    }

    public void resetState(int state) {
    }
}
