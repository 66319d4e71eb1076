/*
 * Stand-in for the app's backend (part of the replacement server in stubs/server): small
 * unchecked helpers over org.json, whose put and parse throw a checked JSONException.
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class J {
    private J() {
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** An object from key/value pairs; null values are left out. */
    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) put(o, (String) kv[i], kv[i + 1]);
        }
        return o;
    }

    static JSONObject obj(String s) {
        try {
            return s == null || s.isEmpty() ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONArray arr(String s) {
        try {
            return s == null || s.isEmpty() ? new JSONArray() : new JSONArray(s);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
