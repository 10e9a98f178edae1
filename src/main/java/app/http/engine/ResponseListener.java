package app.http.engine;

public interface ResponseListener {

    /**
     * On success, code carries the HTTP status code.
     */
    public void onSuccess(String result, int code);

    /**
     * code is 4001 for a cancelled call and 1000 for any other failure.
     */
    public void onFailure(Exception e, int code);

    public void onProgress(long progress, long total);
}
