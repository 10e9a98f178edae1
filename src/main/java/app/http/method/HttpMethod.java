/*
 * Two request methods; the engine sends POST as an upload and treats anything else as GET.
 */
package app.http.method;

public enum HttpMethod {
    POST, GET
}
