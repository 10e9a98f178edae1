/*
 * Sends requests through one OkHttpEngine and routes each outcome to the callback object. On
 * success the reply is parsed as JSON, and unless httpRequestCallBackPre returns true, its "data"
 * entry goes to the method named contentKey. On failure the code goes to the method named codeKey,
 * and progress goes to onProgress. Named methods are found by reflection on name and argument
 * count. The lazily created single instance also exposes a map of call handles by request code,
 * which createCall does not fill.
 */
package app.http.manager;

import android.util.LongSparseArray;

import app.http.engine.CallHandle;
import app.http.engine.HttpCallback;
import app.http.engine.OkHttpEngine;
import app.http.engine.ResponseListener;
import app.http.method.HttpMethod;
import app.util.JsonUtils;
import app.util.LogUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Sends requests through OkHttpEngine and hands each reply to the callback's method named by the
 * caller, found by reflection among its public methods.
 */
public class HttpManager {

    private static HttpManager instance;

    private final OkHttpEngine engine = new OkHttpEngine();

    // Shared by every model, keyed by request code.
    private final LongSparseArray<CallHandle> callHandles = new LongSparseArray<>();

    private HttpManager() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized HttpManager getInstance() {
        if (instance == null) {
            instance = new HttpManager();
        }
        return instance;
    }

    public LongSparseArray<CallHandle> getCallHandles() {
        return callHandles;
    }

    public CallHandle createCall(String url, HttpMethod method, final HttpCallback callback, final String contentKey,
                                 final String codeKey, boolean showLoading, final long requestCode,
                                 HashMap<String, String> headers, final HashMap<String, String> body) {
        callback.showAlert(showLoading, requestCode);
        // A null headers map becomes an empty one; the body is passed on as is and also handed
        // back to every callback method.
        return engine.send(requestCode, url, method, headers == null ? new HashMap<String, String>() : headers, body,
                new ResponseListener() {
                    @Override
                    public void onSuccess(String result, int code) {
                        try {
                            Object parsed = JsonUtils.fromJson(result);
                            // A true return means the callback handled the reply itself, so no
                            // named method is invoked.
                            if (!callback.httpRequestCallBackPre(parsed, requestCode)) {
                                // Only a parsed HashMap yields its "data" value; any other parsed
                                // result passes null.
                                Object data = parsed instanceof HashMap ? ((HashMap) parsed).get("data") : null;
                                invoke(callback, contentKey, data, requestCode, body);
                            }
                        } catch (Exception e) {
                            // Parse and callback errors are logged and not rethrown, so the
                            // failure method is not called for them.
                            LogUtils.logException("HttpManager onSuccess err", e);
                        }
                    }

                    @Override
                    public void onFailure(Exception e, int code) {
                        // Passes three arguments, the int code boxed, requestCode and body, so the
                        // target method must take three parameters.
                        invoke(callback, codeKey, code, requestCode, body);
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        callback.onProgress(progress, total, requestCode, body);
                    }
                });
    }

    /**
     * Calls the first public method, inherited ones included, that has this name and argument
     * count and accepts the arguments. Method.invoke unboxes, so an Integer code fits an int
     * parameter. Class.getMethods returns methods in no set order.
     */
    private static void invoke(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.invoke(target, args);
                    return;
                } catch (IllegalArgumentException e) {
                    // Same name and count but other parameter types: try the next one.
                } catch (Exception e) {
                    // Any other failure, including an exception thrown inside the called method,
                    // is logged and ends the search.
                    LogUtils.logException("HttpManager invoke " + name + " err", e);
                    return;
                }
            }
        }
        // Reached only when no method matched the name, the count and the argument types.
        LogUtils.logWarning("HttpManager", "no public method " + name);
    }
}
