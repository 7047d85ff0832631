package com.selsaria.viewerplus.core.utils;

import com.selsaria.androidlogger.XRLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helper class to read JSON answers of the web services
 */
public final class VPJsonParser {

    private VPJsonParser() {
    }

    /**
     * Convert a JSON object into a HashMap: nested objects become HashMaps, arrays ArrayLists,
     * JSON null null, and every other value its String form ({"status":0} gives "status" -> "0").
     * @return the map, empty if json is null or not a JSON object
     */
    public static Map<String, Object> jsonToMap(String json) {
        if (json == null) {
            return new HashMap<String, Object>();
        }
        try {
            // A top-level array or other non-object value throws here and gives the empty map.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            XRLog.e("jsonToMap: invalid JSON " + e.getMessage());
            return new HashMap<String, Object>();
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Key order is not kept: HashMap has none.
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a marker object, not Java null; without this check callers would get
        // the text "null". Numbers and booleans become text, e.g. 1.5 gives "1.5", true gives
        // "true".
        return value == JSONObject.NULL ? null : String.valueOf(value);
    }
}
