package app.http.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import g.c0;

import h.h_2;
import h.n;
import h.x;

/**
 * Delegates length, media type and writing to the wrapped body, and reports cumulative bytes
 * written to the listener on the main thread.
 */
public class ProgressRequestBody extends c0 {
    private c0 body;
    private h.e_2 sink;
    private ProgressHandler handler;
    private ResponseListener listener;

    public ProgressRequestBody(c0 body, ResponseListener callback) {
        this.body = body;//实际要上传类
        this.listener = callback;//监听器
        handler = new ProgressHandler();//网络回调线程切换类（网络请求是在子线程 所以要handler上传线程）
    }

    //创建新的支持上传进度的sink
    private x wrapSink(h.e_2 sink) {
        h_2 forwardingSink = new h_2(sink) {
            long bytesWritten = 0L;
            long totalBytes = 0L;

            @Override
            public void j(h.d_2 source, long byteCount) {
                super.j(source, byteCount);
                // The total is read lazily on the first write. While it is zero, it is re-read on
                // each write.
                if (totalBytes == 0) {
                    //获取body总长度
                    totalBytes = ProgressRequestBody.this.a();
                }
                //增加当前写入的字节数
                bytesWritten += byteCount;
                //发送上传进度消息
                Message message = Message.obtain();
                // 1 is the only message type ProgressHandler handles; any other is ignored.
                message.what = 1;
                message.obj = new ProgressInfo(bytesWritten, totalBytes);
                // One message is posted per write. bytesWritten is cumulative, so each message
                // carries the running total.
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
    public long a() {
        //返回实际body长度
        return body.a();
    }

    @Override
    public g.x b() {
        //返回实际body的mediatype
        return body.b();
    }

    @Override
    public void g(h.e_2 sink) {
        //包装sink
        if (this.sink == null)
            this.sink = n.a(wrapSink(sink));

        //写入包装后的sink
        body.g(this.sink);//最终写入实际的sink
        // Flushing pushes everything written to this.sink onward before returning, so the final
        // progress message is sent.
        this.sink.flush();
    }
}
