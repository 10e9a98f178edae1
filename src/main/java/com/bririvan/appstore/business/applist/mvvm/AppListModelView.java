/*
 * Presenter linking the app list view to AppListModel. Public methods start requests through the
 * model, passing this object as the callback with the name of one of its own (Object, long,
 * HashMap) handlers. Each handler posts the result to the view's root view, so the view method
 * runs on the UI thread. Downloading takes two steps: getDownloadUrl requests a URL naming the
 * "download" handler, and download then starts the file download naming refreshUi3. Progress
 * arriving through onProgress is forwarded to the view, and back press cancels the model's calls
 * and raises isCancelAllCall.
 */
package com.bririvan.appstore.business.applist.mvvm;

import app.download.param.JsonTypeMap;
import app.mvp.base.BasePresenter;

import java.io.File;
import java.util.HashMap;

public class AppListModelView extends BasePresenter<AppListModel, AppListView> {

    /**
     * Items per page for every list request sent from here, e.g. bindLoadmode(2, ...) asks for
     * page 2 with pageSize 6.
     */
    public static final int PAGESIZE = 6;
    private String packageName = null;
    /**
     * Set to true on back press after the model cancels its calls; only a caller passing false to
     * setCancelAllCall clears it.
     */
    public boolean isCancelAllCall = false;

    public AppListModelView(AppListModel appListModel, AppListView appListView) {
        super(appListModel, appListView);
    }

    @Override
    public void init() {
        // Start-up loads page 1 of the recommended list with the loading indicator, then checks
        // for a newer version of this app.
        bindLoadmode(1, true);
        getLastApp();
    }

    public void isNeedUpdate(Object o, long id, HashMap<String, String> params) {
        // View.post queues the runnable on the UI thread's message queue, so the view update runs
        // there whatever thread delivered the response; every handler below repeats this.
        mBaseView.getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.isNeedUpdate(o);
            }
        });
    }

    public void getQueryList(Object o, long id, HashMap<String, String> params) {
        mBaseView.getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.getQueryList(o);
            }
        });
    }

    public void getTypeQueryList(Object o, long id, HashMap<String, String> params) {
        mBaseView.getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.getTypeQueryList(o);
            }
        });
    }

    public void getDownloadUrl(String fileUuid, String apkTitle, String version, long id, String data) {
        // The handler name "download" routes the URL response to download() below, and the app id
        // doubles as the request id so it reaches that handler unchanged.
        mBaseModel.getDownloadUrl(mBaseView.getContext(), fileUuid, apkTitle, version, id, data, "download", this);
    }

    public void download(Object o, long id, HashMap<String, String> params) {
        // Expects params to be the JsonTypeMap built by the model's getDownloadUrl; another map
        // type fails the cast, and a missing fileUuid, apkTitle, version or appData key throws
        // when toString is called on null.
        JsonTypeMap jsonTypeMap = (JsonTypeMap) params;
        HashMap dataMap = jsonTypeMap.getJsonMap();
        String fileUuid = dataMap.get("fileUuid").toString().toLowerCase();
        String apkTitle = dataMap.get("apkTitle").toString().toLowerCase();
        String version = dataMap.get("version").toString().toLowerCase();
        String data = dataMap.get("appData").toString();
        // Name is the lowercased uuid followed by the lowercased version, e.g. "AB12" and "V2"
        // give "ab12v2.apk"; getName keeps only the last path segment if the text contains
        // separators.
        String fileName = new File(fileUuid + version + ".apk").getName();
        // The response o is taken as the download URL, the APK goes to the app's private files
        // directory, and the request id carries over as the service task id.
        mBaseModel.downloadApk(id, o.toString(), mBaseView.getContext().getFilesDir().getPath(), fileName, apkTitle, data, "refreshUi3", this);
    }

    public void refreshUi3(Object o, long id, HashMap<String, String> params) {
        mBaseView.getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.refreshUi3(o);
            }
        });
    }

    public void refreshUi4(Object o, long id, HashMap<String, String> params) {
        mBaseView.getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.refreshUi4(o);
            }
        });
    }

    public void refreshUiDial(Object o, long id, HashMap<String, String> params) {
        mBaseView.getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.refreshUiDial(o);
            }
        });
    }

    public void refreshUi(Object o, long id, HashMap<String, String> params) {
        mBaseView.getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.refreshUi(o);
            }
        });
    }

    public void downloadSelfApp(String url) {
        // Own-APK download uses the fixed DOWNLOAD_SLEF_ID (5) as task id and a timestamped name,
        // e.g. at 1234 ms the file is "selfapp_1234.apk".
        mBaseModel.downloadApk(AppListModel.DOWNLOAD_SLEF_ID, url, mBaseView.getContext().getFilesDir().getPath(), "selfapp_" + System.currentTimeMillis() + ".apk", "appstore", "", "refreshUi3", this);
    }

    public void getLastApp() {
        mBaseModel.getLastApp(mBaseView.getContext(), "isNeedUpdate", this);
    }

    public void syloadApp(long id) {
        mBaseModel.syloadApp(mBaseView.getContext(), id, "refreshUi4", this);
    }

    public void getDial(long appId) {
        // App id is sent as its decimal text, e.g. 42 becomes "42".
        mBaseModel.getDial(mBaseView.getContext(), appId + "", "refreshUiDial", this);
    }

    @Override
    public void resposeResposeCode(int respose, long id, HashMap<String, String> param) {
        // Base handling runs first, then the view gets the same code, id and params.
        super.resposeResposeCode(respose, id, param);
        mBaseView.resposeResposeCode(respose, id, param);
    }


    public void query(String keyword, int pagenum) {
        mBaseModel.query(mBaseView.getContext(), keyword, pagenum, PAGESIZE, true, "getQueryList", this);
    }

    public void queryByExtra(String keyword, int pagenum) {
        // Same request as query, but the result goes to getQueryListByExtra so the view handles it
        // through a separate method.
        mBaseModel.query(mBaseView.getContext(), keyword, pagenum, PAGESIZE, true, "getQueryListByExtra", this);
    }

    public void getQueryListByExtra(Object o, long id, HashMap<String, String> params) {
        mBaseView.getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.getQueryListByExtra(o);
            }
        });
    }


    public void queryType(String type, int pageno, boolean isShowLoading) {
        // The caller chooses the loading indicator, whereas query always shows it.
        mBaseModel.queryType(mBaseView.getContext(), type, pageno, PAGESIZE, isShowLoading, "getTypeQueryList", this);
    }

    public void bindLoadmode(int pageNo, boolean isShowLoading) {
        mBaseModel.getWatchList(mBaseView.getContext(), pageNo, PAGESIZE, isShowLoading, "refreshUi", this);
    }


    public void setCancelAllCall(boolean isCancelAllCall) {
        this.isCancelAllCall = isCancelAllCall;
    }

    public boolean getIsCancelAllCall() {
        return isCancelAllCall;
    }

    @Override
    public boolean onBackPressed() {
        // Calls are cancelled before the flag is set and before the base class handles the press,
        // whose return value is passed back.
        mBaseModel.cannleAllCall();
        setCancelAllCall(true);
        return super.onBackPressed();
    }

    @Override
    public void onProgress(long current, long total, long id, HashMap<String, String> params) {
        super.onProgress(current, total, id, params);
        // Forwards progress with two empty strings for the view method's trailing String
        // parameters.
        mBaseView.onProgress(current, total, id, params, "", "");

    }

    public void setExternalAppPackageName(String pkgName) {
        // Only stored for later reads through getExternalPackageName; null until set.
        packageName = pkgName;
    }


    public String getExternalPackageName() {
        return packageName;
    }
}
