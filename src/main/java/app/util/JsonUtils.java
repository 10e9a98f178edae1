/*
 * Converts between Java maps and JSON text with org.json. toJson walks a map and turns list values
 * into JSONArrays. fromJson parses text, and convertJsonValue recursively turns objects into
 * HashMaps and arrays into ArrayLists, leaving other values as org.json produced them.
 */
package app.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

    static {
        new HashMap<>();
    }

    public static String toJson(Map<String, Object> map) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray jsonArray;
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof Map<?, ?>) {
                // A nested map becomes its JSON text, a string. {"a":{"b":1}} is written as
                // {"a":"{\"b\":1}"}, so fromJson later returns the inner part as a string, not a
                // map.
                value = toJson((Map<String, Object>) value);
            } else if (value instanceof List<?>) {
                jsonArray = new JSONArray();
                for (int i = 0; i < ((List<?>) value).size(); i++) {
                    // Map elements of a list are likewise stored as JSON strings; other elements
                    // go in unchanged.
                    if (((List<?>) value).get(i) instanceof Map<?, ?>) {
                        jsonArray.put(toJson((Map<String, Object>) (((List<?>) value).get(i))));
                    } else {
                        jsonArray.put(((List<?>) value).get(i));
                    }
                }
                value = jsonArray;
            }
            json.put(key, value);
        }
        return json.toString();
    }


    public static Object fromJson(String json) throws JSONException {
        return convertJsonValue(new JSONTokener(json).nextValue());
    }



    private static Object convertJsonValue(Object jsonValue) throws JSONException {
        if (jsonValue instanceof JSONObject) {
            Map<String,Object> map = new HashMap<>();
            Iterator<String> keys = ((JSONObject) jsonValue).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // JSON null values become null map entries, whereas a null inside an array stays
                // as JSONObject.NULL.
                if(((JSONObject) jsonValue).isNull(key))
                {
                    map.put(key,null);
                }else {
                    Object o = ((JSONObject) jsonValue).get(key);
                    if (o instanceof JSONObject) {
                        map.put(key, convertJsonValue(o));
                    } else if (o instanceof JSONArray) {
                        map.put(key, convertJsonValue(o));
                    } else {
                        map.put(key, o);
                    }
                }
            }
            return map;
        } else if (jsonValue instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <((JSONArray) jsonValue).length(); i++) {
                Object o = ((JSONArray) jsonValue).get(i);
                if (o instanceof JSONObject) {
                    list.add(convertJsonValue(o));
                } else if (o instanceof JSONArray) {
                    list.add(convertJsonValue(o));
                } else {
                    list.add(o);
                }


            }
            return list;
        } else {
            // Top-level strings, numbers and booleans are returned unchanged.
            return jsonValue;
        }
    }
}
