/*
 * Builds the app list screen's network requests and starts the download service. Each request
 * method fills a header map with HeaderBuilder and a parameter map. It then passes them to the
 * inherited requestHttp with a URL, an HTTP verb, a request id, the caller's handler name and a
 * show-loading flag. The callback and handler name both come from the presenter. Most calls are
 * GET with string parameters; the download-URL call is a POST with an Object-valued map wrapped in
 * JsonTypeMap. downloadApk makes no HTTP call and instead launches DownloadService with the file
 * details.
 */
package com.bririvan.appstore.business.applist.mvvm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bririvan.appstore.App;
import com.bririvan.appstore.net.HeaderBuilder;
import com.bririvan.appstore.service.DownloadService;

import app.http.engine.CallHandle;
import app.http.engine.HttpCallback;
import app.download.param.JsonTypeMap;
import app.http.manager.HttpManager;
import app.http.method.HttpMethod;
import app.mvp.base.BaseModel;
import app.util.DeviceUtils;

import java.util.HashMap;
import java.util.UUID;

public class AppListModel extends BaseModel {
    /**
     * Request ids handed to requestHttp with each call; the presenter also uses DOWNLOAD_SLEF_ID
     * as the download task id for the store's own APK.
     */
    public static final int GET_LIST_APPS_ID = 1;//首页列表
    public static final int GET_LIST_QUARY_ID = 2;//首页筛选列表
    public static final int GET_LIST_QUARY_TYPE_ID = 3;//根据分类展示列表
    public static final int UPLOAD_DOWNLOAD_ID = 4;//上报下载
    public static final int DOWNLOAD_SLEF_ID = 5;//下载本应用
    public static final int GETLAST_APP_ID = 6;//升级某APP
    public static final int GETAPPINFO_ID = 7;//获取某APP
    public static final int GET_DOWNLOAD_ID = 8;//下载链接路由
    public static final int DOWNLOAD_ID = 9;//下载APP

    /**
     * 获取最新版本应用
     */
    public void getLastApp(Context context, String method, HttpCallback httpCallback) {
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);

        HashMap<String, String> param = new HashMap<>();
        // Sends this app's own installed version code as text, e.g. 12 becomes "12", with the
        // loading indicator off.
        param.put("v", (DeviceUtils.getVersionCode(context) + ""));

        requestHttp("http://api.example:8081/client/openapi/upgrade/appstore", HttpMethod.GET, httpCallback, GETLAST_APP_ID, method, headers, param, false);
    }

    /**
     * 首页推荐列表
     */
    public void getWatchList(Context context, int pageno, int pageSize, boolean isShowLoading, String method, HttpCallback httpCallback) {
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);

        HashMap<String, String> param = new HashMap<>();
        // Page number and size go as decimal strings; the presenter passes its PAGESIZE of 6 here.
        param.put("page", pageno + "");
        param.put("pageSize", pageSize + "");
        requestHttp("http://api.example:8081/client/openapi/recom/list", HttpMethod.GET, httpCallback, GET_LIST_APPS_ID, method, headers, param, isShowLoading);
    }

    /**
     * 根据关键字查询列表
     */
    public void query(Context context, String keyword, int pageno, int pageSize, boolean isShowLoading, String method, HttpCallback httpCallback) {
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);

        HashMap<String, String> param = new HashMap<>();
        param.put("keyword", keyword);
        // Keyword search sends an empty groupCode, while queryType below does the reverse: it sets
        // the category id and sends an empty keyword.
        param.put("groupCode", "");
        param.put("page", pageno + "");
        param.put("pageSize", pageSize + "");
        requestHttp("http://api.example:8081/client/openapi/recom/more/list", HttpMethod.GET, httpCallback, GET_LIST_QUARY_ID, method, headers, param, isShowLoading);
    }

    /**
     * 根据分类查询列表
     */
    public void queryType(Context context, String type, int pageno, int pageSize, boolean isShowLoading, String method, HttpCallback httpCallback) {
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);

        HashMap<String, String> param = new HashMap<>();
        param.put("categoryId", type);
        param.put("keyword", "");
        param.put("page", pageno + "");
        param.put("pageSize", pageSize + "");
        requestHttp("http://api.example:8081/client/openapi/app/list", HttpMethod.GET, httpCallback, GET_LIST_QUARY_TYPE_ID, method, headers, param, isShowLoading);
    }

    /**
     * 上报下载
     */
    public void syloadApp(Context context, long id, String method, HttpCallback httpCallback) {
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);

        HashMap<String, String> param = new HashMap<>();
        // A fixed action code plus the app id as dataId; the result goes to whichever handler the
        // caller named, with no loading indicator.
        param.put("action", "300101");
        param.put("dataId", id + "");
        requestHttp("http://api.example:8081/data-svr/reporter/log", HttpMethod.GET, httpCallback, UPLOAD_DOWNLOAD_ID, method, headers, param, false);
    }

    /**
     * 下载App
     */
    public void downloadApk(long id, String url, String dir, String filename, String hint, String data, String method, HttpCallback httpCallback) {
        // Uses the application context, so no Context parameter is needed; the extras give
        // DownloadService the URL, target directory, file name, hint text, id as taskId and data
        // as appData.
        Intent it = new Intent(App.getAppContext(), DownloadService.class);
        it.putExtra("url", url);
        it.putExtra("dir", dir);
        it.putExtra("fileName", filename);
        it.putExtra("hint", hint);
        it.putExtra("taskId", id);
        it.putExtra("appData", data);
        // From Android 8.0 (API 26) a service started while the app may be in the background must
        // be started as a foreground service, so startForegroundService is used there and plain
        // startService on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            App.getAppContext().startForegroundService(it);
        } else {
            App.getAppContext().startService(it);
        }
        // After the service is started, a new CallHandle is stored in HttpManager's shared map
        // under the same task id.
        HttpManager.getInstance().getCallHandles().put(id, new CallHandle());
    }

    /**
     * 获取下载Url
     */
    public void getDownloadUrl(Context context, String fileUuid, String apkTitle, String version, long id, String appData, String method, HttpCallback httpCallback) {
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);
        String token = "YOUR_SERVER_TOKEN";
        // Keeps the first 32 of the 36 characters of a random UUID string, so the hyphens remain
        // and the last group is cut from 12 hex digits to 8.
        String nonce = UUID.randomUUID().toString().substring(0, 32);
        HashMap<String, Object> param = new HashMap<>();
        param.put("token", token);
        param.put("nonce", nonce);
        param.put("fileUuid", fileUuid);
        param.put("apkTitle", apkTitle);
        param.put("version", version);
        param.put("appData", appData);
        // The caller's id replaces a constant as the request id, so the handler receives that same
        // id; the presenter's download handler casts the params back to this JsonTypeMap.
        requestHttp("http://api.example:8081/client/openapi/download-url", HttpMethod.POST, httpCallback, id, method, headers, new JsonTypeMap(param), false);
    }

    /**
     * 获取应用详情
     */
    public void getDial(Context context, String appId, String method, HttpCallback httpCallback) {
        HashMap<String, String> headers = new HashMap<>();
        HeaderBuilder.addHeaders(headers, context);
        HashMap<String, String> param = new HashMap<>();
        param.put("id", appId);
        // Unlike the other single-request calls here, this one shows the loading indicator.
        requestHttp("http://api.example:8081/client/openapi/app/find", HttpMethod.GET, httpCallback, GETAPPINFO_ID, method, headers, param, true);
    }

    @Override
    public void onDestroy() {

    }
}
