/*
 * Maps a category JSON object to a Category, passing the name through ApiClient.decode and taking
 * the image's thumbnail, or failing that its src. Missing numeric keys give 0, including parent.
 */
package com.eldevio.app;

import org.json.JSONObject;

class Category {
    public int id;
    public String name = "";
    public String slug = "";
    public String image = "";
    public int count;
    public int parent;

    public static Category fromJson(JSONObject json) {
        Category category = new Category();
        category.id = json.optInt("id");
        category.name = ApiClient.decode(json.optString("name"));
        category.slug = json.optString("slug");
        category.count = json.optInt("count");
        category.parent = json.optInt("parent");
        JSONObject image = json.optJSONObject("image");
        if (image != null) category.image = image.optString("thumbnail", image.optString("src", ""));
        return category;
    }
}
