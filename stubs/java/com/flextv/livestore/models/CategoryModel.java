// Stands in for the host app (com.flextv.livestore): a category of movies, series or channels.
package com.flextv.livestore.models;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryModel {
    private String id = "", name = "";

    public CategoryModel() {}
    public CategoryModel(String id, String name) { this.id = id; this.name = name; }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }

    public JSONObject toJson() throws JSONException { return new JSONObject().put("category_id", id).put("category_name", name); }
    // Reads the provider's category object, which uses the same keys as toJson.
    public static CategoryModel fromJson(JSONObject o) { return new CategoryModel(o.optString("category_id"), o.optString("category_name")); }
}
