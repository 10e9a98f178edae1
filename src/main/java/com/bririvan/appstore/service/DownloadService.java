/*
 * Foreground service that runs each requested download through an OkHttpEngine, passing a
 * DownloadInfo built from dir, fileName and hint, and turns the engine's callbacks into local
 * broadcasts. The tasks map is the shared state: a taskId stays in it from start until the first
 * of completion, failure or cancel removes it. Each path acts only when its own remove succeeds,
 * so each task gets one final broadcast. stopIfIdle follows the removals and stops the service
 * once the map is empty.
 */
package com.bririvan.appstore.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bririvan.appstore.business.applist.mvvm.AppListView;

import app.download.param.DownloadInfo;
import app.http.engine.CallHandle;
import app.http.engine.OkHttpEngine;
import app.http.engine.ResponseListener;
import app.http.method.HttpMethod;
import app.util.LogUtils;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads apks in the foreground. Started with the extras url, dir, fileName, hint, taskId and
 * appData; reports through local broadcasts with AppListView's actions, each carrying the taskId.
 * A local "CANCEL_DOWNLOAD" broadcast with a taskId cancels that download. The service stops
 * itself when no download runs.
 */
public class DownloadService extends Service {

    public static final String ACTION_CANCEL_DOWNLOAD = "CANCEL_DOWNLOAD";
    private static final String CHANNEL_ID = "download";
    /**
     * One id is reused, so each start replaces the same foreground notification, titled by the
     * latest hint.
     */
    private static final int NOTIFICATION_ID = 1;

    private final OkHttpEngine engine = new OkHttpEngine();
    // Running downloads by taskId.
    private final ConcurrentHashMap<Long, CallHandle> tasks = new ConcurrentHashMap<>();

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is absent, which matches only a task that was itself started
            // without a taskId.
            long taskId = intent.getLongExtra("taskId", -1);
            // remove rather than get: whichever of cancel, failure or completion removes the id
            // first sends the final broadcast.
            CallHandle handle = tasks.remove(taskId);
            if (handle != null) {
                handle.cancel();
                Intent cancelled = new Intent(AppListView.ACTION_DOWNLOAD_CANCELLED);
                cancelled.putExtra("taskId", taskId);
                send(cancelled);
                stopIfIdle();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26; on older versions the builder takes no channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Registered once per service instance and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, new IntentFilter(ACTION_CANCEL_DOWNLOAD));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String hint = intent == null ? null : intent.getStringExtra("hint");
        // Called before the null check, so even a start with no intent puts up the notification.
        startForeground(NOTIFICATION_ID, buildNotification(hint));
        if (intent == null) {
            // With nothing to start, the service stops unless downloads are still running.
            stopIfIdle();
            return START_NOT_STICKY;
        }
        // -1 when the extra is absent.
        final long taskId = intent.getLongExtra("taskId", -1);
        final String url = intent.getStringExtra("url");
        final String dir = intent.getStringExtra("dir");
        final String fileName = intent.getStringExtra("fileName");
        LogUtils.logDebug("DownloadService", "download " + taskId + " " + url);
        // Registered before sending, since the engine may report from its thread before send
        // returns; the real handle replaces this one below.
        tasks.put(taskId, new CallHandle());

        // The task id serves as the engine's request code, and no headers are sent. The success
        // body is unused, since progress reports decide completion.
        CallHandle handle = engine.send(taskId, url, HttpMethod.GET, new HashMap<String, String>(),
                new DownloadInfo(dir, fileName, hint), new ResponseListener() {
                    @Override
                    public void onSuccess(String result, int code) {
                    }

                    @Override
                    public void onFailure(Exception e, int code) {
                        // A cancelled task is already gone and has sent DOWNLOAD_CANCELLED.
                        if (tasks.remove(taskId) != null) {
                            // errorCode carries the code the engine passed with the failure.
                            sendFailed(taskId, code);
                        }
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        // Drops progress for a task already cancelled or failed, so nothing
                        // follows its final broadcast.
                        if (!tasks.containsKey(taskId)) {
                            return;
                        }
                        Intent progress = new Intent(AppListView.ACTION_DOWNLOAD_PROGRESS);
                        progress.putExtra("taskId", taskId);
                        progress.putExtra("current", current);
                        progress.putExtra("total", total);
                        progress.putExtra("dir", dir);
                        progress.putExtra("fileName", fileName);
                        send(progress);
                        // Example: with 5000 of 5000 the task is removed and COMPLETE is sent
                        // once; a later report finds no entry and stops at the check above.
                        if (current >= total && tasks.remove(taskId) != null) {
                            Intent complete = new Intent(AppListView.ACTION_DOWNLOAD_COMPLETE);
                            complete.putExtra("taskId", taskId);
                            send(complete);
                            stopIfIdle();
                        }
                    }
                });
        // Without a call the engine failed before sending and will never report back.
        if (handle.getCall() == null) {
            tasks.remove(taskId);
            sendFailed(taskId, 1000);
        } else {
            // replace succeeds only while the placeholder is still there, so a task that finished
            // or was cancelled during send stays removed.
            tasks.replace(taskId, handle);
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated without a
        // new start.
        return START_NOT_STICKY;
    }

    /**
     * Builds an ongoing notification with the system download icon; a null hint gives an empty
     * title.
     */
    private Notification buildNotification(String hint) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(hint == null ? "" : hint)
                .setOngoing(true)
                .build();
    }

    private void sendFailed(long taskId, int errorCode) {
        Intent failed = new Intent(AppListView.ACTION_DOWNLOAD_FAILED);
        failed.putExtra("taskId", taskId);
        failed.putExtra("errorCode", errorCode);
        send(failed);
        stopIfIdle();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Synchronized, so concurrent callers check for an empty map and call stopSelf one at a time.
     */
    private synchronized void stopIfIdle() {
        if (tasks.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }
}
