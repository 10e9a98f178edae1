/*
 * Issues HTTP requests through the HttpManager singleton and cancels them by request code. Every
 * request overload ends in requestHttpComm. It creates a CallHandle and stores it in the manager's
 * LongSparseArray under its request code, and the cancel methods look handles up in that same
 * array. The overloads differ only in the request code and the callback method names they pass on.
 */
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

    /**
     * Called by BasePresenter.onDestroy before the view's onDestroy.
     */
    public abstract void onDestroy();

    private void requestHttpComm(String url, HttpMethod method, HttpCallback callback, String contentMethodName,String codeMethodName, boolean showLoading, long requestCode,  HashMap<String, String> headers, HashMap<String, String> body) {
         CallHandle callHandle = HttpManager.getInstance().createCall(url, method, callback,contentMethodName,codeMethodName, showLoading,requestCode,headers, body);
        // LongSparseArray.put replaces any handle already stored under the same code, so only the
        // latest call for a code stays reachable for cancelling.
        HttpManager.getInstance().getCallHandles().put(requestCode,callHandle);
    }

    /**取消类中的所有下载*/
    public void cannleAllCall(){
        LongSparseArray<CallHandle> callHandles = HttpManager.getInstance().getCallHandles();
        // Walks every handle in the manager's array, from the last index down, without filtering
        // by model. Handles are cancelled but not removed from the array.
        for(int i = callHandles.size()-1; i >=0 ; i--){
            CallHandle callHandle = callHandles.get(callHandles.keyAt(i));
            // Only handles with a call that is not cancelled yet are cancelled.
            if(callHandle.getCall() !=null && !callHandle.isCanceled()){
                callHandle.cancel();
            }
        }
    }


    /**取消单个请求*/
    public void cannleCall(long requestCode){
        LongSparseArray<CallHandle> callHandles = HttpManager.getInstance().getCallHandles();
        // get returns null for an unknown code, hence the null check. Unlike cannleAllCall, an
        // already cancelled call is cancelled here too.
        if(callHandles.size()>0){
            CallHandle callHandle =callHandles.get(requestCode);
            if(callHandle != null && callHandle.getCall() !=null){
                callHandle.cancel();
            }
        }
    }


    public void requestHttp(String url, HttpMethod method, HttpCallback callback,HashMap<String, String> headers, HashMap<String, String> body, boolean showLoading) {
        // The default method names match the BasePresenter callbacks resposeContent and
        // resposeResposeCode.
        requestHttp(url, method, callback, -1L, "resposeContent","resposeResposeCode", headers, body,showLoading);
    }

    public void requestHttp(String url, HttpMethod method, HttpCallback callback, long requestCode,HashMap<String, String> headers, HashMap<String, String> body, boolean showLoading) {
        requestHttp(url, method, callback, requestCode, "resposeContent","resposeResposeCode", headers, body,showLoading);
    }

    public void requestHttp(String url, HttpMethod method, HttpCallback callback, long requestCode, String contentMethodName,String codeMethodName, HashMap<String, String> headers, HashMap<String, String> body, boolean showLoading) {
        requestHttpComm(url, method, callback, contentMethodName,codeMethodName,showLoading, requestCode, headers, body);
    }

    /**特殊处理第一层结果集*/
    public void requestHttp(String url, HttpMethod method, HttpCallback callback, long requestCode, String contentMethodName,HashMap<String, String> headers, HashMap<String, String> body, boolean showLoading) {
        // Only the content method is overridden; the code method keeps its default.
        requestHttpComm(url, method, callback, contentMethodName,"resposeResposeCode",showLoading, requestCode, headers, body);
    }

}
