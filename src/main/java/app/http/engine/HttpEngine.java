/*
 * Transport contract: send builds and dispatches one request from an id, URL, method, headers and
 * body, reporting results through the listener.
 */
package app.http.engine;

import app.http.method.HttpMethod;

import java.util.HashMap;

public abstract class HttpEngine {

    /**
     * @return 返回一个CallHandle，用来控制请求（如：取消）
     */
    public abstract CallHandle send(final long id, final String urlAddress, final HttpMethod method,
                                    final HashMap<String, String> header, final HashMap<String, String> body,
                                    ResponseListener listener);
}
