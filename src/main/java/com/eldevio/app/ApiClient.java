/*
 * Talks to one WooCommerce store over HttpURLConnection. It uses the Store API for products, cart,
 * checkout and orders, the WordPress REST API for reviews and the current user, and custom REST
 * routes for reels, in-app Razorpay and order tracking. Login, registration, password reset,
 * display names and saved addresses come from scraped My Account HTML pages. Every call goes
 * through request(), which sends the stored Nonce, Cart-Token and Cookie headers, takes any
 * rotated values from the reply, and writes them to one SharedPreferences file. Login and
 * registration depend on call order: auth cookies captured from an unfollowed redirect are then
 * confirmed by fetching My Account. All calls block, so they must run off the Android main thread.
 */
package com.eldevio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WooCommerce Store API / WordPress client over HttpURLConnection.
 * Carries the Store API Nonce / Cart-Token and the auth Cookie header across requests.
 */
public class ApiClient {

    // ---- Site endpoints / constants ----
    public static final String SITE = System.getProperty("store.site", "https://vantora.example");
    /**
     * Store API base. get, postJson and postJsonRetry append a relative path to it. WordPress, My
     * Account and custom routes go through the Absolute variants instead.
     */
    public static final String BASE = SITE + "/wp-json/wc/store/v1/";               // products, cart, checkout
    /**
     * WordPress core REST base. submitReview appends "comments", and fetchMe and updateDisplayName
     * append "users/me".
     */
    public static final String WP = SITE + "/wp-json/wp/v2/";
    /**
     * The trailing slash matters: sub-pages such as "edit-account/" and "edit-address/billing/"
     * are appended to it directly.
     */
    public static final String MY_ACCOUNT = SITE + "/my-account/";
    public static final String WP_LOGIN = SITE + "/wp-login.php";                   // server-side login posts here
    public static final String LOST_PASSWORD_URL = SITE + "/my-account/lost-password/"; // server-side reset
    public static final String REGISTER_URL = SITE + "/my-account/?action=register";     // server-side register
    /**
     * Base of the in-app Razorpay routes. createRzpOrder and verifyRzpPayment append
     * "create-order" and "verify" to it.
     */
    public static final String RZP_INAPP = SITE + "/wp-json/vantora-razorpay-inapp/v1/"; // in-app Razorpay

    /**
     * Name of the SharedPreferences file. prefs(Context) opens the same file, so other code sees
     * the tokens, order ids, order keys and snapshots written here.
     */
    private static final String PREFS = "aadiveer";
    /**
     * Applied to both the connect and the read timeout, so one slow call can block for about 20 s
     * to connect and up to 20 s for each read.
     */
    private static final int TIMEOUT_MS = 20000;

    /**
     * Holds the session values and the per-order data (ids, keys, snapshots, cached username)
     * across app restarts.
     */
    private final SharedPreferences prefs;
    /**
     * Sent as the Nonce header. It is replaced and persisted whenever a response carries a
     * different value.
     */
    private String nonce;        // Store API nonce (rotated by server)
    /**
     * Sent as the Cart-Token header. It identifies the cart to the Store API, with or without a
     * login.
     */
    private String cartToken;    // Cart-Token (cart identity)
    /**
     * Joined name=value pairs, ready to send as the Cookie header. Only request() sets it and only
     * logout() clears it.
     */
    private String authCookie;   // "wordpress_logged_in_... / wordpress_sec_..." once logged in

    /**
     * Restores the three session values saved by earlier requests. Any of them may be null, in
     * which case request() does not send that header.
     */
    public ApiClient(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        nonce = prefs.getString("nonce", null);
        cartToken = prefs.getString("cart_token", null);
        authCookie = prefs.getString("auth_cookie", null);
    }

    /**
     * Static accessor for the same file, usable without building a client.
     */
    public static SharedPreferences prefs(Context ctx) { return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    public String getCartToken() { return cartToken; }
    /**
     * Login state is inferred only from having a stored cookie string, with no server check. An
     * expired cookie still reads as logged in until a call fails.
     */
    public boolean isLoggedIn() { return authCookie != null && !authCookie.isEmpty(); }

    /**
     * Clears only the local cookie and the cached name. The nonce and Cart-Token are kept, so the
     * cart identity survives, and no request is sent to the server.
     */
    public void logout() {
        authCookie = null;
        prefs.edit().remove("auth_cookie").apply();
        prefs.edit().remove("account_username").apply(); // drop the cached username on sign-out
    }

    // ---- Low-level request ----
    public static class Result {
        /**
         * One HTTP exchange as seen by callers: the status, the trimmed body, and the session
         * headers request() picked out of the response.
         */
        public int code;
        /**
         * Starts as "" so json() and message() work even when the connection gave no body stream.
         */
        public String body = "";
        /**
         * Holds only the wordpress_logged_in_ and wordpress_sec_ pairs, joined with "; ". It is
         * null when the response set neither.
         */
        public String setCookie;     // combined auth cookies from Set-Cookie (if any)
        /**
         * Only meaningful when redirects were not followed. Otherwise the headers come from the
         * final page.
         */
        public String location;      // Location header (e.g. lost-password redirect target)
        /**
         * Rotated Store API values from this response's headers. request() has already copied them
         * into the client.
         */
        public String nonce, cartToken;
        /**
         * Only 2xx counts as ok, so a 302 seen by a no-redirect request is not ok().
         */
        public boolean ok() { return code >= 200 && code < 300; }
        /**
         * Returns null instead of throwing when the body is not a JSON object. That includes a
         * JSON array, an HTML page and an empty body.
         */
        public JSONObject json() { try { return new JSONObject(body); } catch (Exception e) { return null; } }
        /**
         * Produces a short human-readable reason for a failed call. Most helpers use it as their
         * exception text.
         */
        public String message() {
            JSONObject o = json();
            // For a non-JSON body, such as an HTML error page, returns at most the first 200
            // characters.
            if (o == null) return body.length() > 200 ? body.substring(0, 200) : body;
            // Takes the JSON "message" field, or the whole body if it is missing, and unescapes a
            // few HTML entities. &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than
            // "<".
            return o.optString("message", body).replace("&quot;", "\"").replace("&#039;", "'")
                    .replace("&#8217;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&#038;", "&").replace("&amp;", "&");
        }
    }

    /**
     * Shorthand that follows redirects and sends no Cache-Control header.
     */
    private Result request(String method, String url, String jsonBody, String contentType) throws Exception {
        return request(method, url, jsonBody, contentType, true, false);
    }

    /**
     * Performs one blocking round trip. It sends the session headers, writes the optional body,
     * reads the status, harvests the Nonce, Cart-Token, Location and auth cookies into both the
     * Result and the client, then reads the body. Exceptions from connecting or writing reach the
     * caller.
     */
    private Result request(String method, String url, String body, String contentType,
                           boolean followRedirect, boolean noCache) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Passing false lets a caller see a 302/303 together with its own Set-Cookie and Location
        // headers. When redirects are followed, getHeaderFields reports the final response
        // instead.
        c.setInstanceFollowRedirects(followRedirect);
        // Used together with a timestamp query parameter, so a cached copy of a changing page is
        // not reused.
        if (noCache) c.setRequestProperty("Cache-Control", "no-cache");
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "VantoraAndroid/1.0");
        c.setRequestProperty("X-AadiVeer-App", "android");
        // The session headers are attached to every URL this client calls, including the WordPress
        // and custom routes on SITE.
        if (nonce != null) c.setRequestProperty("Nonce", nonce);
        if (cartToken != null) c.setRequestProperty("Cart-Token", cartToken);
        if (authCookie != null) c.setRequestProperty("Cookie", authCookie);

        // A null body means a request without a payload; contentType is only read when a body is
        // present.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Uses the UTF-8 byte count, not the character count. For example, "₹" is one char but
            // three bytes.
            c.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            // Writing the body sends the request. getResponseCode below then waits for the reply.
            try (OutputStream os = c.getOutputStream()) { os.write(bytes); }
        }

        Result r = new Result();
        // Blocks until the status line arrives, bounded by the read timeout.
        r.code = c.getResponseCode();

        // Capture rotating store-api tokens + any auth cookie from response headers.
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            // HttpURLConnection reports the status line under a null key, which is skipped here.
            if (h.getKey() == null) continue;
            // Header names are lowercased before comparing, since servers differ in case.
            String name = h.getKey().toLowerCase();
            // When a header repeats, only its first value is kept.
            if (name.equals("nonce") && !h.getValue().isEmpty()) r.nonce = h.getValue().get(0);
            if (name.equals("cart-token") && !h.getValue().isEmpty()) r.cartToken = h.getValue().get(0);
            if (name.equals("location") && !h.getValue().isEmpty()) r.location = h.getValue().get(0);
            // Every other cookie in the response is ignored, so the client never sends anything
            // but these two auth cookies.
            if (name.equals("set-cookie")) {
                // Combine the logged_in + sec cookies into one Cookie header value.
                StringBuilder combined = new StringBuilder();
                for (String sc : h.getValue()) {
                    // Keeps only the "name=value" before the first ';', dropping attributes such
                    // as path, expires and HttpOnly.
                    String pair = sc.split(";", 2)[0]; // "name=value"
                    if (pair.startsWith("wordpress_logged_in_") || pair.startsWith("wordpress_sec_")) {
                        if (combined.length() > 0) combined.append("; ");
                        combined.append(pair);
                    }
                }
                // Stays null when no auth cookie appeared, so a reply that sets other cookies does
                // not overwrite the stored login.
                if (combined.length() > 0) r.setCookie = combined.toString();
            }
        }
        // Writes to prefs only on a change. The field is updated first, so the very next request
        // already sends the new value.
        if (r.nonce != null && !r.nonce.equals(nonce)) { nonce = r.nonce; prefs.edit().putString("nonce", nonce).apply(); }
        if (r.cartToken != null && !r.cartToken.equals(cartToken)) { cartToken = r.cartToken; prefs.edit().putString("cart_token", cartToken).apply(); }
        // Any response carrying auth cookies replaces the stored login. This includes the login
        // and register posts, before their success is confirmed; they drop it if it is not.
        if (r.setCookie != null) { authCookie = r.setCookie; prefs.edit().putString("auth_cookie", authCookie).apply(); }

        // HttpURLConnection throws from getInputStream on 4xx/5xx, so the error stream is read
        // instead. Either stream can be null, which leaves body as "".
        InputStream is = (r.code >= 400) ? c.getErrorStream() : c.getInputStream();
        if (is != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            // Lines are rejoined with '\n' and the result is trimmed, so original line endings are
            // lost. That does not matter for JSON parsing or the indexOf scraping below.
            r.body = sb.toString().trim(); br.close();
        }
        // Runs only on the success path; an exception while reading skips it.
        c.disconnect();
        return r;
    }

    /**
     * Relative to the Store API base, for example "cart" or "products/12".
     */
    public Result get(String path) throws Exception { return request("GET", BASE + path, null, null); }
    /**
     * For WordPress, My Account and custom routes that live outside the Store API base.
     */
    public Result getAbsolute(String absoluteUrl) throws Exception { return request("GET", absoluteUrl, null, null); }
    // POST a form-encoded body without following redirects (the login endpoint redirects on success).
    private Result postFormNoRedirect(String url, String form) throws Exception {
        // Used for wp-login.php and the register form. Their success is a redirect whose
        // Set-Cookie would be lost if the redirect were followed.
        return request("POST", url, form, "application/x-www-form-urlencoded", false, false);
    }
    /**
     * Used by fetchRegisterForm, so a stale cached page with an old register nonce is not reused.
     */
    private Result getAbsoluteNoCache(String url) throws Exception { return request("GET", url, null, null, true, true); }
    public Result postJson(String path, String jsonBody) throws Exception {
        // Throws only on network or I/O errors; a non-2xx status comes back in the Result.
        return request("POST", BASE + path, jsonBody, "application/json");
    }
    public Result postJsonAbsolute(String absoluteUrl, String jsonBody) throws Exception {
        return request("POST", absoluteUrl, jsonBody, "application/json");
    }

    /** POST with one automatic refresh+retry on 401 (missing nonce) or 403 (expired nonce). */
    public Result postJsonRetry(String path, String jsonBody) throws Exception {
        // First attempt uses whatever Nonce is currently stored, which may have expired.
        Result r = postJson(path, jsonBody);
        // On a 401 or 403, a GET of "cart" is made only for its side effect: request() stores the
        // fresh Nonce header from that reply, and the retry sends it. Only one retry is made, so a
        // second refusal is returned as it is.
        if (r.code == 401 || r.code == 403) { get("cart"); r = postJson(path, jsonBody); }
        return r;
    }

    // ------------------------ typed helpers ------------------------

    public List<Product> products(String query) throws Exception {
        // query is appended raw, so the caller must URL-encode its values, for example
        // "per_page=20&page=2".
        Result r = get("products?" + query);
        if (!r.ok()) throw new Exception("Products failed (" + r.code + "): " + r.message());
        // The Store API returns a JSON array here. A body of any other shape throws a
        // JSONException to the caller.
        JSONArray arr = new JSONArray(r.body);
        List<Product> out = new ArrayList<>();
        // getJSONObject throws on any non-object element, which fails the whole list.
        for (int i = 0; i < arr.length(); i++) out.add(Product.fromJson(arr.getJSONObject(i)));
        return out;
    }

    public static class Reel {
        /**
         * All string fields default to "", so the UI can read them without null checks.
         */
        public String id = "", title = "", video = "", poster = "";
        public String productName = "", priceText = "", mrpText = "", price = "", regularPrice = "";
        public String productUrl = "", productImage = "", button = "View Product";
        /**
         * 0 when the reel has no product_id, meaning no linked product.
         */
        public int productId;
        public boolean canAdd;
    }

    /**
     * Unlike products(), a non-2xx status gives an empty list instead of an exception. A 2xx body
     * that is not a JSON object still throws.
     */
    public List<Reel> reels() throws Exception {
        Result r = getAbsolute(SITE + "/wp-json/vantora/v1/reels");
        List<Reel> out = new ArrayList<>();
        if (!r.ok()) return out;
        JSONObject resp = new JSONObject(r.body);
        JSONArray arr = resp.optJSONArray("reels");
        // A missing "reels" array also gives an empty list.
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            String video = o.optString("video");
            // Entries without a video URL are dropped.
            if (video.isEmpty()) continue;
            Reel rl = new Reel();
            rl.id = o.optString("id"); rl.title = o.optString("title");
            rl.video = video; rl.poster = o.optString("poster");
            if (rl.poster.isEmpty()) {
                // No poster given -> assume a .jpg next to the video with the same name
                // (e.g. reel.mp4 -> reel.jpg).
                String vBase = video.split("\\?")[0];
                // vBase is the video URL without its query string. Lowercasing is only for the
                // extension test, so the poster keeps the original case: "media/Clip.MP4?v=2"
                // gives "media/Clip.jpg".
                String vExt = vBase.toLowerCase();
                // Any other extension leaves the poster empty.
                if (vExt.endsWith(".mp4") || vExt.endsWith(".webm")) {
                    rl.poster = vBase.substring(0, vBase.lastIndexOf('.')) + ".jpg";
                }
            }
            rl.productId = o.optInt("product_id"); rl.productName = o.optString("product_name");
            rl.priceText = o.optString("price_text"); rl.mrpText = o.optString("mrp_text");
            rl.price = o.optString("price"); rl.regularPrice = o.optString("regular_price");
            rl.productUrl = o.optString("product_url"); rl.productImage = o.optString("product_image");
            // The two-argument optString keeps the default label when the server omits "button".
            rl.canAdd = o.optBoolean("can_add"); rl.button = o.optString("button", "View Product");
            out.add(rl);
        }
        return out;
    }

    public List<Category> categories() throws Exception {
        // Asks for up to 100 categories in one page, including empty ones. Categories beyond the
        // first 100 are never fetched.
        Result r = get("products/categories?per_page=100&hide_empty=false");
        if (!r.ok()) throw new Exception("Categories failed (" + r.code + "): " + r.message());
        JSONArray arr = new JSONArray(r.body);
        List<Category> out = new ArrayList<>();
        // As in products(), one non-object element fails the whole list.
        for (int i = 0; i < arr.length(); i++) out.add(Category.fromJson(arr.getJSONObject(i)));
        return out;
    }

    public Product product(int id) throws Exception {
        // A missing product comes back as a non-2xx status and is thrown with the server's
        // message.
        Result r = get("products/" + id);
        if (!r.ok()) throw new Exception("Product failed (" + r.code + "): " + r.message());
        return Product.fromJson(new JSONObject(r.body));
    }

    // --- Reviews ---

    public List<Review> productReviews(int productId) throws Exception {
        // Fetches a single page of up to 100 reviews for the product.
        Result r = get("products/reviews?product_id=" + productId + "&per_page=100");
        if (!r.ok()) throw new Exception("Reviews failed (" + r.code + "): " + r.message());
        JSONArray arr = new JSONArray(r.body);
        List<Review> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Non-object entries are skipped rather than failing the list, unlike products().
            if (o != null) out.add(Review.fromJson(o));
        }
        return out;
    }

    /**
     * Always returned rather than thrown for server refusals. success false carries the refusal
     * text in message. Network errors still throw from submitReview.
     */
    public static class ReviewSubmitResult {
        public boolean success;            // accepted (200/201) — live OR awaiting moderation
        public boolean awaitingModeration; // comment status is "hold"
        public boolean ratingNotSaved;     // stars were dropped after the site rejected meta.rating
        public String message = "";
    }

    /** Submit a product review as a WordPress comment on the product post
     *  (POST /wp/v2/comments), sending the rating as meta.rating. If the site rejects that field,
     *  the review is posted once more without it and {@code ratingNotSaved} is set. */
    public ReviewSubmitResult submitReview(int productId, String author, String email,
                                          int rating, String comment) throws Exception {
        // Builds a WordPress comment whose post is the product id, with the text under content.raw
        // and the stars under meta.rating.
        JSONObject body = new JSONObject();
        body.put("post", productId);
        body.put("author_name", author);
        body.put("author_email", email);
        JSONObject contentObj = new JSONObject();
        contentObj.put("raw", comment);
        body.put("content", contentObj);
        JSONObject meta = new JSONObject();
        meta.put("rating", rating);
        body.put("meta", meta);

        // The stored auth cookie goes along, so a logged-in session may be recognised.
        Result r = postJsonAbsolute(WP + "comments", body.toString());
        // If the site REJECTS the meta.rating field, retry once without meta so the review
        // text still posts.
        if (r.code == 400 && r.body != null && (r.body.contains("meta") || r.body.contains("rating"))) {
            body.remove("meta");
            r = postJsonAbsolute(WP + "comments", body.toString());
            // The second attempt is reported with ratingNotSaved set, even if it also fails.
            return interpretReviewSubmit(r, /*ratingDropped*/ true);
        }
        return interpretReviewSubmit(r, /*ratingDropped*/ false);
    }

    /**
     * Turns the raw reply into user-facing text. 200 and 201 count as accepted.
     */
    private ReviewSubmitResult interpretReviewSubmit(Result r, boolean ratingDropped) {
        ReviewSubmitResult res = new ReviewSubmitResult();
        res.ratingNotSaved = ratingDropped;
        if (r.code == 201 || r.code == 200) {
            res.success = true;
            JSONObject j = r.json();
            // A success body that is not JSON gives status "", which is treated as live.
            String status = j == null ? "" : j.optString("status", "");
            // "hold" is the WordPress comment status for a review waiting for moderation.
            res.awaitingModeration = "hold".equals(status);
            if (res.awaitingModeration) {
                res.message = "Your review was submitted and is awaiting moderation — it will appear once the store approves it.";
            } else {
                res.message = "Thank you! Your review is live.";
            }
            if (ratingDropped) {
                res.message += " Note: the site did not save the star rating (it does not expose the rating field), only your review text.";
            }
            return res;
        }

        String msg = r.message();
        // r.message() returns "" for an empty body, so this supplies a fallback that includes the
        // status code.
        if (msg == null || msg.isEmpty()) msg = "The website refused the review (" + r.code + ").";
        // A login requirement is detected either by a 401 or by the phrase "logged in" in the
        // server's message.
        if (r.code == 401 || msg.contains("logged in")) {
            res.message = "The website only accepts reviews from logged-in customers — it replied: \""
                    + msg + "\" Log in (Account tab) with your Vantora account, or ask the store to "
                    + "allow guest reviews. Your review was NOT posted.";
        } else {
            // Quotes the server's own message so the user sees the exact reason.
            res.message = "Your review was NOT posted. The website replied: \"" + msg + "\"";
        }
        return res;
    }

    /** Returns {name, email, slug} for the signed-in customer, or null if we can't read it. */
    public String[] fetchMe() throws Exception {
        // Try the WP REST identity first.
        Result r = getAbsolute(WP + "users/me");
        // The REST identity is used only when the reply is 2xx JSON with at least one non-empty
        // field. Otherwise the method falls through to HTML scraping.
        if (r.ok()) {
            JSONObject o = r.json();
            if (o != null) {
                String name = o.optString("name", ""), email = o.optString("email", ""), slug = o.optString("slug", "");
                // Some replies carry "username" instead of "slug".
                if (slug.isEmpty()) slug = o.optString("username", "");
                if (!name.isEmpty() || !email.isEmpty() || !slug.isEmpty()) return new String[]{name, email, slug};
            }
        }
        // Fallback: the My Account edit-account page carries the name/email; the
        // dashboard has "Hello <name>".
        try {
            // On this path the third array element is the dashboard display name, not a slug.
            Result p = getAbsolute(MY_ACCOUNT + "edit-account/");
            if (p.ok() && p.body != null) {
                String email = hiddenInput(p.body, "account_email");
                String first = hiddenInput(p.body, "account_first_name");
                String last = hiddenInput(p.body, "account_last_name");
                // joinName avoids doubled names such as "Jo Ann Ann" when the form repeats part of
                // the name.
                String name = joinName(first, last);
                // Costs one more My Account request. Its result also fills the name when the form
                // gave neither first nor last name.
                String display = fetchDashboardName();
                if (name.isEmpty()) name = display;
                if (!name.isEmpty() || !email.isEmpty() || !display.isEmpty())
                    return new String[]{name, email, display};
            }
        } catch (Exception ignored) { }
        // Last resort: the dashboard "Hello <name>" alone.
        String hello = fetchDashboardName();
        // Reached when both earlier sources failed. fetchDashboardName never throws. Null means
        // nothing could be read, which is also the result when logged out.
        if (!hello.isEmpty()) return new String[]{hello, "", hello};
        return null;
    }

    // ---- Saved address (best-effort) ----

    /**
     * Returns the customer's saved address or null: the Store API cart's billing, then shipping
     * address; otherwise the My Account "billing", then "shipping" address form. Never throws.
     */
    public SavedAddress fetchSavedAddress() {
        // Any failure from getCart (network, non-2xx, bad JSON) is swallowed and the scraping
        // fallback runs. The cart GET also refreshes the Nonce and Cart-Token.
        try {
            Cart cart = getCart();
            if (cart != null) {
                // The cart's billing address is preferred over its shipping address.
                if (cart.billingAddress != null && !cart.billingAddress.isEmpty()) return cart.billingAddress;
                if (cart.shippingAddress != null && !cart.shippingAddress.isEmpty()) return cart.shippingAddress;
            }
        } catch (Exception ignored) { }
        // Fallback when no cart address yet: scrape the My Account edit-address form,
        // "billing" first, then "shipping".
        SavedAddress billing = fetchEditAddress("billing");
        // Each section costs one page fetch. The shipping page is requested only when billing gave
        // nothing.
        if (billing != null && !billing.isEmpty()) return billing;
        SavedAddress shipping = fetchEditAddress("shipping");
        if (shipping != null && !shipping.isEmpty()) return shipping;
        // Returns null rather than an empty object when no source had data.
        return null;
    }

    /** Scrape the My Account edit-address form for the given section ("shipping"/"billing"). */
    private SavedAddress fetchEditAddress(String type) {
        // Field names are the section prefix plus the field, for example "billing_city". Text
        // fields come from inputs and state and country from selects. Any error, including a
        // non-2xx page, gives null.
        try {
            Result r = getAbsolute(MY_ACCOUNT + "edit-address/" + type + "/");
            if (!r.ok() || r.body == null) return null;
            String p = type + "_";
            SavedAddress a = new SavedAddress();
            a.firstName = hiddenInput(r.body, p + "first_name");
            a.lastName = hiddenInput(r.body, p + "last_name");
            a.company = hiddenInput(r.body, p + "company");
            a.address1 = hiddenInput(r.body, p + "address_1");
            a.address2 = hiddenInput(r.body, p + "address_2");
            a.city = hiddenInput(r.body, p + "city");
            a.postcode = hiddenInput(r.body, p + "postcode");
            // State and country are select elements, so the stored value is the selected option's
            // value attribute (a code), not its visible label.
            a.state = selectedOptionValue(r.body, p + "state");
            a.country = selectedOptionValue(r.body, p + "country");
            a.phone = hiddenInput(r.body, p + "phone");
            a.email = hiddenInput(r.body, p + "email");
            return a;
        } catch (Exception ignored) { return null; }
    }

    /** The value of the currently-selected &lt;option&gt; inside the &lt;select name=...&gt;, or "". */
    private static String selectedOptionValue(String html, String name) {
        // Walks the HTML: find the name attribute, back up to the enclosing "<select", cut up to
        // "</select>", find "selected", back up to its "<option", and read value. For example,
        // '<option value="A1">..<option value="B2" selected>' gives "B2".
        if (html == null) return "";
        int i = html.indexOf("name=\"" + name + "\"");
        if (i < 0) return "";
        int selStart = html.lastIndexOf("<select", i);
        if (selStart < 0) return "";
        int selEnd = html.indexOf("</select>", i);
        if (selEnd < 0) return "";
        String sel = html.substring(selStart, selEnd);
        // The first "selected" substring in the slice wins. When no option is marked selected, the
        // result is "".
        int sj = sel.indexOf("selected");
        if (sj < 0) return "";
        int optStart = sel.lastIndexOf("<option", sj);
        if (optStart < 0) return "";
        // Searching for '>' after "selected" makes the slice cover the whole option tag, even when
        // value comes after the selected attribute.
        int optEnd = sel.indexOf('>', sj);
        if (optEnd < 0) return "";
        String optTag = sel.substring(optStart, optEnd);
        int vi = optTag.indexOf("value=\"");
        if (vi < 0) return "";
        vi += "value=\"".length();
        int ve = optTag.indexOf('"', vi);
        if (ve < 0) return "";
        return optTag.substring(vi, ve);
    }

    /**
     * Throws on non-2xx. It is also the plain GET that postJsonRetry uses to refresh the Nonce.
     */
    public Cart getCart() throws Exception {
        Result r = get("cart");
        if (!r.ok()) throw new Exception("Cart failed (" + r.code + "): " + r.message());
        return Cart.fromJson(new JSONObject(r.body));
    }

    /**
     * Cart changes use postJsonRetry, so an expired nonce costs one extra cart GET. Each method
     * returns the updated cart parsed from the reply body.
     */
    public Cart addItem(int productId, int qty) throws Exception {
        JSONObject b = new JSONObject(); b.put("id", productId); b.put("quantity", qty);
        Result r = postJsonRetry("cart/add-item", b.toString());
        // The exception text is the server's message alone, without the status code.
        if (!r.ok()) throw new Exception(r.message());
        return Cart.fromJson(new JSONObject(r.body));
    }

    /**
     * key is the cart line item's key from the Cart, not a product id.
     */
    public Cart updateItem(String key, int qty) throws Exception {
        JSONObject b = new JSONObject(); b.put("key", key); b.put("quantity", qty);
        Result r = postJsonRetry("cart/update-item", b.toString());
        if (!r.ok()) throw new Exception(r.message());
        return Cart.fromJson(new JSONObject(r.body));
    }

    public Cart removeItem(String key) throws Exception {
        JSONObject b = new JSONObject(); b.put("key", key);
        // Same retry and error handling as addItem; the reply is the cart without that line.
        Result r = postJsonRetry("cart/remove-item", b.toString());
        if (!r.ok()) throw new Exception(r.message());
        return Cart.fromJson(new JSONObject(r.body));
    }

    public Cart updateCustomer(JSONObject billing, JSONObject shipping) throws Exception {
        // org.json's put with a null value removes the key, so passing null for either address
        // omits it from the body.
        JSONObject b = new JSONObject(); b.put("billing_address", billing); b.put("shipping_address", shipping);
        Result r = postJsonRetry("cart/update-customer", b.toString());
        if (!r.ok()) throw new Exception(r.message());
        return Cart.fromJson(new JSONObject(r.body));
    }

    public Cart applyCoupon(String code) throws Exception {
        JSONObject b = new JSONObject(); b.put("code", code);
        // Failures such as an invalid or expired coupon surface as the server's message in the
        // exception.
        Result r = postJsonRetry("cart/apply-coupon", b.toString());
        if (!r.ok()) throw new Exception(r.message());
        return Cart.fromJson(new JSONObject(r.body));
    }

    public Cart removeCoupon(String code) throws Exception {
        JSONObject b = new JSONObject(); b.put("code", code);
        // code must match a coupon already applied to the cart.
        Result r = postJsonRetry("cart/remove-coupon", b.toString());
        if (!r.ok()) throw new Exception(r.message());
        return Cart.fromJson(new JSONObject(r.body));
    }

    /**
     * Fields a caller needs to go on to payment. orderKey defaults to "", and redirectUrl stays
     * null when the gateway gave none.
     */
    public static class CheckoutResult {
        public int orderId;
        public String orderNumber;
        public String orderKey = "";
        public String paymentStatus;
        public String redirectUrl; // for hosted/redirect gateways
        public String raw;
    }

    public CheckoutResult checkout(JSONObject checkoutBody) throws Exception {
        // The caller builds the body in the Store API checkout format. An expired nonce is retried
        // once through the cart GET.
        Result r = postJsonRetry("checkout", checkoutBody.toString());
        if (!r.ok()) throw new Exception(r.message());
        JSONObject j = new JSONObject(r.body);
        CheckoutResult cr = new CheckoutResult();
        // 0 means the reply carried no order id.
        cr.orderId = j.optInt("order_id", 0);
        cr.orderNumber = j.optString("order_number", "");
        cr.orderKey = j.optString("order_key", "");
        // Keeps the full reply for callers that need fields not mapped here.
        cr.raw = r.body;
        JSONObject pr = j.optJSONObject("payment_result");
        if (pr != null) {
            cr.paymentStatus = pr.optString("payment_status", "");
            cr.redirectUrl = pr.optString("redirect_url", "");
            // An empty redirect is normalised to null, so callers test only one case.
            if (cr.redirectUrl.isEmpty()) cr.redirectUrl = null;
        }
        // Pull the Woo order key from the checkout JSON, else from the redirect_url.
        if (cr.orderKey.isEmpty() && cr.redirectUrl != null) cr.orderKey = PaymentActivity.extractOrderKey(cr.redirectUrl);
        return cr;
    }

    // ------------------------ In-app Razorpay ------------------------

    public static class RzpOrder {
        /**
         * Fields default to "" so a partial reply never leaves nulls.
         */
        public String keyId = "", razorpayOrderId = "", orderNumber = "", name = "", email = "", phone = "";
        /**
         * Amount in the currency's minor unit as sent by the server; 49900 means 499.00.
         */
        public int amountPaise = 0;
        public String currency = "INR";
    }

    public static class RzpVerify {
        /**
         * False unless the server explicitly reports the payment as verified.
         */
        public boolean verified;
        public String status = "", paymentId = "";
    }

    /**
     * Create a Razorpay order on the server for the given (pending) Woo order.
     * Returns the key_id + razorpay_order_id needed to launch Android Checkout.
     */
    public RzpOrder createRzpOrder(int wooOrderId, String orderKey) throws Exception {
        JSONObject b = new JSONObject();
        b.put("order_id", wooOrderId);
        // A null key is sent as "" rather than omitted.
        b.put("order_key", orderKey == null ? "" : orderKey);
        Result r = postJsonAbsolute(RZP_INAPP + "create-order", b.toString());
        if (!r.ok()) throw new Exception(r.message());
        JSONObject j = new JSONObject(r.body);
        RzpOrder o = new RzpOrder();
        o.keyId = j.optString("key_id", "");
        o.razorpayOrderId = j.optString("razorpay_order_id", "");
        // 0 when the field is missing, which the check below rejects.
        o.amountPaise = j.optInt("amount", 0);
        o.currency = j.optString("currency", "INR");
        o.orderNumber = j.optString("order_number", "");
        o.name = j.optString("name", "");
        o.email = j.optString("email", "");
        o.phone = j.optString("phone", "");
        // Turns a 2xx reply that lacks the key, the Razorpay order id or a positive amount into
        // the same exception path as a failed request.
        if (o.keyId.isEmpty() || o.razorpayOrderId.isEmpty() || o.amountPaise <= 0)
            throw new Exception("The store did not return a usable Razorpay order. Please try again.");
        return o;
    }

    /**
     * Have the server verify the Razorpay signature and report the payment state.
     */
    public RzpVerify verifyRzpPayment(int wooOrderId, String orderKey, String paymentId,
                                      String rzpOrderId, String signature) throws Exception {
        // Only forwards the ids and signature from the checkout result. Checking the signature is
        // left to the server.
        JSONObject b = new JSONObject();
        b.put("order_id", wooOrderId);
        b.put("order_key", orderKey == null ? "" : orderKey);
        b.put("razorpay_payment_id", paymentId);
        b.put("razorpay_order_id", rzpOrderId);
        b.put("razorpay_signature", signature);
        Result r = postJsonAbsolute(RZP_INAPP + "verify", b.toString());
        if (!r.ok()) throw new Exception(r.message());
        JSONObject j = new JSONObject(r.body);
        RzpVerify v = new RzpVerify();
        // Defaults to false, so a 2xx reply without the field reads as unverified.
        v.verified = j.optBoolean("verified", false);
        v.status = j.optString("status", "");
        v.paymentId = j.optString("payment_id", "");
        return v;
    }

    // ---- Order + Tracking ----

    public OrderInfo getOrder(int id, String orderKey) throws Exception {
        String path = "order/" + id;
        // The order key is URL-encoded and added as a query parameter only when present.
        if (orderKey != null && !orderKey.isEmpty()) path += "?key=" + URLEncoder.encode(orderKey, "UTF-8");
        Result r = get(path);
        // Throws with the status code and the server's message.
        if (!r.ok()) throw new Exception("Order fetch failed (" + r.code + "): " + r.message());
        return OrderInfo.fromJson(new JSONObject(r.body));
    }

    /**
     * Fetches the order without a key.
     */
    public OrderInfo getOrder(int id) throws Exception { return getOrder(id, null); }

    /** Bulk 'My Orders' load via the server-side tracking /my-orders endpoint (flat
     *  _minor amounts). Returns null on any error. */
    public List<OrderInfo> fetchMyOrdersBulk() {
        // Any exception or unexpected shape gives null, which callers can tell apart from an empty
        // order list.
        try {
            // Cache-buster so a returning My Orders screen always re-fetches a fresh status.
            String url = SITE + "/wp-json/vantora-tracking/v1/my-orders?_=" + System.currentTimeMillis();
            // Combines no-cache with the timestamp query so neither the HTTP stack nor the server
            // hands back a stale copy.
            Result r = request("GET", url, null, null, true, true);
            if (!r.ok()) return null;
            JSONObject j = new JSONObject(r.body);
            JSONArray arr = j.optJSONArray("orders");
            if (arr == null) return null;
            List<OrderInfo> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                OrderInfo oi = new OrderInfo();
                oi.id = o.optInt("id", 0);
                // Entries without a positive id are skipped.
                if (oi.id <= 0) continue;
                oi.number = o.optString("number", "");
                // optString turns a JSON null into the text "null", so that literal is cleared
                // here and again for transactionId and image below.
                if ("null".equals(oi.number)) oi.number = "";
                // Prefer "status"; fall back to "status_label".
                oi.status = o.optString("status", "");
                if (oi.status.isEmpty()) oi.status = o.optString("status_label", "");
                String od = o.optString("date", "");
                // Keeps the first 10 characters, which for an ISO date-time string is the date
                // part.
                oi.date = od.length() >= 10 ? od.substring(0, 10) : od;
                // All amounts here are minor-unit strings, "" when missing or zero; see
                // minorString.
                oi.total = minorString(o, "total_minor");
                oi.paymentMethodCode = o.optString("payment_method", "");
                oi.paymentMethod = OrderInfo.displayPaymentMethod(o.optString("payment_method_title", ""), oi.paymentMethodCode);
                oi.transactionId = o.optString("transaction_id", "");
                if ("null".equals(oi.transactionId)) oi.transactionId = "";
                // courier_name is preferred, then courier.
                oi.courierName = firstNonEmpty(o, "courier_name", "courier");
                oi.trackingNumber = firstNonEmpty(o, "tracking_number");
                oi.trackingUrl = firstNonEmpty(o, "tracking_url");
                // The flags are marked known only when at least one key is present, so a missing
                // pair can be told apart from two false values.
                if (o.has("has_non_gst") || o.has("only_non_gst")) {
                    oi.hasNonGst = o.optBoolean("has_non_gst", false);
                    oi.onlyNonGst = o.optBoolean("only_non_gst", false);
                    oi.nonGstFlagsKnown = true;
                }

                // Amounts arrive as _minor integers.
                oi.subtotal = minorString(o, "subtotal_minor");
                oi.tax = minorString(o, "tax_minor");
                oi.shipping = minorString(o, "shipping_minor");
                oi.discountTotal = minorString(o, "discount_minor");
                oi.customerNote = o.optString("customer_note", "");

                JSONObject b = o.optJSONObject("billing");
                if (b != null) {
                    oi.custName = joinName(b.optString("first_name", ""), b.optString("last_name", ""));
                    oi.addr1 = b.optString("address_1", ""); oi.addr2 = b.optString("address_2", "");
                    oi.city = b.optString("city", ""); oi.state = b.optString("state", "");
                    oi.postcode = b.optString("postcode", ""); oi.phone = b.optString("phone", "");
                    oi.billingEmail = b.optString("email", "");
                }
                JSONObject s = o.optJSONObject("shipping");
                if (s != null) {
                    oi.shipName = joinName(s.optString("first_name", ""), s.optString("last_name", ""));
                    oi.shipAddr1 = s.optString("address_1", ""); oi.shipAddr2 = s.optString("address_2", "");
                    oi.shipCity = s.optString("city", ""); oi.shipState = s.optString("state", "");
                    oi.shipPostcode = s.optString("postcode", "");
                    // When billing gave no street line, the whole address block is copied from
                    // shipping. Name and phone are backfilled separately.
                    if (oi.addr1.isEmpty()) { oi.addr1 = oi.shipAddr1; oi.addr2 = oi.shipAddr2; oi.city = oi.shipCity; oi.state = oi.shipState; oi.postcode = oi.shipPostcode; }
                    if (oi.custName.isEmpty()) oi.custName = oi.shipName;
                    if (oi.phone.isEmpty()) oi.phone = s.optString("phone", "");
                }

                JSONArray taxes = o.optJSONArray("tax_lines");
                if (taxes != null) {
                    for (int t = 0; t < taxes.length(); t++) {
                        JSONObject tl = taxes.optJSONObject(t);
                        if (tl == null) continue;
                        TaxLine line = new TaxLine();
                        line.name = decode(tl.optString("name", ""));
                        line.price = minorString(tl, "total_minor");
                        // A tax line with a missing or zero total shows as "0" rather than blank.
                        if (line.price.isEmpty()) line.price = "0";
                        oi.taxLines.add(line);
                    }
                }

                JSONArray items = o.optJSONArray("items");
                if (items != null) {
                    for (int k = 0; k < items.length(); k++) {
                        JSONObject li = items.optJSONObject(k);
                        if (li == null) continue;
                        OrderInfo.OrderLine ol = new OrderInfo.OrderLine();
                        ol.name = decode(li.optString("name", ""));
                        ol.quantity = li.optInt("quantity", 0);
                        ol.total = minorString(li, "total_minor");
                        ol.subtotal = minorString(li, "subtotal_minor");
                        ol.sku = decode(li.optString("sku", ""));
                        // nonGstKnown tells an explicit false apart from a missing field.
                        if (li.has("non_gst")) { ol.nonGst = li.optBoolean("non_gst", false); ol.nonGstKnown = true; }
                        // image: either a string URL or an object with thumbnail/src.
                        Object img = li.opt("image");
                        if (img instanceof String) ol.image = (String) img;
                        else if (img instanceof JSONObject) ol.image = ((JSONObject) img).optString("thumbnail", ((JSONObject) img).optString("src", ""));
                        if ("null".equals(ol.image)) ol.image = "";
                        oi.lines.add(ol);
                    }
                }
                // The list keeps the server's order.
                out.add(oi);
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the integer as text, or "" when the value is missing, null, non-integer or zero. For
     * example, 12500 gives "12500", 0 gives "" and "12.5" gives "". isZeroAmount treats "" as
     * zero, so display code handles zero and missing the same way.
     */
    static String minorString(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) return "";
        String raw = json.optString(key, "").trim();
        if (raw.isEmpty() || "null".equals(raw)) return "";
        try {
            long value = Long.parseLong(raw);
            return value == 0 ? "" : Long.toString(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Fills courier / tracking number / tracking URL / status from the server tracking endpoint (best-effort). */
    public void fetchTracking(OrderInfo o, String orderKey) {
        // Updates o in place. Any failure is silent and leaves every field unchanged.
        if (o == null || o.id <= 0) return;
        try {
            // The timestamp query and the no-cache header force a fresh tracking status.
            String url = SITE + "/wp-json/vantora-tracking/v1/order/" + o.id + "?_=" + System.currentTimeMillis();
            if (orderKey != null && !orderKey.isEmpty()) url += "&key=" + URLEncoder.encode(orderKey, "UTF-8");
            Result r = request("GET", url, null, null, true, true);
            if (!r.ok()) return;
            JSONObject j = new JSONObject(r.body);
            JSONObject t = j.optJSONObject("tracking");
            // Accepts either a nested "tracking" object or the same fields flat at the top level.
            if (t == null) t = j;
            // Each field tries several key names in turn. A field is set to "" when none of its
            // keys match, replacing any earlier value.
            o.courierName = firstNonEmpty(t, "courier_name", "courier", "courier_company", "company");
            o.trackingNumber = firstNonEmpty(t, "tracking_number", "tracking_no", "tracking_id", "awb", "awb_number");
            o.trackingUrl = firstNonEmpty(t, "tracking_url", "track_url", "url", "link");
            String st = t.optString("status", "");
            // Status is replaced only when the server sent a non-empty one.
            if (!st.isEmpty()) o.status = st;
        } catch (Exception ignored) { }
    }

    /**
     * Returns the first value, trimmed, that is not blank and not the text "null"; "" when none
     * qualifies.
     */
    static String firstNonEmpty(JSONObject j, String... keys) {
        for (String k : keys) {
            String v = j.optString(k, "");
            if (v != null && !v.trim().isEmpty() && !"null".equals(v)) return v.trim();
        }
        return "";
    }

    /** Public tracking URL for a courier+AWB; Delhivery always lands on its home page. Empty when not derivable. */
    public static String courierTrackingUrl(String courier, String awb, String trackingUrl) {
        // Checks run in order: a Delhivery match on the courier name or URL, then any
        // store-supplied http(s) URL, then a URL built from the encoded AWB for couriers
        // recognised by a substring of the name. Otherwise the result is "".
        String c = courier == null ? "" : courier.toLowerCase();
        if (c.contains("delhivery") || (trackingUrl != null && trackingUrl.toLowerCase().contains("delhivery.com")))
            return "https://www.delhivery.com/";
        // startsWith("http") covers both http and https.
        if (trackingUrl != null && trackingUrl.startsWith("http")) return trackingUrl; // store-supplied URL wins.
        if (awb == null || awb.isEmpty()) return "";
        try {
            // The AWB is URL-encoded before it goes into a path or query.
            String e = URLEncoder.encode(awb, "UTF-8");
            if (c.contains("xpress")) return "https://www.xpressbees.com/shipment/tracking?awb=" + e;
            if (c.contains("shadowfax")) return "https://tracker.shadowfax.in/#/awb/" + e;
            if (c.contains("amazon")) return "https://track.amazon.in/tracking/" + e;
            return ""; // unknown courier
        } catch (Exception e) { return ""; }
    }

    // ---- Saved order ids ----
    public void storeOrderId(int id) {
        // Kept as comma-separated ids, newest first. An id already present moves to the front, so
        // "5,3" followed by storeOrderId(3) becomes "3,5". The list has no length cap.
        List<Integer> ids = storedOrderIds();
        ids.remove(Integer.valueOf(id));
        ids.add(0, id); // newest first
        StringBuilder sb = new StringBuilder();
        for (int i : ids) { if (sb.length() > 0) sb.append(','); sb.append(i); }
        prefs.edit().putString("order_ids", sb.toString()).apply();
    }

    public List<Integer> storedOrderIds() {
        List<Integer> out = new ArrayList<>();
        String s = prefs.getString("order_ids", "");
        if (s == null || s.isEmpty()) return out;
        // Tokens that do not parse are skipped rather than failing the list.
        for (String p : s.split(",")) { try { out.add(Integer.parseInt(p.trim())); } catch (Exception ignored) {} }
        return out;
    }

    /** Remember an order's order_key (ignored when blank). */
    public void storeOrderKey(int id, String key) {
        // Each key is stored under "order_key_" plus the order id.
        if (key == null || key.isEmpty()) return;
        prefs.edit().putString("order_key_" + id, key).apply();
    }

    /**
     * Returns "" when no key was stored for that id.
     */
    public String storedOrderKey(int id) { return prefs.getString("order_key_" + id, ""); }

    /** Cache a snapshot string for an order (ignored when blank). */
    public void storeOrderSnapshot(int id, String snapshotJson) {
        if (snapshotJson == null || snapshotJson.isEmpty()) return;
        // A later call for the same id overwrites the snapshot.
        prefs.edit().putString("order_snapshot_" + id, snapshotJson).apply();
    }

    /** Cached snapshot for an order, or "" if none. */
    public String storedOrderSnapshot(int id) { return prefs.getString("order_snapshot_" + id, ""); }

    /** Cache the signed-in customer's display name; a blank name clears it. */
    public void setAccountUsername(String username) {
        if (username != null && !username.isEmpty()) {
            // Also cleared by logout().
            prefs.edit().putString("account_username", username).apply();
        } else {
            prefs.edit().remove("account_username").apply();
        }
    }

    /** The cached customer display name, or "" if not yet known. */
    public String accountUsername() {
        String u = prefs.getString("account_username", "");
        // The null check guards a null stored in a custom prefs implementation; the default here
        // is "".
        return u == null ? "" : u;
    }

    /** The signed-in customer's display name. Returns the cached {@link #accountUsername()} when
     *  present; otherwise fetches it from the dashboard (only if logged in) and caches it.
     *  Returns "" when logged out or nothing is known. */
    public String currentUsername() {
        // Makes at most one network call. A failed fetch is not cached, so the next call tries
        // again.
        String u = accountUsername();
        if (!u.isEmpty()) return u;
        if (!isLoggedIn()) return "";
        String fetched = fetchDashboardName();
        if (fetched != null && !fetched.isEmpty()) {
            setAccountUsername(fetched);
            return fetched;
        }
        return "";
    }

    // True when a minor-unit string is blank or zero.
    public static boolean isZeroAmount(String minor) {
        // A blank value counts as zero, matching minorString's "" for 0. An unparsable string such
        // as "12.50" counts as non-zero.
        if (minor == null || minor.isEmpty()) return true;
        try { return Long.parseLong(minor) == 0L; } catch (Exception e) { return false; }
    }

    // True when every whitespace-separated token of 'needle' appears as a whole word inside 'hay'.
    private static boolean containsWholeWords(String hay, String needle) {
        // Compares whole tokens, ignoring case. With hay "Jo Ann", the needle "ann" matches and
        // the needle "An" does not.
        String[] h = hay.toLowerCase().split("\\s+");
        String[] n = needle.toLowerCase().split("\\s+");
        for (String nw : n) {
            if (nw.isEmpty()) continue;
            boolean found = false;
            for (String hw : h) {
                if (hw.equals(nw)) { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Join a first/last name without repeating it: if either side already contains the other as
     * whole words, only that side is kept; the result has immediately repeated tokens collapsed.
     */
    public static String joinName(String first, String last) {
        // Keeps a single side when one contains the other. ("Jo Ann", "Ann") gives "Jo Ann",
        // ("Lee", "Jo Lee") gives "Jo Lee", and ("Jo", "Lee") gives "Jo Lee".
        String f = first == null ? "" : first.trim();
        String l = last == null ? "" : last.trim();
        if (f.isEmpty()) return dedupeName(l);
        if (l.isEmpty()) return dedupeName(f);
        if (containsWholeWords(f, l)) return dedupeName(f); // last already inside first
        if (containsWholeWords(l, f)) return dedupeName(l); // first already inside last
        return dedupeName(f + " " + l);
    }

    /** Collapse immediately-repeated tokens (case-insensitive); keeps everything else. */
    public static String dedupeName(String s) {
        if (s == null) return "";
        // Only adjacent repeats collapse: "Jo Jo Lee" becomes "Jo Lee", while "Jo Lee Jo" is
        // unchanged.
        String[] toks = s.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        String prev = null;
        for (String t : toks) {
            if (t.isEmpty()) continue;
            if (prev != null && prev.equalsIgnoreCase(t)) continue;
            if (out.length() > 0) out.append(' ');
            out.append(t);
            prev = t;
        }
        return out.toString();
    }

    // ---- Auth (server-side WordPress login) ----

    public static class LoginResult {
        /**
         * message is always set, whether or not the login succeeded.
         */
        public boolean success;
        public String message = "";
    }

    /**
     * Log in inside the app by POSTing {@code log / pwd / rememberme / redirect_to} to
     * {@code /wp-login.php} without following the redirect. Success requires a redirect carrying the
     * {@code wordpress_logged_in_*} / {@code wordpress_sec_*} cookies AND My Account rendering the
     * logged-in state. A 200 re-renders the login form; its error text is surfaced.
     */
    public LoginResult login(String username, String password) throws Exception {
        LoginResult out = new LoginResult();
        StringBuilder form = new StringBuilder();
        // Each field is URL-encoded because the body is form-encoded.
        form.append("log=").append(URLEncoder.encode(username, "UTF-8"));
        form.append("&pwd=").append(URLEncoder.encode(password, "UTF-8"));
        // rememberme=forever asks WordPress for a long-lived login cookie.
        form.append("&rememberme=forever");
        // Points WordPress at My Account, so a successful login shows up as a redirect.
        form.append("&redirect_to=").append(URLEncoder.encode(MY_ACCOUNT, "UTF-8"));

        // request() has already stored any auth cookie from this reply into authCookie before
        // confirmSession runs.
        Result r = postFormNoRedirect(WP_LOGIN, form.toString());

        // WordPress answers a good login with a redirect; 302 and 303 are both accepted.
        boolean redirected = (r.code == 302 || r.code == 303);
        if (redirected && r.setCookie != null) {
            // We captured the auth cookies — confirm the session authenticates.
            if (confirmSession()) {
                out.success = true;
                out.message = "Logged in successfully.";
                // One more My Account fetch to cache the name. A failure there does not affect the
                // login result.
                String display = fetchDashboardName();
                if (display != null && !display.isEmpty()) setAccountUsername(display);
            } else {
                logout(); // the unconfirmed cookie must not read as a login
                out.message = "Login did not complete — please try again.";
            }
            return out;
        }
        if (r.code == 200) {
            // A 200 means wp-login.php re-rendered the form, usually with an error block.
            String err = parseLoginError(r.body);
            out.message = err.isEmpty()
                    ? "Login failed — please check your details and try again."
                    : err;
        } else if (redirected) {
            // A redirect without auth cookies is treated as an unfinished login.
            out.message = "Login did not complete — please try again.";
        } else {
            out.message = "The website refused the login (" + r.code + "). Please try again, or "
                    + "log in on the website.";
        }
        return out;
    }

    /** Pulls the human-readable text of WordPress's #login_error block (tags stripped). */
    private static String parseLoginError(String body) {
        // Takes the text between the end of the tag holding the first "login_error" and the next
        // "</div>". Tags are stripped with Html.fromHtml and whitespace is collapsed.
        if (body == null) return "";
        int i = body.indexOf("login_error");
        if (i < 0) return "";
        int gt = body.indexOf('>', i);
        if (gt < 0) return "";
        int end = body.indexOf("</div>", gt);
        if (end < 0) return "";
        String html = body.substring(gt + 1, end);
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                .toString().replaceAll("\\s+", " ").trim();
    }

    /** True when My Account renders the logged-in state (contains the "customer-logout" link). */
    private boolean confirmSession() {
        try {
            Result r = getAbsolute(MY_ACCOUNT);
            // The "customer-logout" text on My Account is used as the marker of a logged-in page.
            return r.ok() && r.body != null && r.body.contains("customer-logout");
        } catch (Exception e) { return false; }
    }

    /** Parses the My-Account dashboard "Hello <strong>NAME</strong>" welcome line into the customer's
     *  display name, or "" if it can't be read. */
    private String fetchDashboardName() {
        // Needs the exact text "Hello <strong>". A translated or restyled greeting gives "". The
        // name is returned raw, with HTML entities not decoded.
        try {
            Result r = getAbsolute(MY_ACCOUNT);
            if (!r.ok() || r.body == null) return "";
            String marker = "Hello <strong>";
            int i = r.body.indexOf(marker);
            if (i < 0) return "";
            int start = i + marker.length();
            int end = r.body.indexOf("</strong>", start);
            if (end < 0) return "";
            return r.body.substring(start, end).trim();
        } catch (Exception e) { return ""; }
    }

    public static class RegisterResult {
        public boolean success;
        public String message = "";
    }

    /**
     * Create a WordPress/Woo account inside the app. Fetches a fresh register form to harvest the
     * signup nonce (and referer), then POSTs the same fields the Woo form posts to
     * {@code my-account/?action=register}. An ambiguous answer is retried once with a fresh form,
     * and if still ambiguous the outcome is decided by attempting a login.
     */
    public RegisterResult register(String username, String email, String password) throws Exception {
        // Can make up to two form fetches, two posts and a login. Server refusals become messages,
        // but network errors from the first form fetch or the posts still throw.
        RegisterResult out = new RegisterResult();

        // form holds {register nonce, referer}.
        String[] form = fetchRegisterForm();
        if (form == null) {
            out.message = "Could not load the registration form — please try again, or register on the website.";
            return out;
        }
        RegisterResult res = interpretRegister(postRegisterForm(username, email, password, form[0], form[1]));
        // A null result from interpretRegister means the outcome is ambiguous.
        if (res != null) return res; // accepted or definitive error

        // Ambiguous -> retry ONCE with a fresh form+nonce. Only submit if the form fetched.
        String[] freshForm = fetchRegisterForm();
        // When the second form cannot be loaded, the outcome is decided by a login instead of
        // posting again.
        if (freshForm == null) return loginFallback(username, password);
        res = interpretRegister(postRegisterForm(username, email, password, freshForm[0], freshForm[1]));
        if (res != null) return res;

        // Still ambiguous after a fresh-form retry -> decide by login.
        return loginFallback(username, password);
    }

    /** Resolve an ambiguous register by attempting a login. */
    private RegisterResult loginFallback(String username, String password) throws Exception {
        // Login exceptions become a message here. A successful login counts as "account created",
        // even if the account already existed.
        RegisterResult r = new RegisterResult();
        LoginResult lr;
        try { lr = login(username, password); } catch (Exception e) {
            r.message = "We couldn't confirm whether the account was created — please try logging in with "
                    + "these details, or register on the website.";
            return r;
        }
        if (lr.success) { r.success = true; r.message = "Account created — welcome to Vantora."; return r; }
        String m = lr.message == null ? "" : lr.message;
        // Matches English phrases in the login error text to decide that the registration did not
        // happen.
        if (m.contains("not registered") || m.contains("Unknown username") || m.contains("Unknown email")
                || m.contains("Invalid username")) {
            r.message = "The website didn't accept the registration — please try again, or register on the website.";
        } else {
            r.message = "We couldn't confirm whether the account was created — it may already exist. "
                    + "Please try logging in with these details, or register on the website.";
        }
        return r;
    }

    /** GET a fresh My Account page (cache-busted) and return {register nonce, referer}, or null. */
    private String[] fetchRegisterForm() throws Exception {
        // The timestamp query plus no-cache avoids a cached page carrying a stale nonce.
        Result r = getAbsoluteNoCache(MY_ACCOUNT + "?_=" + System.currentTimeMillis());
        if (!r.ok()) return null;
        String nonce = hiddenInput(r.body, "woocommerce-register-nonce");
        // No nonce means the page showed no register form, so null is returned.
        if (nonce.isEmpty()) return null;
        // The referer may be "" when the page has no such input.
        return new String[]{ nonce, hiddenInput(r.body, "_wp_http_referer") };
    }

    /** POST the register form, not following redirects. */
    private Result postRegisterForm(String username, String email, String password,
                                   String nonce, String referer) throws Exception {
        StringBuilder f = new StringBuilder();
        f.append("username=").append(URLEncoder.encode(username, "UTF-8"));
        f.append("&email=").append(URLEncoder.encode(email, "UTF-8"));
        f.append("&password=").append(URLEncoder.encode(password, "UTF-8"));
        // email_2 is posted empty, as the form posts it.
        f.append("&email_2=");
        f.append("&woocommerce-register-nonce=").append(URLEncoder.encode(nonce, "UTF-8"));
        f.append("&_wp_http_referer=").append(URLEncoder.encode(referer, "UTF-8"));
        f.append("&register=").append(URLEncoder.encode("Register", "UTF-8"));
        // Not following the redirect keeps this reply's Set-Cookie visible to interpretRegister.
        return postFormNoRedirect(REGISTER_URL, f.toString());
    }

    /**
     * Success = a 302/303/200 response that set the auth cookies AND My Account confirms the
     * session. A 200 carrying a WooCommerce error, or any other non-redirect status, is a definitive
     * failure. Returns null when ambiguous so the caller retries once then falls back to
     * {@link #loginFallback}.
     */
    private RegisterResult interpretRegister(Result r) throws Exception {
        // Has three outcomes: success, a definitive failure with a message, or null for ambiguous.
        RegisterResult out = new RegisterResult();
        if ((r.code == 302 || r.code == 303 || r.code == 200) && r.setCookie != null) {
            if (confirmSession()) {
                out.success = true;
                out.message = "Account created — welcome to Vantora.";
                return out;
            }
            // Auth cookies arrived but My Account does not confirm the session, so they are dropped
            // and the caller retries.
            logout();
            return null; // cookie present but session doesn't confirm
        }
        if (r.code == 200) {
            String err = parseRegisterError(r.body); // definitive field error (bad email, etc.)
            if (!err.isEmpty()) { out.message = err; return out; }
            // A 200 with no cookie and no error block cannot be judged, so null lets the caller
            // retry.
            return null; // re-rendered form, no cookie, no error -> ambiguous
        }
        // A redirect without auth cookies is left for the caller to settle by retry or login.
        if (r.code == 302 || r.code == 303) return null; // redirect but no auth cookie -> confirm by login
        out.message = "The website refused the registration (" + r.code
                + "). Please try again, or register on the website.";
        return out;
    }

    /** Pulls the {@code value="..."} of the input named {@code name}, or "" if not found. */
    private static String hiddenInput(String body, String name) {
        // Finds the name attribute, backs up to the nearest "<input", cuts to the next '>', and
        // reads value="...". For example, '<input name="x" value="v1">' gives "v1". It works for
        // any input type, and the value is returned raw without entity decoding.
        if (body == null) return "";
        int i = body.indexOf("name=\"" + name + "\"");
        if (i < 0) return "";
        int startTag = body.lastIndexOf("<input", i);
        // When no "<input" precedes the name, the slice starts at the name, so only a value
        // written after it is found.
        if (startTag < 0) startTag = i;
        int gt = body.indexOf('>', i);
        if (gt < 0) return "";
        String tag = body.substring(startTag, gt);
        int v = tag.indexOf("value=\"");
        if (v < 0) return "";
        v += "value=\"".length();
        int e = tag.indexOf('"', v);
        return e < 0 ? "" : tag.substring(v, e);
    }

    /** Text of the first woocommerce-error block (tags stripped), or "". */
    private static String parseRegisterError(String body) {
        // Reads from the end of the tag holding the first "woocommerce-error" to the next "</ul>",
        // strips tags and collapses whitespace. resetPassword uses it too.
        if (body == null) return "";
        int i = body.indexOf("woocommerce-error");
        if (i < 0) return "";
        int gt = body.indexOf('>', i);
        if (gt < 0) return "";
        int end = body.indexOf("</ul>", gt);
        if (end < 0) return "";
        String html = body.substring(gt + 1, end);
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                .toString().replaceAll("\\s+", " ").trim();
    }

    public static class ResetResult {
        public boolean success;
        public String message = "";
    }

    /**
     * Trigger a password-reset email for the given username OR email. Fetches the lost-password
     * page to harvest its nonce, then POSTs the same fields the Woo form posts. A
     * `woocommerce-error` in a 200 response is reported as the failure; a redirect or a
     * `woocommerce-message` counts as sent.
     */
    public ResetResult resetPassword(String identity) throws Exception {
        // A page-load failure or a refused reset comes back as a message. Network errors on the
        // form fetch or the post still throw.
        ResetResult out = new ResetResult();

        // 1) Load the page to get a valid reset nonce.
        Result pageR = request("GET", LOST_PASSWORD_URL, null, null);
        // Without the page there is no nonce, so the reset cannot be posted.
        if (!pageR.ok()) {
            out.message = "Could not load the password-reset form (" + pageR.code + "). Please try "
                    + "again, or reset your password on the website.";
            return out;
        }
        String nonce = hiddenInput(pageR.body, "woocommerce-lost-password-nonce");
        String referer = hiddenInput(pageR.body, "_wp_http_referer");
        // An empty nonce means the form was not found on the page.
        if (nonce.isEmpty()) {
            out.message = "Could not load the password-reset form — please try again, or reset your "
                    + "password on the website.";
            return out;
        }

        // 2) Submit the reset (result is read off the 200 body or the Location).
        StringBuilder f = new StringBuilder();
        f.append("user_login=").append(URLEncoder.encode(identity, "UTF-8"));
        // wc_reset_password=true marks the submission as a reset request, as the form posts it.
        f.append("&wc_reset_password=true");
        f.append("&woocommerce-lost-password-nonce=").append(URLEncoder.encode(nonce, "UTF-8"));
        f.append("&_wp_http_referer=").append(URLEncoder.encode(referer, "UTF-8"));
        // Uses the four-argument request, which follows redirects, unlike the login and register
        // posts.
        Result r = request("POST", LOST_PASSWORD_URL, f.toString(),
                "application/x-www-form-urlencoded");

        // A redirect counts as a sent reset; the target is read only to show the site's own
        // wording.
        if (r.code == 302 || r.code == 303) {
            // Read a Woo notice from the redirect target if present (best effort); otherwise
            // report the reset mail as sent.
            String loc = (r.location != null) ? r.location : "";
            // A relative Location is made absolute against SITE.
            if (loc.startsWith("/")) loc = SITE + loc;
            // When the redirect carried no Location, the usual "reset-link-sent" page is assumed.
            if (loc.isEmpty()) loc = LOST_PASSWORD_URL + "?reset-link-sent=true";
            try {
                // Any failure of this extra GET falls through to the generic "email sent" message.
                String text = parseWooMessage(request("GET", loc, null, null).body);
                if (!text.isEmpty()) { out.success = true; out.message = text; return out; }
            } catch (Exception ignored) { }
            out.success = true;
            out.message = "Password reset email has been sent. Check your inbox for the link to create "
                    + "a new password.";
            return out;
        }
        if (r.code == 200) {
            // An error block takes priority over any success message on the same page.
            String err = parseRegisterError(r.body); // shared parser for woocommerce-error
            if (!err.isEmpty()) { out.message = err; return out; }
            // A success notice may render inline in the same 200 page.
            String msg = parseWooMessage(r.body);                  // a success message may render inline
            if (!msg.isEmpty()) { out.success = true; out.message = msg; return out; }
            // A 200 page with neither an error nor a success notice is reported as unconfirmed.
            out.message = "The website did not confirm the reset — please try again, or reset your "
                    + "password on the website.";
            return out;
        }
        out.message = "The website refused the reset request (" + r.code + "). Please try again, or "
                + "reset your password on the website.";
        return out;
    }

    /** Pulls the text of a WooCommerce success message block (tags stripped), or "". */
    private static String parseWooMessage(String body) {
        // Takes the text from the end of the tag holding the first "woocommerce-message" to the
        // next "</div>". Tags are stripped and whitespace collapsed.
        if (body == null) return "";
        int i = body.indexOf("woocommerce-message");
        if (i < 0) return "";
        int gt = body.indexOf('>', i);
        if (gt < 0) return "";
        int end = body.indexOf("</div>", gt);
        if (end < 0) return "";
        return Html.fromHtml(body.substring(gt + 1, end),
                Html.FROM_HTML_MODE_LEGACY).toString().replaceAll("\\s+", " ").trim();
    }

    // ---- Account display name ----

    /**
     * Change the customer's WordPress display name via the REST users/me endpoint.
     * Returns true on a 200/201 response.
     */
    public boolean updateDisplayName(String displayName) {
        // A blank name is rejected without a request, and the name is trimmed before it is sent.
        if (displayName == null || displayName.trim().isEmpty()) return false;
        try {
            JSONObject body = new JSONObject();
            body.put("name", displayName.trim());
            Result r = postJsonAbsolute(WP + "users/me", body.toString());
            // Any other status, or any exception, gives false.
            return (r.code == 200 || r.code == 201);
        } catch (Exception e) { return false; }
    }

    // ---- misc helpers ----
    public static String decode(String s) {
        // Converts HTML entities and tags to plain text and trims it; null gives "". For example,
        // "Shirt &amp; Tie" becomes "Shirt & Tie".
        if (s == null) return "";
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * Same conversion as decode(): tags are dropped and entities unescaped, and null gives "".
     */
    public static String stripHtml(String s) {
        if (s == null) return "";
        return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    public static String money(String minor) {
        // minor units -> "₹x" / "₹x.yy"
        try {
            // For example, "12345" gives "₹123.45" and "150000" gives "₹1,500". The comma grouping
            // follows String.format in the default locale.
            long v = Long.parseLong(minor);
            // Whole units come from dividing by 100; the remainder is taken as absolute and
            // zero-padded to two digits.
            long whole = v / 100, frac = Math.abs(v % 100);
            return frac == 0 ? "₹" + String.format("%,d", whole) : "₹" + String.format("%,d", whole) + "." + String.format("%02d", frac);
        } catch (Exception e) {
            // Non-numeric input is shown as is after the symbol, so "" gives "₹" and "12.50" gives
            // "₹12.50".
            return "₹" + minor;
        }
    }
}
