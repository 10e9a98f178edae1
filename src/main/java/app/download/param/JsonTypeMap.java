/*
 * Round-trips a map through JSON: the constructor stores its JSON text under "jsonType", and
 * getJsonMap parses it back. A parse failure is logged and returns null.
 */
package app.download.param;

import app.util.JsonUtils;
import app.util.LogUtils;

import java.util.HashMap;

import org.json.JSONException;

public class JsonTypeMap extends HashMap<String,String> {

    public JsonTypeMap(HashMap<String,Object> jsonType){
        try {
            // toJson writes nested maps as JSON strings, so they come back from getJsonMap as
            // strings, not maps.
            put("jsonType", JsonUtils.toJson(jsonType));
        } catch (JSONException e) {
            LogUtils.logException("mapToJson err", e);
        }
    }


    public HashMap<String,Object> getJsonMap() {
        try {
            return (HashMap<String, Object>) JsonUtils.fromJson(getJsonType());
        } catch (JSONException e) {
            LogUtils.logException("mapToJson err", e);
        }
        return  null;
    }


    public String getJsonType() {
        return get("jsonType");
    }
}
