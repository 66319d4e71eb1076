/*
 * Keeps string settings as name/value rows in the zy_config table of the shared application
 * database, with JSON records built on top. getConfigValue and setConfigValue do all the database
 * access, and the other methods each read or write one JSON string under a fixed key. Missing or
 * empty values read back as null or as an empty list, while stored text that fails to parse is
 * rethrown as a RuntimeException.
 */
package app.api;

import android.database.Cursor;

import club.bradelix.dianjian.base.DYApplication;

import app.model.InstallationPackage;
import app.net.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigStore
{
    /**
     * Returns the val column of the first row whose name equals key, or null when no row matches;
     * the key is passed as a bound parameter.
     */
    public static String getConfigValue(String key)
    {
        String value = null;

        Cursor cursor = DYApplication.database.rawQuery("select `val` from zy_config where `name` = ?", new String[]{key});
        if(cursor.moveToFirst()){
            int col = cursor.getColumnIndex("val");
            value = cursor.getString(col);
        }
        cursor.close();
        return value;
    }
    public static void setConfigValue(String key, String val)
    {
        // SQLite REPLACE inserts the row or, when it clashes on a unique constraint, deletes the
        // old row first, so this one call serves both create and update.
        DYApplication.database.execSQL("replace into zy_config (`name`, `val`) values (?, ?)", new Object[]{key, val});
    }

    /* 记录表情使用的集中式处理 */
    public static void addHotEmoji(String... codes)
    {
        String key = "hot_emoji_queue";

        JSONArray queue;
        String json = getConfigValue(key);
        if(AppUtils.isEmpty(json)) {
            queue = new JSONArray();
        }else {
            try {
                queue = new JSONArray(json);
            }catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // Codes are appended in order, duplicates included, and the oldest entry is dropped
        // whenever the list grows past 100. For example, with 100 stored and two codes added, each
        // put makes 101 and remove(0) brings it back to 100, so the two oldest are lost.
        for (String code : codes) {
            queue.put(code);
            if(queue.length() > 100) {
                queue.remove(0);
            }
        }

        setConfigValue(key, queue.toString());
    }

    /* 当前执行中的服务 */
    public static JSONObject getKfInProcess()
    {
        JSONObject json = null;

        String key = "kf_in_process";
        String value = getConfigValue(key);
        if(!AppUtils.isEmpty(value)){
            try {
                json = new JSONObject(value);
            }catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return json;
    }
    /**
     * Overwrites any previous record with a fresh object holding tid, name and status, and returns
     * that same object, which is what getKfInProcess later parses back.
     */
    public static JSONObject saveKfInProcess(int status, long tid, String agent_name)
    {
        JSONObject object = new JSONObject();
        try {
            object.put("tid", tid);
            object.put("name", agent_name);
            object.put("status", status);
        }catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String key = "kf_in_process";
        setConfigValue(key, object.toString());

        return object;
    }

    /* 安装包更新进度 */
    public static InstallationPackage getInstallationProgress()
    {
        String key = "installation_progress";
        String json = getConfigValue(key);
        if(!AppUtils.isEmpty(json)){
            try {
                return InstallationPackage.fromJson(new JSONObject(json));
            }catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
    public static void saveInstallationProgress(InstallationPackage pkg)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("version", pkg.version);
            json.put("url", pkg.url);
            json.put("signature", pkg.signature);
            json.put("info", pkg.info);
            // The boolean is stored as 1 or 0 rather than as a JSON true or false.
            json.put("force", pkg.force ? 1 : 0);
            json.put("status", pkg.status);
        }catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String key = "installation_progress";
        setConfigValue(key, json.toString());
    }

}
