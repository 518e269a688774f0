/*
 * Stand-in for the WooCommerce store the app talks to, which can't be had here: a small HTTP server
 * on 127.0.0.1 (a free port) with the Store API routes, the site's reels, tracking and in-app
 * Razorpay routes, the WordPress login, My Account pages and REST routes for users and comments. Its state is seeded from stubs/store.json and kept in memory; every reply is
 * computed from that state and the request. Razorpay is a billing service: its stand-in never
 * reports a payment as made. start() runs one server per test JVM and points the system
 * property store.site, which ApiClient.SITE reads, at it.
 */
package com.eldevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreServer {
    static final String[] ADDRESS_KEYS = {"first_name", "last_name", "company", "address_1", "address_2",
            "city", "state", "postcode", "country", "email", "phone"};
    private static final Pattern ID_PATH = Pattern.compile("(products|order)/(\\d+)");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static StoreServer running;

    final String site;
    final JSONObject settings;
    final Map<Integer, JSONObject> products = new LinkedHashMap<>();
    final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
    final List<JSONObject> reviews = new ArrayList<>();
    final JSONArray reels;
    final Map<String, Integer> coupons = new HashMap<>();
    final Map<Integer, JSONObject> customers = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, Cart> carts = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Set<String> formNonces = new HashSet<>();
    private int nextOrderId = 5001, nextCustomerId = 100, nextReviewId = 900;

    /** One line of a cart or an order. */
    static final class Line {
        final String key;
        final int productId;
        int quantity;

        Line(int productId, int quantity) {
            this.key = md5("line-" + productId);
            this.productId = productId;
            this.quantity = quantity;
        }
    }

    static final class Cart {
        final String token = random(24), nonce = random(10);
        final List<Line> lines = new ArrayList<>();
        final List<String> coupons = new ArrayList<>();
        final JSONObject billing = emptyAddress(), shipping = emptyAddress();
    }

    /** An order: its public Store API reply and what only the store knows. */
    static final class Order {
        JSONObject json;
        String key, razorpayOrderId = "", courier = "", trackingNumber = "", trackingUrl = "";
        int customerId;
    }

    /** A request as the routes see it. */
    static final class Request {
        String method, path;
        final Map<String, String> query = new HashMap<>();
        String body;
        HttpExchange exchange;

        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        JSONObject json() {
            try { return new JSONObject(body); } catch (JSONException e) { return new JSONObject(); }
        }

        Map<String, String> form() {
            Map<String, String> fields = new HashMap<>();
            parseForm(body, fields);
            return fields;
        }
    }

    /** A reply: status, body and extra headers. */
    static final class Reply {
        final int status;
        final String body, contentType;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    public static synchronized StoreServer start() throws IOException {
        if (running == null) {
            running = new StoreServer(Paths.get(System.getProperty("store.data", "stubs/store.json")).toString());
            System.setProperty("store.site", running.site);
        }
        return running;
    }

    private StoreServer(String dataFile) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site = "http://127.0.0.1:" + http.getAddress().getPort();
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
            settings = data.getJSONObject("settings");
            for (JSONObject c : list(data.getJSONArray("categories"))) categories.put(c.getInt("id"), c);
            for (JSONObject p : list(data.getJSONArray("products"))) products.put(p.getInt("id"), p);
            reviews.addAll(list(data.getJSONArray("reviews")));
            reels = data.getJSONArray("reels");
            for (JSONObject c : list(data.getJSONArray("coupons"))) coupons.put(c.getString("code"), c.getInt("percent"));
            for (JSONObject c : list(data.getJSONArray("customers"))) customers.put(c.getInt("id"), c);
            for (JSONObject o : list(data.getJSONArray("orders"))) seedOrder(o);
        } catch (JSONException e) {
            throw new IOException("bad store data " + dataFile, e);
        }
        http.createContext("/", this::handle);
        http.start();
    }

    private void seedOrder(JSONObject seed) throws JSONException {
        List<Line> lines = new ArrayList<>();
        for (JSONObject item : list(seed.getJSONArray("items"))) lines.add(new Line(item.getInt("id"), item.getInt("quantity")));
        List<String> codes = new ArrayList<>();
        JSONArray seedCoupons = seed.getJSONArray("coupons");
        for (int i = 0; i < seedCoupons.length(); i++) codes.add(seedCoupons.getString(i));
        JSONObject customer = customers.get(seed.getInt("customer_id"));
        Order order = newOrder(seed.getInt("id"), seed.getString("order_key"), seed.getInt("customer_id"), lines, codes,
                customer.getJSONObject("billing"), customer.getJSONObject("shipping"), seed.getString("payment_method"), "");
        order.json.put("status", seed.getString("status")).put("date_created", seed.getString("date_created"))
                .put("transaction_id", seed.getString("transaction_id"));
        order.courier = seed.getString("courier");
        order.trackingNumber = seed.getString("tracking_number");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Request req = new Request();
        req.exchange = exchange;
        req.method = exchange.getRequestMethod();
        req.path = exchange.getRequestURI().getPath();
        req.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        parseForm(exchange.getRequestURI().getRawQuery(), req.query);
        Reply reply;
        try {
            reply = route(req);
        } catch (Exception e) {
            reply = new Reply(500, "{\"code\":\"internal_server_error\",\"message\":" + JSONObject.quote(e.toString()) + "}",
                    "application/json; charset=UTF-8");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().putAll(reply.headers);
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private Reply route(Request req) throws JSONException {
        String p = req.path;
        String storeApi = "/wp-json/wc/store/v1/";
        if (p.startsWith(storeApi)) return storeApi(req, p.substring(storeApi.length()));
        if (p.equals("/wp-json/vantora/v1/reels") && req.method.equals("GET")) return json(200, reels());
        String tracking = "/wp-json/vantora-tracking/v1/order/";
        if (p.startsWith(tracking) && req.method.equals("GET")) return tracking(req, p.substring(tracking.length()));
        if (p.equals("/wp-json/vantora-razorpay-inapp/v1/create-order") && req.method.equals("POST")) return razorpayOrder(req);
        if (p.equals("/wp-json/vantora-razorpay-inapp/v1/verify") && req.method.equals("POST")) return razorpayVerify(req);
        if (p.equals("/wp-json/vantora-tracking/v1/my-orders") && req.method.equals("GET")) return myOrders(req);
        if (p.equals("/wp-json/wp/v2/users/me")) return usersMe(req);
        if (p.equals("/wp-json/wp/v2/comments") && req.method.equals("POST")) return comment(req);
        if (p.equals("/wp-login.php") && req.method.equals("POST")) return login(req);
        if (p.startsWith("/my-account/")) return myAccount(req, p.substring("/my-account/".length()));
        // Any unmatched path, including site pages such as the order-received address that
        // checkout returns, gets this REST JSON 404; WordPress answers a non-REST path it cannot
        // serve with an HTML page.
        return noRoute();
    }

    static Reply json(int status, Object body) {
        return new Reply(status, body.toString(), "application/json; charset=UTF-8");
    }

    static Reply noRoute() throws JSONException {
        return error(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    static Reply error(int status, String code, String message) throws JSONException {
        return json(status, new JSONObject().put("code", code).put("message", message)
                .put("data", new JSONObject().put("status", status)));
    }

    /**
     * The customer the request acts for, or 0 for a guest: the session named by the
     * wordpress_logged_in_ cookie; on the REST routes only when the app's X-AadiVeer-App header
     * comes with it.
     */
    int customerId(Request req) {
        String cookies = req.header("Cookie");
        if (cookies == null || (req.path.startsWith("/wp-json/") && req.header("X-AadiVeer-App") == null)) return 0;
        for (String cookie : cookies.split(";\\s*")) {
            if (!cookie.startsWith("wordpress_logged_in_" + md5(site) + "=")) continue;
            // Only the token after the last %7C is looked up, and the username and expiry in the
            // cookie are never checked, whereas WordPress checks the expiry and an HMAC before it
            // accepts a logged_in cookie.
            Integer id = sessions.get(cookie.substring(cookie.lastIndexOf("%7C") + 3));
            return id == null ? 0 : id;
        }
        return 0;
    }

    // ---------------------------------------------------------------- Store API

    private Reply storeApi(Request req, String route) throws JSONException {
        boolean get = req.method.equals("GET");
        Matcher byId = ID_PATH.matcher(route);
        if (get && route.equals("products")) return json(200, productList(req));
        if (get && route.equals("products/categories")) return json(200, categoryList());
        if (get && route.equals("products/reviews")) return json(200, reviewList(req.query.get("product_id")));
        if (get && byId.matches() && byId.group(1).equals("products")) {
            JSONObject product = products.get(Integer.parseInt(byId.group(2)));
            return product == null ? error(404, "woocommerce_rest_product_invalid_id", "Invalid product ID.")
                    : json(200, productJson(product));
        }
        if (get && byId.matches()) {
            Order order = orders.get(Integer.parseInt(byId.group(2)));
            Reply refused = orderAccess(req, order);
            return refused != null ? refused : json(200, order.json);
        }
        if (route.equals("cart") || route.startsWith("cart/") || route.equals("checkout")) {
            Cart cart = carts.get(String.valueOf(req.header("Cart-Token")));
            if (cart == null) {
                cart = new Cart();
                carts.put(cart.token, cart);
            }
            // As in WordPress, a nonce holds for one user: logging in makes the guest's nonce invalid.
            String nonce = md5(cart.nonce + "|" + customerId(req));
            Reply reply;
            if (get && route.equals("cart")) reply = json(200, cartJson(cart));
            else if (!req.method.equals("POST") || route.equals("cart")) reply = noRoute();
            else if (req.header("Nonce") == null) reply = error(401, "woocommerce_rest_missing_nonce",
                    "Missing the Nonce header. This endpoint requires a valid nonce.");
            else if (!nonce.equals(req.header("Nonce"))) reply = error(403, "woocommerce_rest_invalid_nonce", "Nonce is invalid.");
            else reply = cartChange(req, route, cart);
            return reply.header("Cart-Token", cart.token).header("Nonce", nonce);
        }
        return noRoute();
    }

    private JSONArray productList(Request req) throws JSONException {
        // Only category, page and per_page are read; other Store API product parameters, such as
        // search or orderby, have no effect here.
        String category = req.query.get("category");
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject p : products.values()) {
            if (category == null || inCategory(p, category)) matching.add(p);
        }
        // page and per_page are taken as given, with no cap of 100 and no lower bound. Text that
        // is not a number throws and becomes a 500 in handle, where the WordPress REST API answers
        // 400 rest_invalid_param. Page 0 starts the loop at a negative index and also ends in a
        // 500.
        int perPage = Integer.parseInt(req.query.getOrDefault("per_page", "10"));
        int page = Integer.parseInt(req.query.getOrDefault("page", "1"));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(matching.size(), page * perPage); i++) out.put(productJson(matching.get(i)));
        return out;
    }

    private boolean inCategory(JSONObject product, String category) throws JSONException {
        JSONArray ids = product.getJSONArray("categories");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = categories.get(ids.getInt(i));
            if (String.valueOf(c.getInt("id")).equals(category) || c.getString("slug").equals(category)) return true;
        }
        return false;
    }

    private JSONArray categoryList() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : categories.values()) {
            int count = 0;
            for (JSONObject p : products.values()) if (inCategory(p, String.valueOf(c.getInt("id")))) count++;
            JSONObject image = c.getString("image").isEmpty() ? null : imageJson(c.getString("image"));
            out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("slug", c.getString("slug"))
                    .put("parent", c.getInt("parent")).put("count", count).put("image", image == null ? JSONObject.NULL : image)
                    .put("permalink", site + "/product-category/" + c.getString("slug") + "/"));
        }
        return out;
    }

    private JSONObject imageJson(String name) throws JSONException {
        String base = site + "/wp-content/uploads/" + name;
        return new JSONObject().put("src", base + ".jpg").put("thumbnail", base + "-300x300.jpg")
                .put("srcset", base + "-300x300.jpg 300w, " + base + "-768x768.jpg 768w, " + base + ".jpg 1024w")
                .put("sizes", "(max-width: 1024px) 100vw, 1024px").put("name", name + ".jpg").put("alt", "");
    }

    JSONObject productJson(JSONObject p) throws JSONException {
        long price = p.getLong("price"), regular = p.getLong("regular_price");
        JSONArray images = new JSONArray();
        JSONArray imageNames = p.getJSONArray("images");
        for (int i = 0; i < imageNames.length(); i++) images.put(imageJson(imageNames.getString(i)));
        JSONArray cats = new JSONArray();
        JSONArray ids = p.getJSONArray("categories");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = categories.get(ids.getInt(i));
            cats.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")).put("slug", c.getString("slug")));
        }
        JSONArray attributes = new JSONArray();
        JSONObject attrs = p.getJSONObject("attributes");
        for (Iterator<String> names = attrs.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONArray terms = new JSONArray();
            JSONArray values = attrs.getJSONArray(name);
            for (int i = 0; i < values.length(); i++) terms.put(new JSONObject().put("name", values.getString(i)));
            attributes.put(new JSONObject().put("name", name).put("taxonomy", "").put("has_variations", false).put("terms", terms));
        }
        int count = 0, stars = 0;
        for (JSONObject r : reviews) {
            if (r.getInt("product_id") == p.getInt("id") && approved(r)) { count++; stars += r.getInt("rating"); }
        }
        return new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name")).put("slug", p.getString("slug"))
                .put("sku", p.getString("sku")).put("permalink", site + "/product/" + p.getString("slug") + "/")
                .put("on_sale", price < regular).put("is_in_stock", p.optBoolean("in_stock", true))
                .put("average_rating", count == 0 ? "0" : String.format(Locale.US, "%.2f", stars / (double) count))
                .put("review_count", count)
                .put("prices", new JSONObject().put("price", Long.toString(price)).put("regular_price", Long.toString(regular))
                        .put("sale_price", Long.toString(price)).put("currency_code", "INR").put("currency_symbol", "\u20b9")
                        .put("currency_minor_unit", 2))
                .put("images", images).put("categories", cats).put("attributes", attributes)
                .put("short_description", "").put("description", p.optString("description", ""))
                .put("extensions", splitPayments(p));
    }

    private static JSONObject splitPayments(JSONObject p) throws JSONException {
        return new JSONObject().put("aadiveer_split_payments", new JSONObject()
                .put("non_gst", p.optBoolean("non_gst", false)).put("material", p.optString("material", "")));
    }

    static boolean approved(JSONObject review) { return review.optString("status", "approved").equals("approved"); }

    private JSONArray reviewList(String productId) throws JSONException {
        JSONArray out = new JSONArray();
        // Every approved review of the product is returned, the last stored first, with no paging;
        // the Store API reviews route pages its results.
        for (int i = reviews.size() - 1; i >= 0; i--) {
            JSONObject r = reviews.get(i);
            if (!approved(r) || !String.valueOf(r.getInt("product_id")).equals(productId)) continue;
            out.put(new JSONObject().put("id", r.getInt("id")).put("date_created", r.getString("date_created"))
                    .put("product_id", r.getInt("product_id")).put("product_name", products.get(r.getInt("product_id")).getString("name"))
                    .put("reviewer", r.getString("reviewer")).put("review", "<p>" + r.getString("review") + "</p>")
                    .put("rating", r.getInt("rating")).put("verified", r.optBoolean("verified", false)));
        }
        return out;
    }

    // ---------------------------------------------------------------- Cart, checkout, orders

    private static JSONObject emptyAddress() {
        JSONObject a = new JSONObject();
        try {
            for (String k : ADDRESS_KEYS) a.put(k, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return a;
    }

    private static void mergeAddress(JSONObject into, JSONObject from) throws JSONException {
        if (from == null) return;
        for (String k : ADDRESS_KEYS) if (from.has(k)) into.put(k, from.optString(k, ""));
    }

    private Reply cartChange(Request req, String route, Cart cart) throws JSONException {
        JSONObject body = req.json();
        switch (route) {
            case "cart/add-item": {
                int id = body.optInt("id"), quantity = body.optInt("quantity", 1);
                JSONObject product = products.get(id);
                if (product == null || quantity < 1) return error(400, "woocommerce_rest_cart_invalid_product",
                        "This product cannot be added to the cart.");
                // Stock is only the in_stock flag, so any quantity is accepted; WooCommerce
                // refuses more than the stock held when stock is managed.
                if (!product.optBoolean("in_stock", true)) return error(400, "woocommerce_rest_product_out_of_stock",
                        "You cannot add \u201c" + product.getString("name") + "\u201d to the cart because the product is out of stock.");
                Line line = find(cart, md5("line-" + id));
                if (line == null) cart.lines.add(new Line(id, quantity));
                else line.quantity += quantity;
                break;
            }
            case "cart/update-item":
            case "cart/remove-item": {
                Line line = find(cart, body.optString("key"));
                if (line == null) return error(409, "woocommerce_rest_cart_invalid_key", "Cart item no longer exists or is invalid.");
                int quantity = route.equals("cart/remove-item") ? 0 : body.optInt("quantity", line.quantity);
                if (quantity < 1) cart.lines.remove(line);
                else line.quantity = quantity;
                break;
            }
            case "cart/apply-coupon": {
                String code = body.optString("code").trim().toLowerCase(Locale.ROOT);
                if (!coupons.containsKey(code)) return error(400, "woocommerce_rest_cart_coupon_error",
                        "Coupon \"" + code + "\" cannot be applied because it does not exist.");
                if (cart.coupons.contains(code)) return error(400, "woocommerce_rest_cart_coupon_error",
                        "Coupon code \"" + code + "\" has already been applied.");
                cart.coupons.add(code);
                break;
            }
            case "cart/remove-coupon":
                if (!cart.coupons.remove(body.optString("code").trim().toLowerCase(Locale.ROOT))) return error(400,
                        "woocommerce_rest_cart_coupon_invalid_code", "Coupon cannot be removed because it is not already applied to the cart.");
                break;
            case "cart/update-customer":
                mergeAddress(cart.billing, body.optJSONObject("billing_address"));
                mergeAddress(cart.shipping, body.optJSONObject("shipping_address"));
                break;
            case "checkout":
                return checkout(req, cart, body);
            default:
                return noRoute();
        }
        return json(200, cartJson(cart));
    }

    private static Line find(Cart cart, String key) {
        for (Line line : cart.lines) if (line.key.equals(key)) return line;
        return null;
    }

    /**
     * Prices lines and coupons: line subtotals, the coupons' percentage off each line, GST on
     * taxable lines split into CGST and SGST halves, and the flat shipping rate. Returns the items,
     * coupons and totals in the Store API's shapes.
     */
    JSONObject priced(List<Line> lines, List<String> codes) throws JSONException {
        int percentOff = 0;
        // Every coupon here is a percentage, and the percentages of all applied coupons are added,
        // so coupons of 10 and 5 take 15 percent off each line; WooCommerce also has fixed-amount
        // coupon types.
        for (String code : codes) percentOff += coupons.get(code);
        int gst = settings.getInt("gst_percent");
        long subtotal = 0, discount = 0, cgst = 0, sgst = 0, net = 0;
        JSONArray items = new JSONArray();
        for (Line line : lines) {
            JSONObject p = products.get(line.productId);
            long lineSubtotal = p.getLong("price") * line.quantity;
            long lineDiscount = (lineSubtotal * percentOff + 50) / 100;
            long lineTotal = lineSubtotal - lineDiscount;
            // Tax uses one gst_percent from settings for every taxable line, and the billing and
            // shipping addresses play no part; WooCommerce picks tax rates from its tax tables by
            // the customer's location.
            int rate = p.optBoolean("non_gst", false) ? 0 : gst;
            long lineTax = (lineTotal * rate + 50) / 100;
            subtotal += lineSubtotal;
            discount += lineDiscount;
            net += lineTotal;
            cgst += lineTax / 2;
            sgst += lineTax - lineTax / 2;
            JSONObject product = productJson(p);
            items.put(new JSONObject().put("key", line.key).put("id", line.productId).put("quantity", line.quantity)
                    .put("name", p.getString("name")).put("sku", p.getString("sku")).put("prices", product.get("prices"))
                    .put("totals", new JSONObject().put("line_subtotal", Long.toString(lineSubtotal))
                            .put("line_subtotal_tax", Long.toString((lineSubtotal * rate + 50) / 100))
                            .put("line_total", Long.toString(lineTotal)).put("line_total_tax", Long.toString(lineTax))
                            .put("currency_code", "INR"))
                    .put("images", product.get("images")).put("extensions", product.get("extensions")));
        }
        long shipping = lines.isEmpty() ? 0 : settings.getJSONObject("shipping").getLong("price");
        JSONArray taxLines = new JSONArray();
        if (cgst + sgst > 0) {
            taxLines.put(new JSONObject().put("name", "CGST").put("price", Long.toString(cgst)).put("rate", gst / 2 + "%"));
            taxLines.put(new JSONObject().put("name", "SGST").put("price", Long.toString(sgst)).put("rate", gst / 2 + "%"));
        }
        JSONArray couponJson = new JSONArray();
        for (String code : codes) {
            couponJson.put(new JSONObject().put("code", code).put("discount_type", "percent")
                    .put("totals", new JSONObject().put("total_discount", Long.toString(discount / codes.size()))));
        }
        JSONObject totals = new JSONObject().put("subtotal", Long.toString(subtotal)).put("total_items", Long.toString(subtotal))
                .put("total_discount", Long.toString(discount)).put("total_shipping", Long.toString(shipping))
                .put("total_tax", Long.toString(cgst + sgst)).put("total_price", Long.toString(net + cgst + sgst + shipping))
                .put("tax_lines", taxLines).put("currency_code", "INR").put("currency_minor_unit", 2);
        return new JSONObject().put("items", items).put("coupons", couponJson).put("totals", totals);
    }

    private JSONObject cartJson(Cart cart) throws JSONException {
        JSONObject out = priced(cart.lines, cart.coupons);
        int count = 0;
        for (Line line : cart.lines) count += line.quantity;
        JSONArray rates = new JSONArray();
        if (!cart.lines.isEmpty()) {
            JSONObject flat = settings.getJSONObject("shipping");
            rates.put(new JSONObject().put("package_id", 0).put("name", "Shipment 1").put("shipping_rates", new JSONArray()
                    .put(new JSONObject().put("rate_id", flat.getString("rate_id")).put("name", flat.getString("name"))
                            .put("price", Long.toString(flat.getLong("price"))).put("selected", true))));
        }
        JSONArray methods = new JSONArray();
        for (Iterator<String> m = settings.getJSONObject("payment_methods").keys(); m.hasNext(); ) methods.put(m.next());
        return out.put("items_count", count).put("needs_shipping", !cart.lines.isEmpty()).put("needs_payment", !cart.lines.isEmpty())
                .put("shipping_rates", rates).put("payment_methods", methods)
                .put("billing_address", cart.billing).put("shipping_address", cart.shipping).put("errors", new JSONArray());
    }

    private Reply checkout(Request req, Cart cart, JSONObject body) throws JSONException {
        if (cart.lines.isEmpty()) return error(400, "woocommerce_rest_cart_empty", "Cannot create order from empty cart.");
        String method = body.optString("payment_method");
        if (!settings.getJSONObject("payment_methods").has(method)) return error(400,
                "woocommerce_rest_checkout_invalid_payment_method", "Please select a payment method.");
        mergeAddress(cart.billing, body.optJSONObject("billing_address"));
        mergeAddress(cart.shipping, body.optJSONObject("shipping_address"));
        int customerId = customerId(req);
        Order order = newOrder(nextOrderId++, "wc_order_" + random(13), customerId, new ArrayList<>(cart.lines),
                new ArrayList<>(cart.coupons), cart.billing, cart.shipping, method, body.optString("customer_note"));
        if (customerId != 0) {
            customers.get(customerId).put("billing", order.json.get("billing_address")).put("shipping", order.json.get("shipping_address"));
        }
        cart.lines.clear();
        cart.coupons.clear();
        JSONObject j = order.json;
        boolean cod = method.equals("cod");
        return json(200, new JSONObject().put("order_id", j.getInt("id")).put("status", j.getString("status"))
                .put("order_key", order.key).put("order_number", j.getString("number")).put("customer_id", order.customerId)
                .put("payment_method", method).put("billing_address", j.get("billing_address"))
                .put("shipping_address", j.get("shipping_address"))
                .put("payment_result", new JSONObject().put("payment_status", cod ? "success" : "pending")
                        .put("payment_details", new JSONArray())
                        .put("redirect_url", site + "/checkout/order-received/" + j.getInt("id") + "/?key=" + order.key)));
    }

    private Order newOrder(int id, String key, int customerId, List<Line> lines, List<String> codes,
                           JSONObject billing, JSONObject shipping, String method, String note) throws JSONException {
        Order order = new Order();
        order.key = key;
        order.customerId = customerId;
        JSONObject b = emptyAddress(), s = emptyAddress();
        mergeAddress(b, billing);
        mergeAddress(s, shipping);
        order.json = priced(lines, codes).put("id", id).put("number", String.valueOf(id))
                .put("status", method.equals("cod") ? "processing" : "pending")
                .put("date_created", now())
                .put("payment_method", method).put("payment_method_title", settings.getJSONObject("payment_methods").getString(method))
                .put("transaction_id", "").put("customer_note", note).put("billing_address", b).put("shipping_address", s);
        orders.put(id, order);
        return order;
    }

    /** Null when the request may see the order: it names the order's key, or comes from its owner. */
    Reply orderAccess(Request req, Order order) throws JSONException {
        if (order == null) return error(404, "woocommerce_rest_invalid_order", "Invalid order ID.");
        if (order.key.equals(req.query.get("key")) || (order.customerId != 0 && order.customerId == customerId(req))) return null;
        return error(401, "woocommerce_rest_invalid_order", "This order belongs to a different customer or the order key is invalid.");
    }

    // ---------------------------------------------------------------- Site routes

    private JSONObject reels() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject reel : list(reels)) {
            JSONObject p = products.get(reel.getInt("product_id"));
            JSONObject product = productJson(p);
            boolean canAdd = product.getBoolean("is_in_stock");
            String video = reel.getString("video");
            JSONObject r = new JSONObject().put("id", reel.getString("id")).put("title", reel.getString("title"))
                    .put("video", video.isEmpty() ? "" : site + video).put("product_id", p.getInt("id"))
                    .put("product_name", p.getString("name")).put("price", Long.toString(p.getLong("price")))
                    .put("regular_price", Long.toString(p.getLong("regular_price")))
                    .put("price_text", rupees(p.getLong("price"))).put("mrp_text", "M.R.P. " + rupees(p.getLong("regular_price")))
                    .put("product_url", product.getString("permalink"))
                    .put("product_image", product.getJSONArray("images").getJSONObject(0).getString("thumbnail"))
                    .put("can_add", canAdd).put("button", canAdd ? "Add to Cart" : "View Product");
            if (reel.has("poster")) r.put("poster", site + reel.getString("poster"));
            out.put(r);
        }
        return new JSONObject().put("reels", out);
    }

    private static String rupees(long paise) {
        return "\u20b9" + String.format(Locale.US, paise % 100 == 0 ? "%,.0f" : "%,.2f", paise / 100.0);
    }

    private Reply tracking(Request req, String id) throws JSONException {
        Order order = id.matches("\\d+") ? orders.get(Integer.parseInt(id)) : null;
        Reply refused = orderAccess(req, order);
        if (refused != null) return refused;
        return json(200, new JSONObject().put("order_id", order.json.getInt("id")).put("tracking", new JSONObject()
                .put("courier_name", order.courier).put("tracking_number", order.trackingNumber)
                .put("tracking_url", order.trackingUrl).put("status", order.json.getString("status"))));
    }

    private Reply razorpayOrder(Request req) throws JSONException {
        JSONObject body = req.json();
        Order order = orders.get(body.optInt("order_id"));
        if (order == null || !order.key.equals(body.optString("order_key")))
            return error(403, "invalid_order", "Invalid order or order key.");
        JSONObject j = order.json;
        if (!j.getString("payment_method").equals("razorpay") || !j.getString("status").equals("pending"))
            return error(400, "not_payable", "This order is not awaiting a Razorpay payment.");
        order.razorpayOrderId = "order_" + random(14);
        JSONObject billing = j.getJSONObject("billing_address");
        return json(200, new JSONObject().put("key_id", settings.getString("razorpay_key_id"))
                .put("razorpay_order_id", order.razorpayOrderId)
                .put("amount", Long.parseLong(j.getJSONObject("totals").getString("total_price"))).put("currency", "INR")
                .put("order_number", j.getString("number"))
                .put("name", (billing.getString("first_name") + " " + billing.getString("last_name")).trim())
                .put("email", billing.getString("email")).put("phone", billing.getString("phone")));
    }

    /** The billing stand-in never sees a payment made: it always answers unpaid. */
    private Reply razorpayVerify(Request req) throws JSONException {
        JSONObject body = req.json();
        Order order = orders.get(body.optInt("order_id"));
        if (order == null || !order.key.equals(body.optString("order_key"))
                || order.razorpayOrderId.isEmpty() || !order.razorpayOrderId.equals(body.optString("razorpay_order_id")))
            return error(400, "invalid_payment", "Unknown order or Razorpay order.");
        return json(200, new JSONObject().put("verified", false).put("status", order.json.getString("status"))
                .put("payment_id", ""));
    }

    /** The logged-in customer's orders, newest first, with flat minor-unit amounts. */
    private Reply myOrders(Request req) throws JSONException {
        int customerId = customerId(req);
        if (customerId == 0) return error(401, "rest_not_logged_in", "You are not currently logged in.");
        List<Order> mine = new ArrayList<>();
        for (Order o : orders.values()) if (o.customerId == customerId) mine.add(0, o);
        mine.sort((a, b) -> b.json.optString("date_created").compareTo(a.json.optString("date_created")));
        JSONArray out = new JSONArray();
        for (Order o : mine) {
            JSONObject j = o.json, totals = j.getJSONObject("totals");
            JSONArray taxLines = new JSONArray(), items = new JSONArray();
            for (JSONObject t : list(totals.getJSONArray("tax_lines"))) {
                taxLines.put(new JSONObject().put("name", t.getString("name")).put("total_minor", Long.parseLong(t.getString("price"))));
            }
            boolean nonGst = false, gst = false;
            for (JSONObject item : list(j.getJSONArray("items"))) {
                boolean lineNonGst = item.getJSONObject("extensions").getJSONObject("aadiveer_split_payments").getBoolean("non_gst");
                nonGst |= lineNonGst;
                gst |= !lineNonGst;
                JSONObject lineTotals = item.getJSONObject("totals");
                items.put(new JSONObject().put("name", item.getString("name")).put("quantity", item.getInt("quantity"))
                        .put("total_minor", Long.parseLong(lineTotals.getString("line_total")))
                        .put("subtotal_minor", Long.parseLong(lineTotals.getString("line_subtotal")))
                        .put("sku", item.getString("sku")).put("non_gst", lineNonGst)
                        .put("image", item.getJSONArray("images").getJSONObject(0).getString("thumbnail")));
            }
            out.put(new JSONObject().put("id", j.getInt("id")).put("number", j.getString("number"))
                    .put("status", j.getString("status")).put("date", j.getString("date_created"))
                    .put("total_minor", Long.parseLong(totals.getString("total_price")))
                    .put("subtotal_minor", Long.parseLong(totals.getString("subtotal")))
                    .put("tax_minor", Long.parseLong(totals.getString("total_tax")))
                    .put("shipping_minor", Long.parseLong(totals.getString("total_shipping")))
                    .put("discount_minor", Long.parseLong(totals.getString("total_discount")))
                    .put("payment_method", j.getString("payment_method")).put("payment_method_title", j.getString("payment_method_title"))
                    .put("transaction_id", j.getString("transaction_id")).put("customer_note", j.getString("customer_note"))
                    .put("courier_name", o.courier).put("tracking_number", o.trackingNumber).put("tracking_url", o.trackingUrl)
                    .put("has_non_gst", nonGst).put("only_non_gst", nonGst && !gst)
                    .put("billing", j.get("billing_address")).put("shipping", j.get("shipping_address"))
                    .put("tax_lines", taxLines).put("items", items));
        }
        return json(200, new JSONObject().put("orders", out));
    }

    // ---------------------------------------------------------------- Accounts

    private JSONObject userJson(JSONObject c) throws JSONException {
        // email is always sent; the WordPress users route includes it only in the edit context.
        return new JSONObject().put("id", c.getInt("id")).put("name", c.getString("display_name"))
                .put("slug", c.getString("username")).put("email", c.getString("email"))
                .put("link", site + "/author/" + c.getString("username") + "/");
    }

    private Reply usersMe(Request req) throws JSONException {
        JSONObject customer = customers.get(customerId(req));
        if (customer == null) return error(401, "rest_not_logged_in", "You are not currently logged in.");
        if (req.method.equals("POST")) {
            String name = req.json().optString("name").trim();
            if (name.isEmpty()) return error(400, "rest_invalid_param", "Invalid parameter(s): name");
            customer.put("display_name", name);
        }
        return json(200, userJson(customer));
    }

    /**
     * A review on a product as a WordPress comment: a customer's is approved, a guest's held. A
     * rating outside 1 to 5 is refused as an invalid meta value.
     */
    private Reply comment(Request req) throws JSONException {
        JSONObject body = req.json();
        JSONObject product = products.get(body.optInt("post"));
        JSONObject content = body.optJSONObject("content");
        String text = content == null ? "" : content.optString("raw").trim();
        JSONObject meta = body.optJSONObject("meta");
        int rating = meta == null ? 0 : meta.optInt("rating", 0);
        if (product == null) return error(400, "rest_comment_invalid_post_id", "Sorry, you are not allowed to create this comment without a post.");
        if (text.isEmpty()) return error(400, "rest_comment_content_invalid", "Invalid comment content.");
        if (meta != null && (rating < 1 || rating > 5)) return json(400, new JSONObject().put("code", "rest_invalid_param")
                .put("message", "Invalid parameter(s): meta").put("data", new JSONObject().put("status", 400)
                        .put("params", new JSONObject().put("meta", "meta.rating is not between 1 and 5."))));
        // A guest's review is stored with status hold; by default the WordPress REST API refuses a
        // comment from a request with no logged-in user, with a 401.
        JSONObject customer = customers.get(customerId(req));
        JSONObject review = new JSONObject().put("id", nextReviewId++).put("product_id", product.getInt("id"))
                .put("reviewer", customer != null ? customer.getString("display_name") : body.optString("author_name"))
                .put("rating", rating).put("review", html(text))
                .put("date_created", now())
                .put("status", customer != null ? "approved" : "hold");
        reviews.add(review);
        return json(201, new JSONObject().put("id", review.getInt("id")).put("post", product.getInt("id"))
                .put("author_name", review.getString("reviewer")).put("status", review.getString("status"))
                .put("date", review.getString("date_created"))
                .put("content", new JSONObject().put("rendered", "<p>" + review.getString("review") + "</p>"))
                .put("meta", new JSONObject().put("rating", rating)));
    }

    private JSONObject customerByLogin(String login) throws JSONException {
        for (JSONObject c : customers.values()) {
            if (c.getString("username").equalsIgnoreCase(login) || c.getString("email").equalsIgnoreCase(login)) return c;
        }
        return null;
    }

    /** A redirect that starts a session for the customer with the two auth cookies. */
    private Reply signedIn(JSONObject customer, String location) throws JSONException {
        String token = random(32);
        sessions.put(token, customer.getInt("id"));
        // The cookie holds username, expiry and token, with no HMAC, and the expiry is always
        // 1209600 seconds (14 days) ahead; WordPress adds an HMAC and uses 2 days unless
        // remember-me was ticked.
        String value = customer.getString("username") + "%7C" + (System.currentTimeMillis() / 1000 + 1209600) + "%7C" + token;
        return new Reply(302, "", "text/html; charset=UTF-8").header("Location", location)
                .header("Set-Cookie", "wordpress_sec_" + md5(site) + "=" + value + "; path=/wp-admin; HttpOnly")
                .header("Set-Cookie", "wordpress_logged_in_" + md5(site) + "=" + value + "; path=/; HttpOnly");
    }

    private Reply login(Request req) throws JSONException {
        Map<String, String> form = req.form();
        String login = form.getOrDefault("log", "").trim();
        JSONObject customer = customerByLogin(login);
        String error;
        if (login.isEmpty()) error = "<strong>Error:</strong> The username field is empty.";
        else if (customer == null && login.contains("@")) error = "Unknown email address. Check again or try your username.";
        else if (customer == null) error = "<strong>Error:</strong> The username <strong>" + html(login)
                + "</strong> is not registered on this site. If you are unsure of your username, try your email address instead.";
        else if (!customer.getString("password").equals(form.get("pwd"))) error = "<strong>Error:</strong> The password you entered for the "
                + (login.contains("@") ? "email address" : "username") + " <strong>" + html(login)
                + "</strong> is incorrect. <a href=\"" + site + "/my-account/lost-password/\">Lost your password?</a>";
        else return signedIn(customer, form.getOrDefault("redirect_to", site + "/my-account/"));
        return page("Log In", "<div id=\"login_error\" class=\"notice notice-error\"><p>" + error + "</p></div>"
                + "<form name=\"loginform\" id=\"loginform\" action=\"" + site + "/wp-login.php\" method=\"post\">"
                + "<input type=\"text\" name=\"log\" value=\"" + html(login) + "\"><input type=\"password\" name=\"pwd\" value=\"\">"
                + "<input type=\"submit\" name=\"wp-submit\" value=\"Log In\"></form>");
    }

    private Reply myAccount(Request req, String sub) throws JSONException {
        JSONObject customer = customers.get(customerId(req));
        if (req.method.equals("POST") && sub.isEmpty() && "register".equals(req.query.get("action"))) return register(req);
        if (sub.equals("lost-password/")) return lostPassword(req);
        if (customer == null) return loggedOut("");
        if (sub.isEmpty()) {
            String name = html(customer.getString("display_name"));
            return page("My account", "<p>Hello <strong>" + name + "</strong> (not <strong>" + name + "</strong>? <a href=\""
                    + site + "/my-account/customer-logout/?_wpnonce=" + nonce() + "\">Log out</a>)</p>"
                    + "<p>From your account dashboard you can view your recent orders, manage your addresses and edit your account details.</p>");
        }
        if (sub.equals("edit-account/")) {
            return page("Account details", "<form class=\"woocommerce-EditAccountForm edit-account\" method=\"post\">"
                    + input("account_first_name", customer.getString("first_name"))
                    + input("account_last_name", customer.getString("last_name"))
                    + input("account_display_name", customer.getString("display_name"))
                    + input("account_email", customer.getString("email")) + "</form>");
        }
        if (sub.equals("edit-address/billing/") || sub.equals("edit-address/shipping/")) {
            String type = sub.substring("edit-address/".length(), sub.length() - 1);
            JSONObject address = customer.getJSONObject(type);
            StringBuilder form = new StringBuilder("<form method=\"post\">");
            for (String key : ADDRESS_KEYS) {
                String value = address.optString(key, "");
                if (key.equals("state") || key.equals("country")) {
                    form.append("<select name=\"").append(type).append('_').append(key).append("\" id=\"").append(type).append('_')
                            .append(key).append("\"><option value=\"\">Select an option\u2026</option>");
                    if (!value.isEmpty()) form.append("<option value=\"").append(html(value)).append("\" selected=\"selected\">")
                            .append(html(value)).append("</option>");
                    form.append("</select>");
                } else if (!key.equals("email") || type.equals("billing")) {
                    form.append(input(type + "_" + key, value));
                }
            }
            return page("Addresses", form.append("</form>").toString());
        }
        return page("My account", "<p>Page not found.</p>");
    }

    /** The logged-out My Account page: the login form and the register form with a fresh nonce. */
    private Reply loggedOut(String notice) {
        return page("My account", notice
                + "<h2>Login</h2><form class=\"woocommerce-form woocommerce-form-login login\" method=\"post\">"
                + input("username", "") + "<input type=\"password\" name=\"password\" id=\"password\" />"
                + hidden("woocommerce-login-nonce", nonce()) + "</form>"
                + "<h2>Register</h2><form method=\"post\" class=\"woocommerce-form woocommerce-form-register register\">"
                + input("username", "") + input("email", "") + "<input type=\"password\" name=\"password\" id=\"reg_password\" />"
                + hidden("woocommerce-register-nonce", nonce()) + hidden("_wp_http_referer", "/my-account/")
                + "<button type=\"submit\" name=\"register\" value=\"Register\">Register</button></form>");
    }

    private Reply register(Request req) throws JSONException {
        Map<String, String> form = req.form();
        if (!formNonces.contains(form.get("woocommerce-register-nonce"))) return loggedOut("");
        String username = form.getOrDefault("username", "").trim(), email = form.getOrDefault("email", "").trim();
        String error = null;
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error = "Please provide a valid email address.";
        else if (customerByLogin(email) != null) error = "An account is already registered with your email address. "
                + "<a href=\"#\" class=\"showlogin\">Please log in.</a>";
        else if (username.isEmpty() || !username.matches("[A-Za-z0-9 _.@-]+")) error = "Please enter a valid account username.";
        else if (customerByLogin(username) != null) error = "An account is already registered with that username. Please choose another.";
        else if (form.getOrDefault("password", "").isEmpty()) error = "Please enter an account password.";
        if (error != null) return loggedOut(errorList(error));
        JSONObject customer = new JSONObject().put("id", nextCustomerId++).put("username", username).put("email", email)
                .put("password", form.get("password")).put("first_name", "").put("last_name", "").put("display_name", username)
                .put("billing", emptyAddress()).put("shipping", emptyAddress());
        customers.put(customer.getInt("id"), customer);
        return signedIn(customer, site + "/my-account/");
    }

    private Reply lostPassword(Request req) throws JSONException {
        String form = "<form method=\"post\" class=\"woocommerce-ResetPassword lost_reset_password\">" + input("user_login", "")
                + hidden("wc_reset_password", "true") + hidden("woocommerce-lost-password-nonce", nonce())
                + hidden("_wp_http_referer", "/my-account/lost-password/") + "</form>";
        if (req.method.equals("GET")) {
            return page("Lost password", "true".equals(req.query.get("reset-link-sent"))
                    ? "<div class=\"woocommerce-message\" role=\"alert\">Password reset email has been sent.</div><p>A password reset "
                    + "email has been sent to the email address on file for your account, but may take several minutes to show up in "
                    + "your inbox.</p>" : form);
        }
        Map<String, String> fields = req.form();
        if (!formNonces.contains(fields.get("woocommerce-lost-password-nonce"))) return page("Lost password", form);
        String login = fields.getOrDefault("user_login", "").trim();
        String error = null;
        if (login.isEmpty()) error = "Enter a username or email address.";
        else if (customerByLogin(login) == null) error = "Invalid username or email.";
        if (error != null) return page("Lost password", errorList(error) + form);
        // No reset email is sent; the request only redirects to the confirmation page, while
        // WooCommerce also mails a reset link.
        return new Reply(302, "", "text/html; charset=UTF-8").header("Location", "/my-account/lost-password/?reset-link-sent=true");
    }

    /**
     * Nonces are random strings kept for the life of the server in one set shared by every form,
     * so any nonce issued on any page passes every form check; WordPress nonces are bound to an
     * action and a user and they expire.
     */
    private String nonce() {
        String nonce = random(10);
        formNonces.add(nonce);
        return nonce;
    }

    private static String errorList(String error) {
        return "<ul class=\"woocommerce-error\" role=\"alert\"><li><strong>Error:</strong> " + error + "</li></ul>";
    }

    private static String input(String name, String value) {
        return "<input type=\"text\" class=\"input-text\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + html(value) + "\" />";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + html(value) + "\" />";
    }

    private static Reply page(String title, String content) {
        return new Reply(200, "<!DOCTYPE html>\n<html><head><title>" + title + " \u2013 Vantora</title></head><body>"
                + "<div class=\"woocommerce\">" + content + "</div></body></html>", "text/html; charset=UTF-8");
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- helpers

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /** The current time as the store writes dates, for example 2026-12-18T06:11:29. */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
    }

    static String random(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
