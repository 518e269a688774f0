/*
 * Stand-in for the WooCommerce store the app talks to, which can't be had here: a small HTTP server
 * on 127.0.0.1 (a free port) with the Store API routes, the site's reels, tracking and in-app
 * Razorpay routes. Its state is seeded from stubs/store.json and kept in memory; every reply is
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
    private int nextOrderId = 5001;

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
        return error(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    static Reply json(int status, Object body) {
        return new Reply(status, body.toString(), "application/json; charset=UTF-8");
    }

    static Reply error(int status, String code, String message) throws JSONException {
        return json(status, new JSONObject().put("code", code).put("message", message)
                .put("data", new JSONObject().put("status", status)));
    }

    /** The customer the request acts for, or 0 for a guest. */
    int customerId(Request req) { return 0; }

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
            Reply reply;
            if (get && route.equals("cart")) reply = json(200, cartJson(cart));
            else if (!req.method.equals("POST") || route.equals("cart")) reply = error(404, "rest_no_route", "No route was found matching the URL and request method.");
            else if (!cart.nonce.equals(req.header("Nonce"))) reply = error(401, "woocommerce_rest_missing_nonce",
                    "Missing the Nonce header. This endpoint requires a valid nonce.");
            else reply = cartChange(req, route, cart);
            return reply.header("Cart-Token", cart.token).header("Nonce", cart.nonce);
        }
        return error(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    private JSONArray productList(Request req) throws JSONException {
        String category = req.query.get("category");
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject p : products.values()) {
            if (category == null || inCategory(p, category)) matching.add(p);
        }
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
                return error(404, "rest_no_route", "No route was found matching the URL and request method.");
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
        for (String code : codes) percentOff += coupons.get(code);
        int gst = settings.getInt("gst_percent");
        long subtotal = 0, discount = 0, cgst = 0, sgst = 0, net = 0;
        JSONArray items = new JSONArray();
        for (Line line : lines) {
            JSONObject p = products.get(line.productId);
            long lineSubtotal = p.getLong("price") * line.quantity;
            long lineDiscount = (lineSubtotal * percentOff + 50) / 100;
            long lineTotal = lineSubtotal - lineDiscount;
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
        Order order = newOrder(nextOrderId++, "wc_order_" + random(13), customerId(req), new ArrayList<>(cart.lines),
                new ArrayList<>(cart.coupons), cart.billing, cart.shipping, method, body.optString("customer_note"));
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
                .put("date_created", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()))
                .put("payment_method", method).put("payment_method_title", settings.getJSONObject("payment_methods").getString(method))
                .put("transaction_id", "").put("customer_note", note).put("billing_address", b).put("shipping_address", s);
        orders.put(id, order);
        return order;
    }

    /** Null when the request may see the order: it names the order's key. */
    Reply orderAccess(Request req, Order order) throws JSONException {
        if (order == null) return error(404, "woocommerce_rest_invalid_order", "Invalid order ID.");
        if (order.key.equals(req.query.get("key"))) return null;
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

    // ---------------------------------------------------------------- helpers

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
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
