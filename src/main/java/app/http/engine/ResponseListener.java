package app.http.engine;

public interface ResponseListener {

    /**
     * On success, callId carries the HTTP status code.
     */
    public void onSuccess(String result, int callId);

    /**
     * callId is 1000, 4001, or the call's hash code for download errors.
     */
    public void onFailure(Exception e, int callId);

    public void onProgress(long progress, long total);
}
