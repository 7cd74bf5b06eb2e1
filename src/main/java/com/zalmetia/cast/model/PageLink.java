/*
 * Represents a titled link and converts it to and from a JSON object, and whole lists to and from
 * a JSON array string, so history can be kept as one string in preferences. Parsing and building
 * catch JSONException, so callers get an empty or partial result rather than an error.
 */
package com.zalmetia.cast.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageLink {
    public String title;
    public String url;

    public PageLink(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * optString yields an empty string for a missing key, so title and url are not null after this
     * constructor.
     */
    public PageLink(JSONObject json) {
        this.title = json.optString("title");
        this.url = json.optString("url");
    }

    public static String toJsonArray(ArrayList<PageLink> pageLinkList) {
        JSONArray array = new JSONArray();
        for (PageLink pageLink : pageLinkList) {
            array.put(pageLink.toJson());
        }
        return array.toString();
    }

    /**
     * If the string is not a JSON array the list is empty; if a later entry fails, the links read
     * before it are still returned.
     */
    public static ArrayList<PageLink> fromJsonArray(String json) {
        ArrayList<PageLink> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                PageLink pageLink = new PageLink(jsonArray.getJSONObject(i));
                list.add(pageLink);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject().put("title", title).put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    @Override
    public String toString() {
        String result = "";
        try {
            JSONObject json = new JSONObject().put("title", title).put("url", url);
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
