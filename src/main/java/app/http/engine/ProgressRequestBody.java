/*
 * Wraps another request body to report upload progress. writeTo sends the real body through a
 * forwarding sink that counts bytes as OkHttp writes them. Each write posts the running count and
 * the total to a handler on the main looper, which then calls the listener's onProgress. Length
 * and media type come from the wrapped body, so the bytes sent are the wrapped body's own.
 */
package app.http.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import okhttp3.RequestBody;

import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {
    private RequestBody body;
    private okio.BufferedSink sink;
    private ProgressHandler handler;
    private ResponseListener listener;

    public ProgressRequestBody(RequestBody body, ResponseListener callback) {
        this.body = body;//实际要上传类
        this.listener = callback;//监听器
        handler = new ProgressHandler();//网络回调线程切换类（网络请求是在子线程 所以要handler上传线程）
    }

    //创建新的支持上传进度的sink
    private Sink wrapSink(okio.BufferedSink sink) {
        ForwardingSink forwardingSink = new ForwardingSink(sink) {
            // These counters belong to one wrapped sink, so each writeTo call starts counting from
            // zero again.
            long bytesWritten = 0L;
            long totalBytes = 0L;

            @Override
            public void write(okio.Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The total is fetched on the first write. If contentLength returns 0, it is
                // fetched again on every write.
                if (totalBytes == 0) {
                    //获取body总长度
                    totalBytes = ProgressRequestBody.this.contentLength();
                }
                //增加当前写入的字节数
                bytesWritten += byteCount;
                //发送上传进度消息
                Message message = Message.obtain();
                message.what = 1;
                // Each message gets its own ProgressInfo, so queued messages keep their own counts
                // while bytesWritten keeps growing.
                message.obj = new ProgressInfo(bytesWritten, totalBytes);
                handler.sendMessage(message);
            }
        };
        return forwardingSink;
    }

    /**
     * 发送上传进度 handler（注意此handler的handleMessage方法是在主线程）
     */
    class ProgressHandler extends Handler {
        public ProgressHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ProgressInfo progressInfo = (ProgressInfo) msg.obj;
                    // With a null listener the progress message is dropped.
                    if (listener != null)
                        listener.onProgress(progressInfo.getWritten(), progressInfo.getTotal());
                    break;
            }
        }
    }

    //上传进度实体类
    public static class ProgressInfo {
        private long bytesWritten;//已写字节
        private long totalBytes;//总字节

        public ProgressInfo(long bytesWritten, long totalBytes) {
            this.bytesWritten = bytesWritten;
            this.totalBytes = totalBytes;
        }

        public long getTotal() {
            return totalBytes;
        }

        public long getWritten() {
            return bytesWritten;
        }
    }

    @Override
    public long contentLength() throws IOException {
        //返回实际body长度
        return body.contentLength();
    }

    @Override
    public okhttp3.MediaType contentType() {
        //返回实际body的mediatype
        return body.contentType();
    }

    @Override
    public void writeTo(okio.BufferedSink sink) throws IOException {
        //包装sink (each call wraps the sink it is given, so a retried write reaches the new one)
        this.sink = Okio.buffer(wrapSink(sink));

        //写入包装后的sink
        body.writeTo(this.sink);//最终写入实际的sink
        // Flushing pushes the bytes still buffered in the wrapper through the counting sink, so
        // the final count reaches the total.
        this.sink.flush();
    }
}
