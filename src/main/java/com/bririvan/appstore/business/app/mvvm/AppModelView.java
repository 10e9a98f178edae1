/*
 * Runs the app detail screen between AppModel and AppView. init reads the AppData passed in the
 * intent and requests its details, which arrive in refreshUi. getDownloadUrl hands its result to
 * download, and download then fetches the APK and reports to refreshUi3. Progress and response
 * codes go to the base presenter first and then to the view. The model finds the result methods by
 * name, so renaming any of them breaks the flow.
 */
package com.bririvan.appstore.business.app.mvvm;

import com.bririvan.appstore.business.applist.obj.AppData;

import app.download.param.JsonTypeMap;
import app.mvp.base.BasePresenter;

import java.util.HashMap;
import java.util.Map;

public class AppModelView extends BasePresenter<AppModel, AppView> {

    public AppModelView(AppModel baseModel, AppView baseView) {
        super(baseModel, baseView);
    }

    @Override
    public void init() {
        // The activity must be started with a serializable AppData under the key "data". Without
        // extras this line throws.
        AppData data = (AppData) mBaseView.getIntent().getExtras().getSerializable("data");
        mBaseModel.getDial(mBaseView.getContext(), data.appid + "", "refreshUi", this);
    }

    /**
     * 获取下载地址
     */
    public void getDownloadUrl(String fileUuid,  String apkTitle, String appVersion, long downloadId){
        mBaseModel.getDownloadUrl(mBaseView.getContext(), fileUuid, apkTitle, appVersion, downloadId, "download", this);
    }

    /**
     * 下载app到本地
     */
    public void download(Object response, long dataid, HashMap<String,String> body ){
        // The body is the JsonTypeMap built in AppModel.getDownloadUrl, and the download file name
        // is rebuilt from it.
        JsonTypeMap jsonTypeMap = (JsonTypeMap) body;
        Map<String, Object> jsonMap = jsonTypeMap.getJsonMap();
        String fileUuid = jsonMap.get("fileUuid").toString().toLowerCase();
        String title = jsonMap.get("apkTitle").toString().toLowerCase();
        String appVersion = jsonMap.get("version").toString().toLowerCase();
        // The response text is used as the download URL. The file goes to the app's files
        // directory as the lowercased fileUuid plus version plus ".apk", for example "AB12" and
        // "V1.0" become "ab12v1.0.apk".
        mBaseModel.downloadApk(dataid, response.toString(), mBaseView.getContext().getFilesDir().getPath(), fileUuid + appVersion + ".apk", title, "refreshUi3", this);
    }
    public void syloadApp(long dataid){
        mBaseModel.syloadApp(mBaseView.getContext(), dataid, "refreshUi4", this);
    }

    public void refreshUi(Object response, long dataid, HashMap<String,String> headerMap ){
        mBaseView.refreshUi(response);
    }

    public void refreshUi3(Object response, long dataid, HashMap<String,String> headerMap ){
        mBaseView.refreshUi3(response);
    }

    public void refreshUi4(Object response, long dataid, HashMap<String,String> headerMap ){
        mBaseView.refreshUi4(response);
    }

    @Override
    public void onProgress(long current, long total, long id, HashMap<String,String> headerMap) {
        super.onProgress(current, total, id, headerMap);
        // The base presenter handles progress first, and then the view receives the same values.
        mBaseView.onProgress(current, total, id, headerMap);
    }

    @Override
    public void resposeResposeCode(int type, long id, HashMap<String,String> headerMap){
        super.resposeResposeCode(type, id, headerMap);
        mBaseView.resposeResposeCode(type, id, headerMap);
    }
}
