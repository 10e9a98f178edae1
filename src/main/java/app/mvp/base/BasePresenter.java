/*
 * Base presenter that wires a model and a view together and implements HttpCallback for their
 * requests. The constructor links the view back to it, runs the view's initView and then the
 * subclass init. Lifecycle events are forwarded to the view and the model. httpRequestCallBackPre
 * hides the loading dialog and diverts responses whose "code" is not "0" to resposeResposeCode.
 */
package app.mvp.base;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import app.http.engine.HttpCallback;

import java.util.HashMap;

/**
 * MVC->Controller--页面控制与页面事件处理
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class BasePresenter<M extends BaseModel,  V extends BaseView> implements HttpCallback {
    protected M mBaseModel;
    protected V mBaseView;

    public  BasePresenter(M model,V view) {
        mBaseModel=model;
        mBaseView=view;
        // modelView is set before initView and init so both can reach the presenter. BaseView's
        // constructor has already inflated the layout and injected views by this point.
        mBaseView.modelView = this;
        mBaseView.initView();
        init();
    }
    public View getRootView() {
        return mBaseView.getRootView();
    }

    public void cacelAllDownload() {mBaseModel.cannleAllCall();}

    public void cacelDownloadForId(long requestCode) {
        mBaseModel.cannleCall(requestCode);
    }

    public abstract void init();
    public void getIntent(Intent intent) {

    }


    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public boolean onBackPressed() {
        return mBaseView.onBackPressed();
    }

    public void onDestroy() {
        mBaseModel.onDestroy();
        mBaseView.onDestroy();
    }

    public void onResume() {
        mBaseView.onResume();
    }

    public void onPause() {
        mBaseView.onPause();
    }

    public void hideAlert(final long requestCode) {
        // Posting to the root view runs the dismissal on that view's UI thread, so this may be
        // called from a network callback thread.
        getRootView().post(new Runnable() {
            @Override
            public void run() {
                mBaseView.hideAlert(requestCode);
            }
        });
    }

    @Override
    public void showAlert(boolean showAlert, long requestCode) {
        if (showAlert) {
            mBaseView.showAlert(requestCode);
        }
    }

    // By default a nonzero code only hides the loading dialog. paramers is the whole response map.
    public void resposeResposeCode(int resposeCode, long requestCode, HashMap<String, String> paramers) {
        hideAlert(requestCode);
    }

    @Override
    public void onProgress(long progress, long total, long requestCode, HashMap<String, String> paramers) {

    }

    public void resposeContent(Object content, long requestCode, HashMap<String, String> paramers) {

    }

    public boolean httpRequestCallBackAfter(Object content, long requestCode, HashMap<String, String> paramers) {
        return false;
    }

    @Override
    public boolean httpRequestCallBackPre(Object resposeContent, long requestCode) {
        // Example: a HashMap response with code "401" calls resposeResposeCode(401, ...) and
        // returns true. Code "0", a missing code or non-map content returns false. The code must
        // be an integer string, since Integer.parseInt throws otherwise.
        if(resposeContent!=null){
            hideAlert(requestCode);
            if(resposeContent instanceof HashMap){
                HashMap resposeContentHashMap = (HashMap) resposeContent;
                if(resposeContentHashMap.containsKey("code")){
                    String rspdCode = resposeContentHashMap.get("code").toString();
                    if(!"0".equals(rspdCode)){
                        resposeResposeCode(Integer.parseInt(rspdCode), requestCode, resposeContentHashMap);
                        return true;
                    }
                }
            }

        }
        return false;
    }
}
