/*
 * Sends HTTP requests through one shared OkHttp client and picks the request's shape from the
 * method and the runtime type of the body map. A POST body becomes JSON, multipart with upload
 * progress, or a URL-encoded form. Other methods put the body into the URL, and a DownloadInfo
 * body turns the request into a resumable file download. The call is enqueued asynchronously and a
 * CallHandle is returned at once so the caller can cancel it. On OkHttp's callback thread a
 * download is streamed to disk, while any other response's text goes to the listener; request
 * failures and download errors report 4001 for a cancelled call or 1000 otherwise.
 */
package app.http.engine;

import android.text.TextUtils;

import app.download.param.DownloadInfo;
import app.download.param.DownloadParams;
import app.download.param.JsonTypeMap;
import app.http.method.HttpMethod;
import app.util.LogUtils;
import app.util.UrlBuilder;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OkHttpEngine extends HttpEngine { // OkHttp 引擎

    /**
     * Static, so every engine instance shares one connection pool and dispatcher; it is built once
     * in the static block below.
     */
    private static final OkHttpClient client;

    static {
        // In OkHttp a connect timeout of 0 means no timeout, while reads and writes each fail
        // after 20 seconds without progress. The pool keeps at most 30 idle connections, each for
        // up to 20 minutes.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.SECONDS) // 连接超时
                .readTimeout(20000, TimeUnit.MILLISECONDS) // 读取超时
                .writeTimeout(20000, TimeUnit.MILLISECONDS) // 写入超时
                .pingInterval(120, TimeUnit.SECONDS) // 对于一个环路执行所有HTTP检查的时间间隔。
                .connectionPool(new ConnectionPool(30, 20, TimeUnit.MINUTES)) // 设置连接池。
                .retryOnConnectionFailure(true); // 是否连接失败重试

        client = builder.build(); // 希望共用一个OkHttpClient
    }

    @Override
    public CallHandle send(final long id, final String urlAddress, final HttpMethod method,
                           final HashMap<String, String> header, final HashMap<String, String> body,
                           final ResponseListener listener) {

        // Created before the try so that it can be returned even when building the request fails.
        final CallHandle callHandle = new CallHandle();

        // If anything below throws (for example a null header, body or map value), the returned
        // handle has no call, so cancel() does nothing; the listener gets the failure with 1000.
        try {
            // Exactly one of these is set below: a POST fills requestUpload, and any other method
            // fills requestDownload, including a plain GET.
            Request requestDownload = null;
            Request requestUpload = null;
            // 断点续传的起始字节（仅文件下载时非0）
            long startPosition = 0;

            final String url = urlAddress;
            LogUtils.logWarning("HttpEngine", "httpSend url= " + url + " start");
            LogUtils.logInfo("HttpEngine", "httpSend header:" + header.toString());
            // 构建请求头。
            final Headers headers = Headers.of(header);
            // 构建上传任务。
            if (HttpMethod.POST == method) {

                RequestBody requestBody = null;
                // The runtime type of body picks the encoding, tested in this order, so the first
                // matching type wins.
                if (body instanceof JsonTypeMap) { // json 方式
                    LogUtils.logInfo("HttpEngine", "httpSend body[jsontype] :" + ((JsonTypeMap) body).getJsonType());

                    // The map's own entries are not sent; only the string from getJsonType goes
                    // out, as UTF-8 JSON.
                    requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), ((JsonTypeMap) body).getJsonType());

                } else if (body instanceof DownloadParams) { // 普通KV 表单或带文件的multipart

                    MultipartBody.Builder builder = new MultipartBody.Builder();

                    builder.setType(MultipartBody.FORM); // 设置multipart提交
                    // 设置文件参数
                    HashMap<String, Object> fileTypeMap = ((DownloadParams) body).getFileTypeMap();
                    // Each file entry becomes a part named by its key and carrying the file's base
                    // name. A path that does not exist on disk is skipped without failing the
                    // request.
                    Iterator<Map.Entry<String, Object>> iterator = fileTypeMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> fileParam = iterator.next();
                        String paramName = fileParam.getKey();
                        String filePath = fileParam.getValue().toString();
                        File file = new File(filePath);
                        if (file.exists()) {
                            builder.addFormDataPart(paramName, file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
                        }
                    }
                    // 设置普通参数
                    HashMap<String, Object> parmsMap = ((DownloadParams) body).getParmsMap();
                    // Plain fields are added after all file parts, so they follow the files in the
                    // multipart body.
                    iterator = parmsMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> param = iterator.next();
                        String paramName = param.getKey();
                        String value = param.getValue().toString();
                        builder.addFormDataPart(paramName, value);
                    }
                    if (parmsMap != null)
                        LogUtils.logInfo("HttpEngine", "httpSend body[filetype] :" + fileTypeMap + " parm:" + parmsMap);
                    else
                        LogUtils.logInfo("HttpEngine", "httpSend body[filetype] :" + fileTypeMap);
                    // Only multipart bodies are wrapped for upload progress; JSON and URL-encoded
                    // form bodies report none.
                    MultipartBody multipartBody = builder.build();

                    // 包装请求体以便于跟踪进度
                    requestBody = new ProgressRequestBody(multipartBody, listener);

                } else { // 普通KV 表单

                    LogUtils.logInfo("HttpEngine", "httpSend body[generaltype] :" + body.toString());

                    // Parameter. 普通表单
                    FormBody.Builder formBuilder = new FormBody.Builder();

                    // Entries with a null key or a null value are dropped rather than encoded.
                    for (HashMap.Entry<String, String> entry : body.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (key != null && value != null)
                            formBuilder.add(key, value);
                    }
                    requestBody = formBuilder.build();
                }

                Request.Builder builder = new Request.Builder();
                builder.headers(headers);
                builder.url(url);
                builder.post(requestBody);
                requestUpload = builder.build();
            } else {
                // Any method other than POST is built with Request.Builder's default method, GET,
                // and the body map is passed to UrlBuilder.build to form the URL.
                LogUtils.logInfo("HttpEngine", "httpSend body[get] :" + body.toString());
                if (body instanceof DownloadInfo) { // 文件下载
                    DownloadInfo downloadInfo = ((DownloadInfo) body);

                    // 计算进度起点。
                    if (!TextUtils.isEmpty(downloadInfo.getFilePath())) {
                        File file = new File(downloadInfo.getFilePath());
                        // The length of an existing partial file sets the resume point. With 5000
                        // bytes on disk the header asks for bytes=5000-, and with no file it asks
                        // for bytes=0-.
                        if (file.exists()) {
                            startPosition = file.length();
                        }
                    }

                    Request.Builder builder = new Request.Builder();
                    builder.headers(headers);
                    builder.addHeader("RANGE", "bytes=" + startPosition + "-");
                    builder.url(UrlBuilder.build(url, body));
                    requestDownload = builder.build();
                } else { // 普通请求
                    Request.Builder builder = new Request.Builder();
                    builder.headers(headers);
                    builder.url(UrlBuilder.build(url, body));
                    requestDownload = builder.build();
                }
            }

            // 1，call: 调用一次就能用一次。
            okhttp3.Call call = client.newCall((requestUpload == null) ? requestDownload : requestUpload);
            // Stored before enqueue, so the handle already holds the call when either callback
            // runs.
            callHandle.setCall(call);

            // 2，回调在子线程
            final long startOffset = startPosition;
            // OkHttp invokes exactly one of onFailure or onResponse for this call.
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // The listener gets 4001 when call.isCanceled() is true and 1000 otherwise.
                    if (call.isCanceled()) {
                        listener.onFailure(e, 4001);
                    } else {
                        listener.onFailure(e, 1000);
                    }
                    // resetState runs on each path that ends a request: here, in the download
                    // finally, on the plain response path and in the outer catch.
                    callHandle.resetState(0);
                    LogUtils.logWarning("HttpEngine", "HttpEngine onFailure " + e);

                    LogUtils.logWarning("HttpEngine", "HttpEngine  httpSend url= " + url + " end");
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // A download fails on an error status. Otherwise every response takes the
                    // download path or reaches onSuccess with its status code.
                    int code = response.code();
                    LogUtils.logWarning("HttpEngine", "HttpEngine code:" + code);


                    boolean isDownload = false;
                    // The path is chosen by the body type captured when send was called, not by
                    // anything in the response.
                    if (body instanceof DownloadInfo) { // 文件下载。
                        isDownload = true;
                    } else {
                        isDownload = false;
                    }
                    if (isDownload) {
                        DownloadInfo downloadInfo = ((DownloadInfo) body);
                        InputStream is = null;
                        byte[] buf = new byte[8192];
                        int len = 0;
                        RandomAccessFile savedFile = null;

                        HashMap<String, Object> downloadInfoMap = downloadInfo.getDownloadInfoMap();

                        // The target directory comes from the fileDownloadDir entry and is created
                        // with any missing parents; the file itself is named by getFilePath.
                        File dir = new File(downloadInfoMap.get("fileDownloadDir").toString());
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Only a 206 reply continues the bytes on disk; any other holds the whole
                        // file, which is written from 0.
                        final long offset = code == HttpURLConnection.HTTP_PARTIAL ? startOffset : 0;
                        // offset is added so that max and the reported progress both count
                        // from the start of the file, not from the resumed part.
                        long max = response.body().contentLength() + offset;
                        // Counts only the bytes in this response. For example, with 4096 bytes on
                        // disk and a 206 reply of 10000 bytes, max is 14096 and the last report is
                        // (14096, 14096).
                        long progress = 0;

                        try {
                            is = response.body().byteStream();
                            // Checked after the stream opens but before the file does, so an error
                            // status goes to the catch below with code 1000 and the file is left
                            // untouched.
                            if (!response.isSuccessful()) throw new IOException("HTTP " + code);
                            // "rw" creates the file if absent and keeps the existing bytes.
                            savedFile = new RandomAccessFile(downloadInfo.getFilePath(), "rw");
                            // For a reply other than 206 the offset is 0, so writing starts over
                            // the old bytes from the beginning.
                            savedFile.seek(offset);//跳过已经下载的字节开始下载。
                            while ((len = is.read(buf)) != -1) {
                                savedFile.write(buf, 0, len);
                                progress += len;
                                // Reported once per read of up to 8192 bytes, on the callback
                                // thread. For example, offset 4096 plus one full read reports
                                // 12288.
                                listener.onProgress(offset + progress, max);
                                callHandle.updateProgress(offset + progress, max, id, body);
                            }
                            // On an exception this line is skipped, and the stream is closed in
                            // the finally instead.
                            response.body().close();

                            LogUtils.logWarning("HttpEngine", "HttpEngine  httpSend url= " + url + " end");

                        } catch (Exception e) {
                            // (-1, -1) marks a failed download to the handle. The failure code
                            // is 4001 for a cancelled call and 1000 otherwise, as in onFailure.
                            callHandle.updateProgress(-1, -1, id, body);
                            listener.onFailure(e, call.isCanceled() ? 4001 : 1000);
                        } finally {
                            // Runs whether the download finished or failed, so the handle is reset
                            // and both the stream and the file are closed.
                            callHandle.resetState(0);
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                if (savedFile != null) savedFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        callHandle.resetState(0);
                        // string() reads the whole body into memory and closes it. Error statuses
                        // such as 4xx and 5xx also arrive here and reach onSuccess.
                        String result = response.body().string();
                        LogUtils.logWarning("HttpEngine", "HttpEngine result:" + result);
                        LogUtils.logWarning("HttpEngine", "HttpEngine  httpSend url= " + url + " end");
                        listener.onSuccess(result, code);
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions raised while building or enqueuing the request, before any
            // callback can run.
            callHandle.resetState(0);
            listener.onFailure(e, 1000);
        }
        // Returned even after a synchronous failure, in which case it holds no call.
        return callHandle;
    }
}
