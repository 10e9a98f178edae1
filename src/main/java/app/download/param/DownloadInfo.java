/*
 * Packs a download's directory, file name and hint name into one JSON string and stores it under
 * the single key "fileDownloadType". The getters parse that string back on every call and never
 * cache it. getFilePath joins the parsed directory and file name.
 */
package app.download.param;

import app.util.JsonUtils;
import app.util.LogUtils;

import java.util.HashMap;

import org.json.JSONException;

public class DownloadInfo extends HashMap<String,String> {

    public DownloadInfo(String  fileDownloadDir,String fileName,String hintName){
        try {
            HashMap<String,Object> map = new HashMap<>();
            map.put("fileName",fileName);
            map.put("fileDownloadDir", fileDownloadDir);
            // JSONObject.put drops a null value, so a null hintName is absent from the JSON, and
            // getHintName later turns that into an empty string.
            map.put("hintName",hintName);
            // On a JSONException the error is only logged, and this map stays empty.
            put("fileDownloadType", JsonUtils.toJson(map));
        } catch (JSONException e) {
            LogUtils.logException("mapToJson err", e);
        }
    }

    public String getFileDownloadDir(){
        return getDownloadInfoMap().get("fileDownloadDir").toString();
    }


    public HashMap<String,Object> getDownloadInfoMap() {
        try {
            return (HashMap<String, Object>) JsonUtils.fromJson(getFileDownloadType());
        } catch (JSONException e) {
            LogUtils.logException("mapToJson err", e);
        }
        return  null;
    }

    public String getFileName() {
        return getDownloadInfoMap().get("fileName").toString();
    }

    public String getHintName() {
        Object hintValue = getDownloadInfoMap().get("hintName");
        String hintName = hintValue == null ? null : hintValue.toString();
        if(hintName ==null){
            hintName = "";
        }
        return hintName;
    }

    public String getFilePath() {
        // For dir "/data/dl" and name "a.apk" this gives "/data/dl/a.apk". A dir that already ends
        // in a slash yields a double slash.
        return getFileDownloadDir()+"/"+getFileName();
    }


    public String getFileDownloadType() {
        return get("fileDownloadType");
    }
}
