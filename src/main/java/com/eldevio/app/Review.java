/*
 * Maps one review JSON row to a Review, cleaning the author, date and text for display.
 */
package com.eldevio.app;

import org.json.JSONObject;

// A product review row.
class Review {
    public int id;
    public int rating;
    public String authorName = "";
    public String date = "";
    public String text = "";
    public boolean verified;

    public static Review fromJson(JSONObject row) {
        Review review = new Review();
        review.id = row.optInt("id");
        review.rating = row.optInt("rating", 0);
        // Takes the author from "name", or from "reviewer" when "name" is absent.
        review.authorName = ApiClient.decode(row.optString("name", row.optString("reviewer", "")));
        String dateStr = row.optString("date_created", "");
        // Keeps the first ten characters, the date part of an ISO timestamp. Shorter strings are
        // kept whole.
        review.date = dateStr.length() >= 10 ? dateStr.substring(0, 10) : dateStr;
        // The review body is passed through ApiClient.stripHtml.
        review.text = ApiClient.stripHtml(row.optString("review", ""));
        review.verified = row.optBoolean("verified", false);
        return review;
    }
}
