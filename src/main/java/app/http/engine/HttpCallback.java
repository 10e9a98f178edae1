/*
 * Callback contract for request pre-handling, alert display and progress, each tagged with an id.
 */
package app.http.engine;

import java.util.HashMap;

public interface HttpCallback {

    public boolean httpRequestCallBackPre(Object event, long id);

    public void showAlert(boolean isShow, long id);

    public void onProgress(long cur, long total, long id, HashMap<String, String> body);
}
