package com.braneno.goodfonandroid.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    /**
     * The value as text (a JSON null gives "null"), or def when the key is missing.
     */
    public static String getStringSilently(JSONObject object, String key, String def) {
        try {
            return object.getString(key);
        } catch (JSONException e) {
            return def;
        }
    }
}
