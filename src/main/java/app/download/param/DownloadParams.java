/*
 * Map of string entries whose "fileType" and "parms" values are JSON texts that callers put in.
 * The two Map getters parse them into HashMaps on each call.
 */
package app.download.param;

import app.util.JsonUtils;
import app.util.LogUtils;

import java.util.HashMap;

import org.json.JSONException;

public class DownloadParams extends HashMap<String,String> {

    public String getFileType() {
        return get("fileType");
    }



    /**
     * Returns null when the JSON fails to parse, after logging the exception. getParmsMap behaves
     * the same way.
     */
    public HashMap<String,Object> getFileTypeMap(){
        try {
            return (HashMap<String, Object>) JsonUtils.fromJson(getFileType());
        } catch (JSONException e) {
            LogUtils.logException("mapToJson err", e);
        }
        return null;
    }


    public String getParms() {
        return get("parms");
    }

    public HashMap<String,Object> getParmsMap(){
        try {
            return (HashMap<String, Object>) JsonUtils.fromJson(getParms());
        } catch (JSONException e) {
            LogUtils.logException("mapToJson err", e);
        }
        return null;
    }

}
