/*
 * Builds and sends this screen's network requests through BaseModel.requestHttp: app details, a
 * download URL, the APK download itself and a report log entry. Each call names a presenter method
 * as a string to receive the result. The app-detail and report requests use the fixed ids
 * GETAPPINFO_ID and UPLOAD_DOWNLOAD_ID. The two download steps reuse the caller's downloadId, so
 * their results and progress can be matched to one download.
 */
package com.bririvan.appstore.business.app.mvvm;

import android.content.Context;

import app.http.engine.HttpCallback;
import app.download.param.DownloadInfo;
import app.download.param.JsonTypeMap;
import app.http.method.HttpMethod;
import app.mvp.base.BaseModel;

import com.bririvan.appstore.net.HeaderBuilder;

import java.util.HashMap;
import java.util.UUID;

public class AppModel extends BaseModel {
    public static final int GETAPPINFO_ID = 1;
    public static final int GET_DOWNLOAD_ID = 2;
    public static final int DOWNLOAD_ID = 3;
    public static final int UPLOAD_DOWNLOAD_ID = 4;

    public void getDial(Context context, String appid, String callbackMethod, HttpCallback httpCallback){
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);

        HashMap<String, String> params = new HashMap<>();
        params.put("id", appid);
        requestHttp("http://appstore.example:8081/client/openapi/app/find", HttpMethod.GET, httpCallback,
                AppModel.GETAPPINFO_ID, callbackMethod, headers, params, true);
    }

    /**
     * The parameters are sent as a JSON body, and AppModelView.download later reads fileUuid,
     * apkTitle and version back from it.
     */
    public void getDownloadUrl(Context context, String fileUuid, String apkTitle, String version, long downloadId, String callbackMethod, HttpCallback httpCallback){
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);

        HashMap<String, Object> params = new HashMap<>();
        params.put("token", "YOUR_SERVER_TOKEN");
        // UUID.toString gives 36 characters, hyphens included, and only the first 32 are kept.
        String nonce = UUID.randomUUID().toString().substring(0,32);
        params.put("nonce", nonce);
        params.put("fileUuid", fileUuid);
        params.put("apkTitle", apkTitle);
        params.put("version", version);
        JsonTypeMap jsonTypeMap = new JsonTypeMap(params);
        requestHttp("http://appstore.example:8081/client/openapi/download-url", HttpMethod.POST, httpCallback,
                downloadId, callbackMethod, headers, jsonTypeMap, false);
    }

    public void downloadApk(long downloadId, String path, String dir, String filename, String appname, String callbackMethod, HttpCallback httpCallback){
        // The download goes to the given path with no headers. DownloadInfo carries the target
        // directory, file name and app name in place of request parameters.
        DownloadInfo downloadInfo = new DownloadInfo(dir, filename, appname);
        requestHttp(path, HttpMethod.GET, httpCallback,
                downloadId, callbackMethod, null, downloadInfo, false);
    }

    public void syloadApp(Context context, long appId, String callbackMethod, HttpCallback httpCallback){
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);

        HashMap<String, String> params = new HashMap<>();
        params.put("action", "300101");
        // The numeric app id is sent as a decimal string.
        params.put("dataId", appId + "");
        requestHttp("http://appstore.example:8081/data-svr/reporter/log", HttpMethod.GET, httpCallback,
                UPLOAD_DOWNLOAD_ID, callbackMethod, headers, params, false);
    }

    @Override
    public void onDestroy() {

    }
}
