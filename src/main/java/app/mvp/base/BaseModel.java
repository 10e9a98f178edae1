package app.mvp.base;

import android.util.LongSparseArray;

import app.http.engine.CallHandle;
import app.http.engine.HttpCallback;
import app.http.manager.HttpManager;
import app.http.method.HttpMethod;

import java.util.HashMap;

/**
 * MVP->Model--网络请求
 */
public abstract class BaseModel {

    public abstract void onDestroy();

    /**
     * The handle goes into the table shared through HttpManager, keyed by requestCode. A later
     * request with the same code replaces the earlier entry, and every request made without a code
     * shares -1.
     */
    private void requestHttpComm(String url, HttpMethod method, HttpCallback firstLevelHandles, String jsonReponseContentKey,String jsonReponseCodeKey, boolean showLoading, long requestCode,  HashMap<String, String> paramers, HashMap<String, String> headers) {
         CallHandle callHandle = HttpManager.getInstance().createCall(url, method, firstLevelHandles,jsonReponseContentKey,jsonReponseCodeKey, showLoading,requestCode,paramers, headers);
        HttpManager.getInstance().getCallHandles().put(requestCode,callHandle);
    }

    /**取消类中的所有下载*/
    public void cannleAllCall(){
        // The table is shared, so this reaches every registered handle, not only those created by
        // this model.
        LongSparseArray<CallHandle> downloadTaskHandles = HttpManager.getInstance().getCallHandles();
        for(int i = downloadTaskHandles.size()-1; i >=0 ; i--){
            CallHandle downloadTaskHandle = downloadTaskHandles.get(downloadTaskHandles.keyAt(i));
            // Only handles with a call that has not executed are cancelled.
            if(downloadTaskHandle.getCall() !=null && !downloadTaskHandle.isExecuted()){
                downloadTaskHandle.cancel();
            }
        }
    }


    /**取消单个请求*/
    public void cannleCall(long requestCode){
        LongSparseArray<CallHandle> downloadTaskHandles = HttpManager.getInstance().getCallHandles();
        // get returns null for an unknown code, hence the null check. Unlike cannleAllCall, an
        // already executed call is cancelled here too.
        if(downloadTaskHandles.size()>0){
            CallHandle downloadTaskHandle =downloadTaskHandles.get(requestCode);
            if(downloadTaskHandle != null && downloadTaskHandle.getCall() !=null){
                downloadTaskHandle.cancel();
            }
        }
    }


    public void requestHttp(String url, HttpMethod method, HttpCallback firstLevelHandles,HashMap<String, String> paramers, HashMap<String, String> headers, boolean showLoading) {
        // The default keys match the BasePresenter callbacks resposeContent and
        // resposeResposeCode.
        requestHttp(url, method, firstLevelHandles, -1L, "resposeContent","resposeResposeCode", paramers, headers,showLoading);
    }

    public void requestHttp(String url, HttpMethod method, HttpCallback firstLevelHandles, long requestCode,HashMap<String, String> paramers, HashMap<String, String> headers, boolean showLoading) {
        requestHttp(url, method, firstLevelHandles, requestCode, "resposeContent","resposeResposeCode", paramers, headers,showLoading);
    }

    public void requestHttp(String url, HttpMethod method, HttpCallback firstLevelHandles, long requestCode, String jsonReponseContentKey,String jsonReponseCodeKey, HashMap<String, String> paramers, HashMap<String, String> headers, boolean showLoading) {
        requestHttpComm(url, method, firstLevelHandles, jsonReponseContentKey,jsonReponseCodeKey,showLoading, requestCode, paramers, headers);
    }

    /**特殊处理第一层结果集*/
    public void requestHttp(String url, HttpMethod method, HttpCallback firstLevelHandles, long requestCode, String jsonReponseContentKey,HashMap<String, String> paramers, HashMap<String, String> headers, boolean showLoading) {
        // Only the content key is overridden; the code key keeps its default.
        requestHttpComm(url, method, firstLevelHandles, jsonReponseContentKey,"resposeResposeCode",showLoading, requestCode, paramers, headers);
    }

}
