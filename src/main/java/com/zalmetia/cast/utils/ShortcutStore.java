/*
 * Keeps shortcuts as one JSON array string in the string preference under bookmarkKey, each entry
 * an object with icon, site and name. Every method reads that string afresh, and saveShortcut and
 * removeShortcut rewrite it whole. The site string identifies entries: containsSite and
 * removeShortcut match on it, while saveShortcut appends without checking, so duplicates are
 * stored unless the caller first checks containsSite.
 */
package com.zalmetia.cast.utils;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.zalmetia.cast.model.Shortcut;

public class ShortcutStore {
    /**
     * An unset preference is an empty string, which fails to parse, so the result is an empty
     * list. A non-object entry becomes null from optJSONObject and makes the Shortcut constructor
     * throw, so the list keeps only the shortcuts read before it.
     */
    public static ArrayList<Shortcut> loadShortcuts(Activity activity) {
        String json = AppUtils.getStringPref(activity, AppUtils.bookmarkKey);
        ArrayList<Shortcut> shortcuts = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.optJSONObject(i);
                shortcuts.add(new Shortcut(object));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shortcuts;
    }

    public static void saveShortcut(Activity activity, Shortcut shortcut) {
        JSONObject json = shortcut.toJson();
        String keepJson = AppUtils.getStringPref(activity, AppUtils.bookmarkKey);
        JSONArray jsonArray = new JSONArray();
        // A stored value that fails to parse is replaced by a new array holding only this
        // shortcut.
        if (keepJson.length() > 0) {
            try {
                jsonArray = new JSONArray(keepJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        jsonArray.put(json);
        String array = jsonArray.toString();
        AppUtils.setStringPref(activity, AppUtils.bookmarkKey, array);
    }

    public static boolean containsSite(Activity activity, String site) {
        String keepJson = AppUtils.getStringPref(activity, AppUtils.bookmarkKey);
        if (keepJson.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(keepJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    Log.e("site", "" + object.optString("site"));
                    // The comparison is exact. A null site or a non-object entry throws, which is
                    // caught, so the method returns false.
                    if (site.equals(object.optString("site"))) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void removeShortcut(Activity activity, String site) {
        String keepJson = AppUtils.getStringPref(activity, AppUtils.bookmarkKey);
        if (keepJson.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(keepJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    // Only the first matching entry is removed and saved; if none matches, the
                    // stored value is left unchanged.
                    if (site.equals(object.optString("site"))) {
                        Log.e("remove", "remove");
                        jsonArray.remove(i);
                        String array = jsonArray.toString();
                        AppUtils.setStringPref(activity, AppUtils.bookmarkKey, array);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
