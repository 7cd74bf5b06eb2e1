/*
 * Holds a shortcut's name, icon and site strings and maps them to and from a JSON object with the
 * keys name, icon and site.
 */
package com.zalmetia.cast.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Shortcut {
    private String name;
    private String icon;
    private String site;

    public Shortcut() {
    }

    /**
     * Missing keys become empty strings through optString, so fields read from JSON are not null.
     */
    public Shortcut(JSONObject json) {
        setIcon(json.optString("icon"));
        setSite(json.optString("site"));
        setName(json.optString("name"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /**
     * A null field is left out of the object, since put with a null value removes the key.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("icon", getIcon());
            jsonObject.put("site", getSite());
            jsonObject.put("name", getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
