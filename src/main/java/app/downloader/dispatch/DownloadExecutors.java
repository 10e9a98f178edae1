/*
 * Holds two executors. One is a fixed pool sized by DownloadConfig's thread count, 3, for download
 * work; tasks beyond that wait in the pool's queue. The other posts each Runnable to the Android
 * main thread through a Handler on the main Looper.
 */
package app.downloader.dispatch;

import android.os.Handler;
import android.os.Looper;

import app.downloader.core.DownloadConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadExecutors {

    private final ExecutorService forDownloads =
            Executors.newFixedThreadPool(DownloadConfig.getInstance().getThreadCount());

    private final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public ExecutorService forDownloads() {
        return forDownloads;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
