package com.melmetor.ccn.process;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the fields of one JSON object. A missing key gives null for strings, arrays and objects;
 * a JSON null comes back as the text "null".
 */
public class JSONProcess {
    private JSONObject json;

    public JSONProcess(JSONObject json) {
        this.json = json;
    }

    public String getString(String key) throws JSONException {
        return json.has(key) ? json.getString(key) : null;
    }

    public int getInt(String key) throws JSONException {
        return json.getInt(key);
    }

    public double getDouble(String key) throws JSONException {
        return json.getDouble(key);
    }

    public boolean getBoolean(String key) throws JSONException {
        return json.getBoolean(key);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return json.optJSONArray(key);
    }

    public JSONProcess getJSONObject(String key) throws JSONException {
        JSONObject object = json.optJSONObject(key);
        return object == null ? null : new JSONProcess(object);
    }
}
