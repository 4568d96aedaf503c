// Stand-in for the RD Home shop backend, which these machines do not have: it replaces the shop's
// PHP API that ApiService calls (https://furniture-shop.example/api/*.php) and the Firebase Realtime
// Database tree that backend writes for live inquiry chat (inquiries/<id>/messages, /status).
//
// A small HTTP server (JDK HttpServer, Gson, OkHttp's MultipartReader) on 127.0.0.1 and a free
// port, with real in-memory state seeded from seed.json next to this file: what one call changes,
// the next call sees. It checks passwords and emailed codes (the "emails" are printed to the log),
// keeps carts, saved items, holds (stock taken and given back, strikes for expired holds, a 30-day
// cooldown after three), reservations with their proof images, chat messages and unread marks,
// and each user's FCM token. Images, QR codes and 3D models are placeholder files served from the
// same server by absolute URL. The tree is served REST style: GET /firebase/<path>.json.
//
// Seeded accounts (email / password):
//   maria@rdhome.test / maria123  verified, phone and address (id 1; has cart, saved item, inquiries, reservations)
//   jose@rdhome.test  / jose123   verified, no phone and no address (id 2; CompleteProfileActivity)
//   carlo@rdhome.test / carlo123  banned, with a ban reason (id 3)
//   ana@rdhome.test   / ana123    verified, phone, no address (id 4)
//   liza@rdhome.test  / liza123   signed up, not verified yet (id 5)
//
// For tests and StartApp: start() / stop() / baseUrl(); the shop's side: adminReplyInquiry,
// setInquiryStatus, adminReplyReservation, setReservationStatus, banUser; state: db() (one JsonArray
// per table; pushes the shop would send land in "notifications"), firebaseTree(), user(email),
// stock(productId, variantId), lastCode(email); advanceClock(seconds) moves the server's clock
// (hold expiry, code expiry, cooldowns); holdModelDownloads() / releaseModelDownloads() make 3D model
// downloads stop halfway until released (a slow link). Run alone: ShopServer.main starts it and prints the base URL.
package com.evlavo.rdhome.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

/**
 * An in-memory HTTP imitation of a shop API and of a read-only Realtime Database tree. handle
 * turns the query, URL-encoded form, flat JSON object or multipart body into one Req, then runs
 * route under the instance lock; expired holds give their stock back before each call. A refusal
 * is thrown as Fail and comes back as a JSON error body. Rows live in per-table JsonArrays loaded
 * from seed.json, while inquiry statuses and messages are also mirrored into the separate tree.
 * Other paths are served as placeholder PNG or glTF bytes, or as uploaded proof images.
 */
public class ShopServer {

    public static final int HOLD_SECONDS = 15 * 60;
    public static final int CODE_SECONDS = 10 * 60;
    public static final int MAX_STRIKES = 3;
    public static final int COOLDOWN_DAYS = 30;

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A 1x1 PNG: every image and QR code of the shop. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonObject db;
    private final JsonObject tree = new JsonObject();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> models = new HashSet<>();
    private final Random random = new Random();
    private long clockOffset;
    private volatile CountDownLatch modelGate;

    private ShopServer() throws IOException {
        db = loadSeed();
        for (JsonObject p : rows("products")) {
            if (str(p, "model") != null) models.add(str(p, "model"));
            for (JsonObject v : objects(p.getAsJsonArray("variants"))) {
                if (str(v, "model") != null) models.add(str(v, "model"));
            }
        }
        for (JsonObject r : rows("reservations")) uploads.put(str(r, "proof_image"), PNG);
        for (JsonObject inquiry : rows("inquiries")) treeInquiry(num(inquiry, "inquiryid")).addProperty("status", str(inquiry, "status"));
        for (JsonObject m : rows("messages")) {
            if (num(m, "inquiryid") > 0) writeTreeMessage(m);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    // ── Starting, stopping, and what tests and StartApp use ──────────────────────────────────

    /** Starts a fresh server and points the app at it (rdhome.base_url, rdhome.firebase_url). */
    public static ShopServer start() {
        try {
            ShopServer server = new ShopServer();
            server.http.start();
            System.setProperty("rdhome.base_url", server.baseUrl());
            System.setProperty("rdhome.firebase_url", server.baseUrl() + "firebase");
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("ShopServer could not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ShopServer server = start();
        System.out.println("RD Home shop backend replacement at " + server.baseUrl()
                + " (Firebase tree at " + server.baseUrl() + "firebase/<path>.json)");
        System.out.println("Accounts: maria@rdhome.test/maria123, jose@rdhome.test/jose123 (no phone), "
                + "carlo@rdhome.test/carlo123 (banned), ana@rdhome.test/ana123 (no address), liza@rdhome.test/liza123 (unverified)");
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The live state, one JsonArray per table (users, products, carts, holds, reservations, messages, codes...). */
    public JsonObject db() {
        return db;
    }

    /** The live Realtime Database tree. */
    public JsonObject firebaseTree() {
        return tree;
    }

    /** The last code "emailed" to this address (sign-up verification or password reset), or null. */
    public synchronized String lastCode(String email) {
        String code = null;
        for (JsonObject c : rows("codes")) {
            if (str(c, "email").equalsIgnoreCase(email.trim())) code = str(c, "code");
        }
        return code;
    }

    /** Moves the server's clock forward: hold expiry, code expiry and cooldowns follow it. */
    public synchronized void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    /** The server's now, in epoch seconds. */
    public synchronized long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public synchronized JsonObject user(String email) {
        return find("users", u -> str(u, "email").equalsIgnoreCase(email.trim()));
    }

    /** Stock that can be reserved now for a variant (variantId 0: a product without variants). */
    public synchronized int stock(int productId, int variantId) {
        releaseExpiredHolds();
        return num(stockHolder(product(productId), variantId), "stock");
    }

    public synchronized void banUser(int userId, String reason) {
        JsonObject u = userById(userId);
        u.addProperty("is_banned", true);
        u.addProperty("ban_reason", reason);
    }

    /** The shop answers in an inquiry's chat; returns the message id. */
    public synchronized int adminReplyInquiry(int inquiryId, String text) {
        JsonObject inquiry = require(find("inquiries", "inquiryid", inquiryId), "Inquiry not found");
        JsonObject m = addMessage(inquiryId, 0, "admin", text);
        notifyUser(num(inquiry, "userid"), "inquiry", "inquiryid", inquiryId, "New reply to your inquiry", text);
        return num(m, "messageid");
    }

    /** Pending, In Progress, Resolved or Closed; written to the tree too. */
    public synchronized void setInquiryStatus(int inquiryId, String status) {
        JsonObject inquiry = require(find("inquiries", "inquiryid", inquiryId), "Inquiry not found");
        inquiry.addProperty("status", status);
        treeInquiry(inquiryId).addProperty("status", status);
        notifyUser(num(inquiry, "userid"), "inquiry", "inquiryid", inquiryId, "Inquiry " + status, "Your inquiry is now " + status + ".");
    }

    /** The shop answers in a reservation's chat; returns the message id. */
    public synchronized int adminReplyReservation(int reservationId, String text) {
        JsonObject r = require(find("reservations", "reservationid", reservationId), "Reservation not found");
        JsonObject m = addMessage(0, reservationId, "admin", text);
        notifyUser(num(r, "userid"), "reservation", "reservationid", reservationId, "New message about your reservation", text);
        return num(m, "messageid");
    }

    /**
     * Pending, Approved, Completed, Cancelled, Denied or Expired. Moving to Cancelled, Denied or
     * Expired gives the stock back; Approved stamps the approval time; Completed marks it paid.
     */
    public synchronized void setReservationStatus(int reservationId, String status) {
        JsonObject r = require(find("reservations", "reservationid", reservationId), "Reservation not found");
        if (isClosedReservation(status) && !isClosedReservation(str(r, "status"))) returnReservationStock(r);
        r.addProperty("status", status);
        if ("Approved".equalsIgnoreCase(status)) r.addProperty("approved_datetime", stamp(now()));
        if ("Completed".equalsIgnoreCase(status)) {
            r.addProperty("amount_paid", dbl(r, "total_amount"));
            r.addProperty("remaining_balance", 0);
        }
        notifyUser(num(r, "userid"), "reservation", "reservationid", reservationId,
                "Reservation " + status, "Your reservation " + reservationId + " is now " + status + ".");
    }

    /** A slow link for 3D models: from now on a model download sends its first half, then waits for releaseModelDownloads. */
    public void holdModelDownloads() {
        modelGate = new CountDownLatch(1);
    }

    public void releaseModelDownloads() {
        CountDownLatch gate = modelGate;
        modelGate = null;
        if (gate != null) gate.countDown();
    }

    // ── HTTP ─────────────────────────────────────────────────────────────────────────────────

    /** One request: parameters from the query, a form, a JSON body or a multipart body. */
    private static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> headers = new LinkedHashMap<>();

        boolean has(String name) {
            return params.containsKey(name);
        }

        String text(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        int num(String name) {
            try {
                return Integer.parseInt(text(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private static final Set<String> ANSWERED_IN_BODY = Set.of("add_to_cart.php", "request_reset_otp.php");

    /** An error answer: HTTP code and a JSON body with success false and the error text. */
    private static final class Fail extends RuntimeException {
        final int code;
        final JsonObject body = new JsonObject();

        Fail(int code, String error) {
            super(error);
            this.code = code;
            body.addProperty("success", false);
            body.addProperty("error", error);
        }

        Fail with(String key, Object value) {
            body.add(key, GSON.toJsonTree(value));
            return this;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!path.startsWith("/api/")) {
                serveFile(ex, path);
                return;
            }
            Req req = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), req);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), req);
            } else if (type != null && type.startsWith("application/json") && body.length > 0) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonPrimitive()) req.params.put(e.getKey(), e.getValue().getAsString());
                }
            } else if (type != null && type.startsWith("multipart/")) {
                parseMultipart(type, body, req);
            }
            String endpoint = path.substring("/api/".length());
            int code = 200;
            JsonElement answer;
            try {
                synchronized (this) {
                    releaseExpiredHolds();
                    answer = route(endpoint, req);
                }
            } catch (Fail f) {
                // These calls' callers read a refusal from an ordinary body, as the shop answers them.
                code = ANSWERED_IN_BODY.contains(endpoint) ? 200 : f.code;
                answer = f.body;
            } catch (RuntimeException e) {
                e.printStackTrace();
                code = 500;
                answer = new Fail(500, "Server error: " + e).body;
            }
            req.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            send(ex, code, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String rel = path.substring(1);
        byte[] data = null;
        String type = "application/octet-stream";
        // Only the path is read here, unlike the Firebase REST API. Query parameters such as auth,
        // shallow or orderBy, which Firebase honors, are ignored. The answer is always a single
        // JSON snapshot, even when the client asks for a text/event-stream. Any method, PUT, PATCH
        // and DELETE included, only reads and never writes.
        if (rel.startsWith("firebase")) {
            JsonElement value;
            synchronized (this) {
                value = treeAt(rel.substring("firebase".length()));
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
            return;
        } else if ((rel.startsWith("images/") || rel.startsWith("qr/")) && rel.endsWith(".png")) {
            data = PNG;
            type = "image/png";
        } else if (models.contains(rel)) {
            data = glb();
            type = "model/gltf-binary";
        } else {
            synchronized (this) {
                data = uploads.get(rel);
            }
            type = rel.endsWith(".png") ? "image/png" : "image/jpeg";
        }
        CountDownLatch gate = modelGate;
        if (data == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (gate != null && models.contains(rel)) {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data, 0, data.length / 2);
                out.flush();
                gate.await(10, TimeUnit.SECONDS);
                out.write(data, data.length / 2, data.length - data.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            send(ex, 200, type, data);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void parseForm(String raw, Req req) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            req.params.put(key, value);
        }
    }

    private static void parseMultipart(String type, byte[] body, Req req) throws IOException {
        MediaType mediaType = MediaType.parse(type);
        String boundary = mediaType == null ? null : mediaType.parameter("boundary");
        if (boundary == null) throw new Fail(400, "Missing multipart boundary");
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(new ByteArrayInputStream(body))), boundary)) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = dispositionParam(disposition, "name");
                String filename = dispositionParam(disposition, "filename");
                byte[] data = part.body().readByteArray();
                if (name == null) continue;
                if (filename != null) req.files.put(name, data);
                else req.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    private static String dispositionParam(String disposition, String key) {
        if (disposition == null) return null;
        Matcher m = Pattern.compile("(?:^|;)\\s*" + key + "=\"([^\"]*)\"").matcher(disposition);
        return m.find() ? m.group(1) : null;
    }

    private JsonElement route(String endpoint, Req r) {
        switch (endpoint) {
            // catalogue
            case "get_categories.php": return db.get("categories").deepCopy();
            case "get_products.php": return getProducts(r);
            case "get_product_detail.php": return productDetail(product(r.num("id")));
            case "get_product_colors.php": return productColors(r);
            case "get_product_model.php": return productModel(r);
            case "record_view.php": return recordView(r);
            case "get_recommendations.php": return recommendations(r);
            case "get_showcase_groups.php": return showcaseGroups();
            case "get_announcements.php": return announcements();
            case "get_terms.php": return terms();
            case "get_policy.php": return db.get("policy").deepCopy();
            case "get_payment_settings.php": return paymentSettings();
            // accounts
            case "login.php": return login(r);
            case "signup.php": return signup(r);
            case "verify_otp.php": return verifyOtp(r);
            case "resend_otp.php": return resendOtp(r);
            case "request_reset_otp.php": return requestResetOtp(r);
            case "verify_reset_otp.php": return verifyResetOtp(r);
            case "reset_password.php": return resetPassword(r);
            case "update_profile.php": return updateProfile(r);
            case "get_user_status.php": return userStatus(r);
            case "update_fcm_token.php": return updateFcmToken(r);
            // cart and saved items
            case "add_to_cart.php": return addToCart(r);
            case "get_cart.php": return cart(userById(r.num("userid")), null);
            case "update_cart_quantity.php": return updateCartQuantity(r);
            case "remove_from_cart.php": return removeFromCart(r);
            case "clear_cart.php": return clearCart(r);
            case "check_saved.php": return checkSaved(r);
            case "save_item.php": return saveItem(r);
            case "unsave_item.php": return unsaveItem(r);
            case "get_saved_items.php": return savedItems(r);
            // holds and reservations
            case "hold_reservation.php": return holdReservation(r);
            case "release_hold.php": return releaseHold(r);
            case "expire_hold.php": return expireHold(r);
            case "submit_reservation.php": return submitReservation(r);
            case "get_user_reservations.php": return userReservations(r);
            case "cancel_reservation.php": return cancelReservation(r);
            // messages and inquiries
            case "get_reservation_messages.php": return reservationMessages(r);
            case "send_reservation_message.php": return sendReservationMessage(r);
            case "get_inquiry_messages.php": return inquiryMessages(r);
            case "send_inquiry_message.php": return sendInquiryMessage(r);
            case "check_unread_messages.php": return unread(r);
            case "get_inquiry_categories.php": return db.get("inquiry_categories").deepCopy();
            case "submit_inquiry.php": return submitInquiry(r);
            case "get_user_inquiries.php": return userInquiries(r);
            default: throw new Fail(404, "Unknown endpoint: " + endpoint);
        }
    }

    // ── Catalogue ────────────────────────────────────────────────────────────────────────────

    private JsonArray getProducts(Req r) {
        List<JsonObject> list = new ArrayList<>(rows("products"));
        if (r.num("category_id") > 0) list.removeIf(p -> num(p, "categoryid") != r.num("category_id"));
        if (r.num("deals_only") == 1) list.removeIf(p -> !discountActive(p));
        if (r.num("new_arrivals") == 1) list.sort(Comparator.comparing((JsonObject p) -> str(p, "created_at")).reversed());
        if (r.num("limit") > 0 && list.size() > r.num("limit")) list = list.subList(0, r.num("limit"));
        return productRows(list);
    }

    private JsonArray productRows(List<JsonObject> products) {
        JsonArray out = new JsonArray();
        for (JsonObject p : products) out.add(productRow(p));
        return out;
    }

    /** A product as Product reads it: price range, total stock, thumbnail, variants, discount. */
    private JsonObject productRow(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("productid", num(p, "productid"));
        o.addProperty("variantid", 0);
        o.addProperty("name", str(p, "name"));
        o.addProperty("stock", String.valueOf(totalStock(p)));
        o.addProperty("thumbnail", url(first(p.getAsJsonArray("images"))));
        addPrices(o, p);
        o.add("variants", variantsJson(p));
        o.addProperty("model3d_path", url(firstModel(p)));
        return o;
    }

    private JsonObject productDetail(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("productid", num(p, "productid"));
        o.addProperty("name", str(p, "name"));
        JsonObject category = find("categories", "productcategoryid", num(p, "categoryid"));
        o.addProperty("category", category == null ? null : str(category, "category"));
        o.addProperty("description", str(p, "description"));
        o.addProperty("stock", String.valueOf(totalStock(p)));
        o.addProperty("length", str(p, "length"));
        o.addProperty("width", str(p, "width"));
        o.addProperty("height", str(p, "height"));
        JsonArray images = new JsonArray();
        for (JsonElement image : p.getAsJsonArray("images")) images.add(url(image.getAsString()));
        o.add("images", images);
        addPrices(o, p);
        o.add("variants", variantsJson(p));
        return o;
    }

    private void addPrices(JsonObject o, JsonObject p) {
        double min = Double.MAX_VALUE, max = 0;
        for (double price : prices(p)) {
            min = Math.min(min, price);
            max = Math.max(max, price);
        }
        o.addProperty("price", money(min));
        o.addProperty("min_price", money(min));
        o.addProperty("max_price", money(max));
        boolean discounted = discountActive(p);
        o.addProperty("is_discounted", discounted);
        if (discounted) {
            addDiscount(o, p);
            o.addProperty("discounted_price", money(discounted(p, min)));
            o.addProperty("discounted_min_price", money(discounted(p, min)));
            o.addProperty("discounted_max_price", money(discounted(p, max)));
        }
    }

    private void addDiscount(JsonObject o, JsonObject p) {
        JsonObject d = p.getAsJsonObject("discount");
        o.addProperty("discount_type", str(d, "type"));
        o.addProperty("discount_value", dbl(d, "value"));
        o.addProperty("discount_label", str(d, "label"));
        o.addProperty("discount_end", str(d, "end"));
    }

    private JsonArray variantsJson(JsonObject p) {
        JsonArray out = new JsonArray();
        for (JsonObject v : objects(p.getAsJsonArray("variants"))) out.add(variantJson(p, v));
        return out;
    }

    /** A variant as ProductColor reads it. */
    private JsonObject variantJson(JsonObject p, JsonObject v) {
        JsonObject o = new JsonObject();
        o.addProperty("variantid", num(v, "variantid"));
        o.addProperty("color", str(v, "color"));
        o.addProperty("hex_code", str(v, "hex_code"));
        o.addProperty("price", money(dbl(v, "price")));
        o.addProperty("stock", num(v, "stock"));
        JsonArray images = new JsonArray();
        for (JsonElement image : v.getAsJsonArray("images")) images.add(url(image.getAsString()));
        o.addProperty("image", url(first(v.getAsJsonArray("images"))));
        o.add("images", images);
        o.addProperty("model_url", url(str(v, "model")));
        o.addProperty("model3d_path", url(str(v, "model")));
        boolean discounted = discountActive(p);
        o.addProperty("is_discounted", discounted);
        if (discounted) {
            addDiscount(o, p);
            o.addProperty("discounted_price", money(discounted(p, dbl(v, "price"))));
        }
        return o;
    }

    private JsonArray productColors(Req r) {
        return variantsJson(product(r.num("productid")));
    }

    private JsonObject productModel(Req r) {
        JsonObject p = product(r.num("productid"));
        for (JsonObject v : objects(p.getAsJsonArray("variants"))) {
            if (str(v, "color").equalsIgnoreCase(r.text("color")) && str(v, "model") != null) {
                return object("model_url", url(str(v, "model")));
            }
        }
        if (str(p, "model") != null) return object("model_url", url(str(p, "model")));
        throw new Fail(404, "No 3D model is available for this color");
    }

    private JsonObject recordView(Req r) {
        JsonObject p = product(r.num("productid"));
        p.addProperty("views", num(p, "views") + 1);
        JsonObject view = object("productid", num(p, "productid"));
        view.addProperty("userid", r.num("userid"));
        view.addProperty("viewed_at", stamp(now()));
        db.getAsJsonArray("views").add(view);
        return ok("View recorded");
    }

    /**
     * Products of the categories the user has looked at come first, then the most viewed. Guests
     * (userid 0) get the most viewed.
     */
    private JsonArray recommendations(Req r) {
        Set<Integer> categories = new HashSet<>();
        for (JsonObject view : rows("views")) {
            if (r.num("userid") > 0 && num(view, "userid") == r.num("userid")) {
                categories.add(num(product(num(view, "productid")), "categoryid"));
            }
        }
        List<JsonObject> list = new ArrayList<>(rows("products"));
        list.sort(Comparator.comparing((JsonObject p) -> categories.contains(num(p, "categoryid")) ? 0 : 1)
                .thenComparing(p -> -num(p, "views")));
        int limit = r.num("limit") > 0 ? r.num("limit") : 8;
        return productRows(list.subList(0, Math.min(limit, list.size())));
    }

    private JsonArray showcaseGroups() {
        JsonArray out = new JsonArray();
        for (JsonObject g : rows("showcase_groups")) {
            JsonObject o = object("groupid", num(g, "groupid"));
            o.addProperty("title", str(g, "title"));
            o.addProperty("subtitle", str(g, "subtitle"));
            List<JsonObject> products = new ArrayList<>();
            for (JsonElement id : g.getAsJsonArray("productids")) products.add(product(id.getAsInt()));
            o.add("products", productRows(products));
            out.add(o);
        }
        return out;
    }

    private JsonArray announcements() {
        JsonArray out = new JsonArray();
        List<JsonObject> list = new ArrayList<>(rows("announcements"));
        list.removeIf(a -> !a.get("active").getAsBoolean());
        list.sort(Comparator.comparing((JsonObject a) -> str(a, "created_at")).reversed());
        for (JsonObject a : list) {
            JsonObject o = object("announcementid", num(a, "announcementid"));
            for (String key : new String[]{"title", "content", "start_date", "end_date", "created_at"}) o.addProperty(key, str(a, key));
            o.addProperty("image_url", url(str(a, "image")));
            out.add(o);
        }
        return out;
    }

    private JsonObject terms() {
        JsonObject o = db.getAsJsonObject("terms").deepCopy();
        o.addProperty("success", true);
        return o;
    }

    private JsonObject paymentSettings() {
        JsonObject o = db.getAsJsonObject("payment_settings").deepCopy();
        o.addProperty("qr_code_image", url(str(o, "qr_code_image")));
        return o;
    }

    // ── Accounts ─────────────────────────────────────────────────────────────────────────────

    private JsonObject login(Req r) {
        JsonObject u = find("users", x -> str(x, "email").equalsIgnoreCase(r.text("email")));
        if (u == null || !str(u, "password").equals(r.params.getOrDefault("password", ""))) {
            throw new Fail(401, "Invalid email or password.");
        }
        if (bool(u, "is_banned")) {
            throw new Fail(403, banMessage(u)).with("is_banned", true).with("ban_reason", str(u, "ban_reason"));
        }
        if (!bool(u, "verified")) {
            throw new Fail(403, "Please verify your email address first. Check your inbox for the code.").with("needs_verification", true);
        }
        JsonObject o = ok("Login successful");
        o.add("user", userJson(u));
        return o;
    }

    private JsonObject signup(Req r) {
        String email = r.text("email").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Please enter a valid email address.").with("field", "email");
        if (r.text("password").length() < 6) throw new Fail(400, "Password must be at least 6 characters.").with("field", "password");
        if (r.text("name").isEmpty()) throw new Fail(400, "Name is required.").with("field", "name");
        checkPhone(r.text("phone"), "phone");
        JsonObject u = user(email);
        if (u != null && bool(u, "verified")) throw new Fail(409, "An account with this email already exists.").with("field", "email");
        if (u == null) {
            u = object("userid", nextId("users", "userid"));
            u.addProperty("email", email);
            u.addProperty("verified", false);
            u.addProperty("is_banned", false);
            u.add("ban_reason", JsonNull.INSTANCE);
            u.addProperty("strikes", 0);
            u.addProperty("cooldown_until", 0);
            u.add("fcm_token", JsonNull.INSTANCE);
            db.getAsJsonArray("users").add(u);
        }
        u.addProperty("password", r.text("password"));
        u.addProperty("name", r.text("name"));
        u.addProperty("phone", r.text("phone"));
        u.addProperty("address", r.text("address").isEmpty() ? null : r.text("address"));
        sendCode(email, "verify");
        JsonObject o = ok("Account created. We sent a verification code to " + email + ".");
        o.add("user", userJson(u));
        return o;
    }

    private JsonObject verifyOtp(Req r) {
        JsonObject u = requireUserByEmail(r.text("email"));
        checkCode(u, "verify", r.text("otp_code"), true);
        u.addProperty("verified", true);
        JsonObject o = ok("Email verified. Welcome to RD Home!");
        o.add("user", userJson(u));
        return o;
    }

    private JsonObject resendOtp(Req r) {
        JsonObject u = requireUserByEmail(r.text("email"));
        if (bool(u, "verified")) throw new Fail(400, "This account is already verified.");
        sendCode(str(u, "email"), "verify");
        return ok("A new code was sent to " + str(u, "email") + ".");
    }

    private JsonObject requestResetOtp(Req r) {
        JsonObject u = requireUserByEmail(r.text("email"));
        sendCode(str(u, "email"), "reset");
        return ok("We sent a code to " + str(u, "email") + ".");
    }

    private JsonObject verifyResetOtp(Req r) {
        checkCode(requireUserByEmail(r.text("email")), "reset", r.text("otp_code"), false);
        return ok("Code verified.");
    }

    private JsonObject resetPassword(Req r) {
        JsonObject u = requireUserByEmail(r.text("email"));
        if (r.text("new_password").length() < 6) throw new Fail(400, "Password must be at least 6 characters.").with("field", "new_password");
        checkCode(u, "reset", r.text("otp_code"), true);
        u.addProperty("password", r.text("new_password"));
        return ok("Your password has been changed.");
    }

    private JsonObject updateProfile(Req r) {
        JsonObject u = userById(r.num("userid"));
        if (r.text("name").isEmpty()) throw new Fail(400, "Name is required.").with("field", "name");
        checkPhone(r.text("phone"), "phone");
        u.addProperty("name", r.text("name"));
        u.addProperty("phone", r.text("phone"));
        if (r.has("address")) u.addProperty("address", r.text("address").isEmpty() ? null : r.text("address"));
        return ok("Profile updated successfully.");
    }

    private JsonObject userStatus(Req r) {
        JsonObject u = userById(r.num("userid"));
        JsonObject o = ok(null);
        o.addProperty("is_banned", bool(u, "is_banned"));
        o.addProperty("ban_reason", str(u, "ban_reason"));
        o.addProperty("is_cooldown", inCooldown(u));
        o.addProperty("cooldown_until", inCooldown(u) ? stamp(u.get("cooldown_until").getAsLong()) : null);
        o.addProperty("strikes", num(u, "strikes"));
        return o;
    }

    private JsonObject updateFcmToken(Req r) {
        JsonObject u = userById(r.num("userid"));
        u.addProperty("fcm_token", r.text("fcm_token").isEmpty() ? null : r.text("fcm_token"));
        return ok(r.text("fcm_token").isEmpty() ? "Token cleared" : "Token saved");
    }

    private JsonObject userJson(JsonObject u) {
        JsonObject o = object("userid", num(u, "userid"));
        for (String key : new String[]{"name", "email", "phone", "address"}) o.addProperty(key, str(u, key));
        return o;
    }

    private void sendCode(String email, String purpose) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        JsonArray codes = db.getAsJsonArray("codes");
        for (int i = codes.size() - 1; i >= 0; i--) {
            JsonObject c = codes.get(i).getAsJsonObject();
            if (str(c, "email").equalsIgnoreCase(email) && str(c, "purpose").equals(purpose)) codes.remove(i);
        }
        JsonObject c = object("email", email);
        c.addProperty("purpose", purpose);
        c.addProperty("code", code);
        c.addProperty("expires_at", now() + CODE_SECONDS);
        codes.add(c);
        System.out.println("[ShopServer] email to " + email + ": your RD Home "
                + ("verify".equals(purpose) ? "verification" : "password reset") + " code is " + code + " (valid for 10 minutes)");
    }

    private void checkCode(JsonObject u, String purpose, String code, boolean consume) {
        JsonObject c = find("codes", x -> str(x, "email").equalsIgnoreCase(str(u, "email")) && str(x, "purpose").equals(purpose));
        if (c == null) throw new Fail(400, "No code was sent to this email. Please request a new one.");
        if (now() > c.get("expires_at").getAsLong()) throw new Fail(400, "This code has expired. Please request a new one.");
        if (!str(c, "code").equals(code)) throw new Fail(400, "Invalid code. Please check your email and try again.");
        if (consume) db.getAsJsonArray("codes").remove(c);
    }

    /** The rule of the app's ValidationUtils.isValidPhilippinePhone, checked again here. */
    private static void checkPhone(String phone, String field) {
        String cleaned = phone.replaceAll("[\\s\\-()]+", "");
        if (cleaned.startsWith("+639") && cleaned.length() == 13) cleaned = "09" + cleaned.substring(4);
        else if (cleaned.startsWith("639") && cleaned.length() == 12) cleaned = "09" + cleaned.substring(3);
        if (!cleaned.matches("09\\d{9}")) {
            throw new Fail(400, "Invalid Philippine phone number. Must be 11 digits starting with 09 (e.g. 09171234567)").with("field", field);
        }
    }

    private String banMessage(JsonObject u) {
        String reason = str(u, "ban_reason");
        return reason != null && !reason.isEmpty() ? reason : "Your account has been suspended.";
    }

    private boolean inCooldown(JsonObject u) {
        return u.get("cooldown_until").getAsLong() > now();
    }

    // ── Cart and saved items ─────────────────────────────────────────────────────────────────

    private JsonObject cart(JsonObject u, String message) {
        JsonObject o = ok(message);
        JsonArray items = new JsonArray();
        int count = 0;
        double total = 0;
        for (JsonObject row : rows("carts")) {
            if (num(row, "userid") != num(u, "userid")) continue;
            JsonObject p = product(num(row, "productid"));
            double unit = unitPrice(p, num(row, "variantid"));
            JsonObject item = object("cartid", num(row, "cartid"));
            item.addProperty("productid", num(row, "productid"));
            item.addProperty("variantid", num(row, "variantid"));
            item.addProperty("product_name", str(p, "name"));
            item.addProperty("color", str(row, "color"));
            item.addProperty("image", url(imageOf(p, num(row, "variantid"))));
            item.addProperty("unit_price", unit);
            item.addProperty("quantity", num(row, "quantity"));
            item.addProperty("subtotal", round(unit * num(row, "quantity")));
            item.addProperty("stock", num(stockHolder(p, num(row, "variantid")), "stock"));
            items.add(item);
            count += num(row, "quantity");
            total += unit * num(row, "quantity");
        }
        o.add("items", items);
        o.addProperty("total_items", count);
        o.addProperty("total_price", round(total));
        return o;
    }

    private JsonObject addToCart(Req r) {
        JsonObject u = userById(r.num("userid"));
        JsonObject p = product(r.num("productid"));
        int variantId = r.num("variantid");
        JsonObject holder = stockHolder(p, variantId);
        if (r.num("quantity") < 1) throw new Fail(400, "Quantity must be at least 1.");
        JsonObject row = find("carts", c -> num(c, "userid") == num(u, "userid")
                && num(c, "productid") == num(p, "productid") && num(c, "variantid") == variantId);
        int quantity = r.num("quantity") + (row == null ? 0 : num(row, "quantity"));
        checkStock(holder, variantId, quantity, num(u, "userid"));
        if (row == null) {
            row = object("cartid", nextId("carts", "cartid"));
            row.addProperty("userid", num(u, "userid"));
            row.addProperty("productid", num(p, "productid"));
            row.addProperty("variantid", variantId);
            row.addProperty("color", variantId > 0 ? str(holder, "color") : "Default");
            db.getAsJsonArray("carts").add(row);
        }
        row.addProperty("quantity", quantity);
        return cart(u, "Added to your reservation list!");
    }

    private JsonObject updateCartQuantity(Req r) {
        JsonObject u = userById(r.num("userid"));
        JsonObject row = require(find("carts", c -> num(c, "cartid") == r.num("cartid") && num(c, "userid") == num(u, "userid")), "Cart item not found");
        if (r.num("quantity") < 1) throw new Fail(400, "Quantity must be at least 1.");
        checkStock(stockHolder(product(num(row, "productid")), num(row, "variantid")), num(row, "variantid"), r.num("quantity"), num(u, "userid"));
        row.addProperty("quantity", r.num("quantity"));
        return cart(u, "Quantity updated");
    }

    private JsonObject removeFromCart(Req r) {
        JsonObject u = userById(r.num("userid"));
        JsonObject row = require(find("carts", c -> num(c, "cartid") == r.num("cartid") && num(c, "userid") == num(u, "userid")), "Cart item not found");
        db.getAsJsonArray("carts").remove(row);
        return cart(u, "Item removed");
    }

    private JsonObject clearCart(Req r) {
        JsonObject u = userById(r.num("userid"));
        removeAll("carts", c -> num(c, "userid") == num(u, "userid"));
        return ok("Your reservation list is empty");
    }

    private JsonObject checkSaved(Req r) {
        JsonObject o = ok(null);
        o.addProperty("saved", savedRow(r) != null);
        return o;
    }

    private JsonObject saveItem(Req r) {
        JsonObject u = userById(r.num("userid"));
        JsonObject p = product(r.num("productid"));
        if (r.num("variantid") > 0) stockHolder(p, r.num("variantid"));
        if (savedRow(r) != null) return ok("Already in your favorites");
        JsonObject row = object("userid", num(u, "userid"));
        row.addProperty("productid", num(p, "productid"));
        row.addProperty("variantid", r.num("variantid"));
        row.addProperty("saved_at", stamp(now()));
        db.getAsJsonArray("saved").add(row);
        return ok("Added to favorites");
    }

    private JsonObject unsaveItem(Req r) {
        JsonObject row = savedRow(r);
        if (row == null) throw new Fail(404, "This item is not in your favorites.");
        db.getAsJsonArray("saved").remove(row);
        return ok("Removed from favorites");
    }

    private JsonObject savedRow(Req r) {
        return find("saved", s -> num(s, "userid") == r.num("userid") && num(s, "productid") == r.num("productid")
                && num(s, "variantid") == r.num("variantid"));
    }

    /** Newest first (rows are kept in the order saved), as SavedProduct reads them; a row of variant 0 stands for the whole product. */
    private JsonArray savedItems(Req r) {
        JsonObject u = userById(r.num("userid"));
        JsonArray out = new JsonArray();
        List<JsonObject> list = new ArrayList<>(rows("saved"));
        list.removeIf(s -> num(s, "userid") != num(u, "userid"));
        Collections.reverse(list);
        for (JsonObject s : list) {
            JsonObject p = product(num(s, "productid"));
            int variantId = num(s, "variantid");
            JsonObject variant = variantId > 0 ? stockHolder(p, variantId) : null;
            double price = variant != null ? dbl(variant, "price") : prices(p).get(0);
            JsonObject o = object("productid", num(p, "productid"));
            o.addProperty("variantid", variantId);
            o.addProperty("name", str(p, "name"));
            o.addProperty("color", variant != null ? str(variant, "color") : null);
            o.addProperty("price", money(price));
            o.addProperty("discounted_price", discountActive(p) ? money(discounted(p, price)) : null);
            o.addProperty("is_discounted", discountActive(p));
            o.addProperty("image", url(imageOf(p, variantId)));
            o.addProperty("stock", variant != null ? num(variant, "stock") : totalStock(p));
            out.add(o);
        }
        return out;
    }

    // ── Holds and reservations ───────────────────────────────────────────────────────────────

    /**
     * One product (productid, variantid, color, quantity) or the cart (items_json: an array of
     * {"cartid"} or {"productid", "variantid", "quantity"} objects). Takes the stock for 15
     * minutes; a user's earlier active hold is released first.
     */
    private JsonObject holdReservation(Req r) {
        JsonObject u = userById(r.num("userid"));
        checkMayReserve(u);
        JsonArray items = new JsonArray();
        if (r.has("items_json")) {
            for (JsonElement e : parseArray(r.text("items_json"))) {
                JsonObject given = e.getAsJsonObject();
                if (num(given, "cartid") > 0) {
                    JsonObject row = require(find("carts", c -> num(c, "cartid") == num(given, "cartid") && num(c, "userid") == num(u, "userid")), "Cart item not found");
                    items.add(holdItem(num(row, "productid"), num(row, "variantid"), num(row, "quantity")));
                } else {
                    items.add(holdItem(num(given, "productid"), num(given, "variantid"), Math.max(1, num(given, "quantity"))));
                }
            }
            if (items.size() == 0) throw new Fail(400, "Your reservation list is empty.");
        } else {
            items.add(holdItem(r.num("productid"), r.num("variantid"), Math.max(1, r.has("quantity") ? r.num("quantity") : 1)));
        }
        for (JsonObject h : rows("holds")) {
            if (num(h, "userid") == num(u, "userid") && "active".equals(str(h, "status"))) {
                returnHoldStock(h);
                h.addProperty("status", "released");
            }
        }
        for (JsonObject item : objects(items)) {
            checkStock(stockHolder(product(num(item, "productid")), num(item, "variantid")), num(item, "variantid"), num(item, "quantity"), num(u, "userid"));
        }
        for (JsonObject item : objects(items)) {
            JsonObject holder = stockHolder(product(num(item, "productid")), num(item, "variantid"));
            holder.addProperty("stock", num(holder, "stock") - num(item, "quantity"));
        }
        JsonObject hold = object("hold_id", nextId("holds", "hold_id"));
        hold.addProperty("userid", num(u, "userid"));
        hold.add("items", items);
        hold.addProperty("cart", r.has("items_json"));
        hold.addProperty("created_at", now());
        hold.addProperty("expires_at", now() + HOLD_SECONDS);
        hold.addProperty("status", "active");
        db.getAsJsonArray("holds").add(hold);

        JsonObject o = ok(items.size() == 1 ? "Item held for 15 minutes" : "Items held for 15 minutes");
        o.addProperty("hold_id", num(hold, "hold_id"));
        JsonObject firstItem = items.get(0).getAsJsonObject();
        o.addProperty("variantid", r.has("items_json") ? 0 : num(firstItem, "variantid"));
        o.addProperty("color", r.has("items_json") ? null : str(firstItem, "color"));
        o.addProperty("expires_in_seconds", HOLD_SECONDS);
        o.addProperty("expires_at", stamp(now() + HOLD_SECONDS));
        return o;
    }

    private JsonObject holdItem(int productId, int variantId, int quantity) {
        JsonObject p = product(productId);
        JsonObject holder = stockHolder(p, variantId);
        JsonObject item = object("productid", productId);
        item.addProperty("variantid", variantId);
        item.addProperty("product_name", str(p, "name"));
        item.addProperty("color", variantId > 0 ? str(holder, "color") : "Default");
        item.addProperty("quantity", quantity);
        item.addProperty("unit_price", unitPrice(p, variantId));
        return item;
    }

    private JsonObject releaseHold(Req r) {
        JsonObject hold = ownHold(r);
        if (!"active".equals(str(hold, "status"))) throw new Fail(400, "This hold is no longer active.");
        returnHoldStock(hold);
        hold.addProperty("status", "released");
        return ok("Hold released");
    }

    /**
     * The app reports that its countdown ran out. Once the server's clock has passed the expiry
     * too, the hold counts as a strike (once per hold: a repeated call gets the same answer); the
     * third strike starts a 30-day cooldown and the count starts again.
     */
    private JsonObject expireHold(Req r) {
        JsonObject hold = ownHold(r);
        JsonObject u = userById(num(hold, "userid"));
        String status = str(hold, "status");
        if ("released".equals(status) || "used".equals(status)) throw new Fail(400, "This hold is no longer active.");
        if ("active".equals(status)) throw new Fail(400, "This hold has not expired yet.");
        if (hold.has("expire_result")) return hold.getAsJsonObject("expire_result").deepCopy();
        JsonObject o = ok(null);
        u.addProperty("strikes", num(u, "strikes") + 1);
        int strikes = num(u, "strikes");
        String released = bool(hold, "cart") ? "The items have been released." : "The item has been released.";
        if (strikes >= MAX_STRIKES) {
            u.addProperty("cooldown_until", now() + COOLDOWN_DAYS * 86400L);
            u.addProperty("strikes", 0);
            o.addProperty("cooldown_applied", true);
            o.addProperty("cooldown_until", stamp(u.get("cooldown_until").getAsLong()));
            o.addProperty("message", "Your hold has expired. " + released + " This is your third expired hold, so reservations are paused until "
                    + stamp(u.get("cooldown_until").getAsLong()) + ".");
        } else {
            o.addProperty("cooldown_applied", inCooldown(u));
            o.addProperty("message", "Your hold has expired. " + released + " Strike " + strikes + " of " + MAX_STRIKES
                    + ": after " + MAX_STRIKES + " expired holds, reservations are paused for " + COOLDOWN_DAYS + " days.");
        }
        o.addProperty("strikes", strikes);
        hold.add("expire_result", o.deepCopy());
        return o;
    }

    private JsonObject ownHold(Req r) {
        JsonObject hold = find("holds", "hold_id", r.num("hold_id"));
        if (hold == null || num(hold, "userid") != r.num("userid")) throw new Fail(404, "Hold not found.");
        return hold;
    }

    /** Holds past their expiry give their stock back (a strike comes only with expire_hold). */
    private void releaseExpiredHolds() {
        for (JsonObject h : rows("holds")) {
            if ("active".equals(str(h, "status")) && h.get("expires_at").getAsLong() <= now()) {
                returnHoldStock(h);
                h.addProperty("status", "expired");
            }
        }
    }

    private void returnHoldStock(JsonObject hold) {
        for (JsonObject item : objects(hold.getAsJsonArray("items"))) {
            JsonObject holder = stockHolder(product(num(item, "productid")), num(item, "variantid"));
            holder.addProperty("stock", num(holder, "stock") + num(item, "quantity"));
        }
    }

    private void checkMayReserve(JsonObject u) {
        if (bool(u, "is_banned")) throw new Fail(403, banMessage(u)).with("is_banned", true);
        if (inCooldown(u)) {
            String until = stamp(u.get("cooldown_until").getAsLong());
            throw new Fail(403, "You let " + MAX_STRIKES + " reservation holds expire, so reservations are paused until " + until + ".")
                    .with("is_cooldown", true).with("cooldown_until", until);
        }
    }

    /** 409 when the stock cannot cover the quantity: held by other customers, or simply not there. */
    private void checkStock(JsonObject holder, int variantId, int quantity, int userId) {
        int available = num(holder, "stock");
        if (quantity <= available) return;
        boolean heldByOthers = false;
        for (JsonObject h : rows("holds")) {
            if (!"active".equals(str(h, "status")) || num(h, "userid") == userId) continue;
            for (JsonObject item : objects(h.getAsJsonArray("items"))) {
                if (num(item, "variantid") == variantId && (variantId > 0 || num(item, "productid") == num(holder, "productid"))) heldByOthers = true;
            }
        }
        if (heldByOthers) throw new Fail(409, "This item is currently being reserved by another customer. Please try again in a few minutes.");
        if (available <= 0) throw new Fail(409, "This item is out of stock.");
        throw new Fail(409, "Only " + available + " left in stock.");
    }

    /**
     * Multipart: userid, address, claim_method, claim_date, hold_id, proof_image, and either
     * productid/variantid/color/quantity or items_json. The held items become reservations (one per
     * item), the hold is used up and, for a cart checkout, those items leave the cart.
     */
    private JsonObject submitReservation(Req r) {
        JsonObject u = userById(r.num("userid"));
        if (bool(u, "is_banned")) throw new Fail(403, banMessage(u)).with("is_banned", true);
        JsonObject hold = find("holds", "hold_id", r.num("hold_id"));
        if (hold == null || num(hold, "userid") != num(u, "userid")) throw new Fail(409, "Your reservation hold was not found. Please start again.");
        if ("used".equals(str(hold, "status"))) throw new Fail(409, "This hold was already used for a reservation.");
        if (!"active".equals(str(hold, "status"))) throw new Fail(409, "Your 15-minute hold has expired and the item was released. Please start again.");
        byte[] proof = r.files.get("proof_image");
        if (proof == null || proof.length == 0) throw new Fail(400, "Please upload your proof of payment.");
        if (r.text("address").isEmpty()) throw new Fail(400, "An address is required to reserve a product.");
        String method = r.text("claim_method");
        if (!method.equalsIgnoreCase("Pick up") && !method.equalsIgnoreCase("Delivery")) throw new Fail(400, "Please choose pick up or delivery.");
        try {
            LocalDate.parse(r.text("claim_date"));
        } catch (RuntimeException e) {
            throw new Fail(400, "Please choose a valid " + (method.equalsIgnoreCase("Delivery") ? "delivery" : "claim") + " date.");
        }
        JsonArray items = hold.getAsJsonArray("items");
        if (!r.has("items_json")) {
            JsonObject held = items.get(0).getAsJsonObject();
            if (bool(hold, "cart") || num(held, "productid") != r.num("productid") || num(held, "variantid") != r.num("variantid")) {
                throw new Fail(400, "The reservation does not match the held item.");
            }
        }

        String proofPath = "uploads/proof_" + num(hold, "hold_id") + ".jpg";
        uploads.put(proofPath, proof);
        JsonArray ids = new JsonArray();
        for (JsonObject item : objects(items)) {
            double total = round(dbl(item, "unit_price") * num(item, "quantity"));
            double down = round(total * 0.3);
            JsonObject res = object("reservationid", nextId("reservations", "reservationid"));
            res.addProperty("userid", num(u, "userid"));
            res.addProperty("productid", num(item, "productid"));
            res.addProperty("variantid", num(item, "variantid"));
            res.addProperty("product_name", str(item, "product_name"));
            res.addProperty("color", str(item, "color"));
            res.addProperty("quantity", num(item, "quantity"));
            res.addProperty("price", dbl(item, "unit_price"));
            res.addProperty("total_amount", total);
            res.addProperty("down_payment", down);
            res.addProperty("amount_paid", down);
            res.addProperty("remaining_balance", round(total - down));
            res.addProperty("datetime", stamp(now()));
            res.addProperty("address", r.text("address"));
            res.addProperty("claimMethod", method);
            res.addProperty("claim_date", r.text("claim_date"));
            res.addProperty("status", "Pending");
            res.addProperty("proof_image", proofPath);
            res.addProperty("payment_type", "Down Payment");
            res.add("delivery_status", JsonNull.INSTANCE);
            res.addProperty("is_delivery_on_the_way", false);
            res.add("approved_datetime", JsonNull.INSTANCE);
            res.add("expiry_date", JsonNull.INSTANCE);
            db.getAsJsonArray("reservations").add(res);
            ids.add(num(res, "reservationid"));
            if (bool(hold, "cart")) {
                removeAll("carts", c -> num(c, "userid") == num(u, "userid") && num(c, "productid") == num(item, "productid")
                        && num(c, "variantid") == num(item, "variantid"));
            }
        }
        hold.addProperty("status", "used");
        JsonObject o = ok("Reservation submitted. The shop will review your payment.");
        o.addProperty("reservationid", ids.get(0).getAsInt());
        o.add("reservation_ids", ids);
        return o;
    }

    /** Newest first, as UserReservation reads them, with message counts. */
    private JsonArray userReservations(Req r) {
        JsonObject u = userById(r.num("userid"));
        JsonArray out = new JsonArray();
        List<JsonObject> list = new ArrayList<>(rows("reservations"));
        list.removeIf(x -> num(x, "userid") != num(u, "userid"));
        list.sort(Comparator.comparing((JsonObject x) -> num(x, "reservationid")).reversed());
        for (JsonObject res : list) {
            JsonObject o = res.deepCopy();
            o.addProperty("proof_image", url(str(res, "proof_image")));
            int total = 0;
            for (JsonObject m : rows("messages")) {
                if (num(m, "reservationid") == num(res, "reservationid")) total++;
            }
            o.addProperty("total_messages", total);
            o.addProperty("has_messages", total > 0);
            o.addProperty("unread_count", unreadCount(0, num(res, "reservationid")));
            out.add(o);
        }
        return out;
    }

    private JsonObject cancelReservation(Req r) {
        JsonObject res = find("reservations", "reservationid", r.num("reservationid"));
        if (res == null || num(res, "userid") != r.num("userid")) throw new Fail(404, "Reservation not found.");
        if (!"Pending".equalsIgnoreCase(str(res, "status"))) throw new Fail(400, "Only pending reservations can be cancelled.");
        returnReservationStock(res);
        res.addProperty("status", "Cancelled");
        return ok("Reservation cancelled.");
    }

    private static boolean isClosedReservation(String status) {
        return "Cancelled".equalsIgnoreCase(status) || "Denied".equalsIgnoreCase(status) || "Expired".equalsIgnoreCase(status);
    }

    private void returnReservationStock(JsonObject res) {
        JsonObject holder = stockHolder(product(num(res, "productid")), num(res, "variantid"));
        holder.addProperty("stock", num(holder, "stock") + num(res, "quantity"));
    }

    // ── Messages and inquiries ───────────────────────────────────────────────────────────────

    private JsonArray reservationMessages(Req r) {
        require(find("reservations", "reservationid", r.num("reservationid")), "Reservation not found.");
        return readMessages(m -> num(m, "reservationid") == r.num("reservationid"));
    }

    private JsonObject sendReservationMessage(Req r) {
        require(find("reservations", "reservationid", r.num("reservationid")), "Reservation not found.");
        if (r.text("message").isEmpty()) throw new Fail(400, "Message cannot be empty.");
        JsonObject o = ok("Message sent");
        o.addProperty("messageid", num(addMessage(0, r.num("reservationid"), "user", r.text("message")), "messageid"));
        return o;
    }

    /** The history, with the inquiry's status in the X-Inquiry-Status header. */
    private JsonArray inquiryMessages(Req r) {
        JsonObject inquiry = require(find("inquiries", "inquiryid", r.num("inquiryid")), "Inquiry not found.");
        r.headers.put("X-Inquiry-Status", str(inquiry, "status"));
        return readMessages(m -> num(m, "inquiryid") == r.num("inquiryid"));
    }

    /** A resolved or closed inquiry refuses messages with 403. */
    private JsonObject sendInquiryMessage(Req r) {
        JsonObject inquiry = require(find("inquiries", "inquiryid", r.num("inquiryid")), "Inquiry not found.");
        String status = str(inquiry, "status");
        if ("Resolved".equalsIgnoreCase(status) || "Closed".equalsIgnoreCase(status)) {
            throw new Fail(403, "This inquiry has been resolved. Chat is closed.");
        }
        if (r.text("message").isEmpty()) throw new Fail(400, "Message cannot be empty.");
        JsonObject o = ok("Message sent");
        o.addProperty("messageid", num(addMessage(r.num("inquiryid"), 0, "user", r.text("message")), "messageid"));
        return o;
    }

    /** Messages as Message reads them, oldest first; the shop's messages are now read. */
    private JsonArray readMessages(Predicate<JsonObject> which) {
        JsonArray out = new JsonArray();
        for (JsonObject m : rows("messages")) {
            if (!which.test(m)) continue;
            m.addProperty("is_read", true);
            out.add(messageJson(m));
        }
        return out;
    }

    private JsonObject unread(Req r) {
        JsonObject o = new JsonObject();
        if (r.num("inquiryid") > 0) {
            int n = unreadCount(r.num("inquiryid"), 0);
            o.addProperty("unread_count", n);
            o.addProperty("has_unread", n > 0);
        } else if (r.num("reservationid") > 0) {
            int n = unreadCount(0, r.num("reservationid"));
            o.addProperty("unread_count", n);
            o.addProperty("has_unread", n > 0);
            o.addProperty("unread_reservation_count", n);
            o.addProperty("has_unread_reservation", n > 0);
        } else {
            JsonObject u = userById(r.num("userid"));
            int inquiries = 0, reservations = 0;
            for (JsonObject i : rows("inquiries")) {
                if (num(i, "userid") == num(u, "userid")) inquiries += unreadCount(num(i, "inquiryid"), 0);
            }
            for (JsonObject res : rows("reservations")) {
                if (num(res, "userid") == num(u, "userid")) reservations += unreadCount(0, num(res, "reservationid"));
            }
            o.addProperty("unread_count", inquiries);
            o.addProperty("has_unread", inquiries > 0);
            o.addProperty("unread_reservation_count", reservations);
            o.addProperty("has_unread_reservation", reservations > 0);
        }
        return o;
    }

    private int unreadCount(int inquiryId, int reservationId) {
        int n = 0;
        for (JsonObject m : rows("messages")) {
            boolean mine = inquiryId > 0 ? num(m, "inquiryid") == inquiryId : num(m, "reservationid") == reservationId;
            if (mine && "admin".equals(str(m, "sender_type")) && !bool(m, "is_read")) n++;
        }
        return n;
    }

    /** Signed-in users and guests (userid 0) alike; the first message also opens the chat. */
    private JsonObject submitInquiry(Req r) {
        if (r.num("userid") > 0) userById(r.num("userid"));
        if (r.text("contactname").isEmpty()) throw new Fail(400, "Contact name is required.").with("field", "contactname");
        if (r.text("contactnum").isEmpty()) throw new Fail(400, "Contact number is required.").with("field", "contactnum");
        checkPhone(r.text("contactnum"), "contactnum");
        if (find("inquiry_categories", "inquirycategoryid", r.num("inquirycategoryid")) == null) {
            throw new Fail(400, "Please select a purpose of inquiry.").with("field", "inquirycategoryid");
        }
        if (r.text("message").isEmpty()) throw new Fail(400, "Message is required.").with("field", "message");
        if (r.num("productid") > 0) product(r.num("productid"));
        JsonObject inquiry = object("inquiryid", nextId("inquiries", "inquiryid"));
        inquiry.addProperty("userid", r.num("userid"));
        inquiry.addProperty("contact_name", r.text("contactname"));
        inquiry.addProperty("contact_num", r.text("contactnum"));
        inquiry.addProperty("productid", Math.max(0, r.num("productid")));
        inquiry.addProperty("inquirycategoryid", r.num("inquirycategoryid"));
        inquiry.addProperty("message", r.text("message"));
        inquiry.addProperty("status", "Pending");
        inquiry.addProperty("created_at", stamp(now()));
        db.getAsJsonArray("inquiries").add(inquiry);
        int id = num(inquiry, "inquiryid");
        treeInquiry(id).addProperty("status", "Pending");
        addMessage(id, 0, "user", r.text("message"));
        JsonObject o = ok("Inquiry submitted. We will get back to you soon.");
        o.addProperty("inquiryid", id);
        return o;
    }

    /** Newest first, as UserInquiry reads them. */
    private JsonArray userInquiries(Req r) {
        JsonObject u = userById(r.num("userid"));
        JsonArray out = new JsonArray();
        List<JsonObject> list = new ArrayList<>(rows("inquiries"));
        list.removeIf(i -> num(i, "userid") != num(u, "userid"));
        list.sort(Comparator.comparing((JsonObject i) -> num(i, "inquiryid")).reversed());
        for (JsonObject i : list) {
            JsonObject o = object("inquiryid", num(i, "inquiryid"));
            o.addProperty("message", str(i, "message"));
            o.addProperty("status", str(i, "status"));
            o.addProperty("productid", num(i, "productid"));
            JsonObject p = find("products", "productid", num(i, "productid"));
            o.addProperty("product_name", p == null ? null : str(p, "name"));
            o.addProperty("inquiry_category", str(find("inquiry_categories", "inquirycategoryid", num(i, "inquirycategoryid")), "category"));
            o.addProperty("contact_name", str(i, "contact_name"));
            o.addProperty("contact_num", str(i, "contact_num"));
            o.addProperty("has_unread", unreadCount(num(i, "inquiryid"), 0) > 0);
            o.addProperty("created_at", str(i, "created_at"));
            out.add(o);
        }
        return out;
    }

    private JsonObject addMessage(int inquiryId, int reservationId, String senderType, String text) {
        JsonObject m = object("messageid", nextId("messages", "messageid"));
        m.addProperty("inquiryid", inquiryId);
        m.addProperty("reservationid", reservationId);
        m.addProperty("sender_type", senderType);
        m.addProperty("message", text);
        m.addProperty("createdate", stamp(now()));
        m.addProperty("is_read", !"admin".equals(senderType));
        db.getAsJsonArray("messages").add(m);
        if (inquiryId > 0) writeTreeMessage(m);
        return m;
    }

    private JsonObject messageJson(JsonObject m) {
        JsonObject o = object("messageid", num(m, "messageid"));
        o.addProperty("inquiryid", num(m, "inquiryid"));
        o.addProperty("reservationid", num(m, "reservationid"));
        o.addProperty("sender_type", str(m, "sender_type"));
        o.addProperty("message", str(m, "message"));
        o.addProperty("createdate", str(m, "createdate"));
        o.addProperty("timestamp", java.time.LocalDateTime.parse(str(m, "createdate"), STAMP).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return o;
    }

    /** A push as the shop sends it to the user's device token, recorded in db "notifications". */
    private void notifyUser(int userId, String type, String idKey, int id, String title, String body) {
        JsonObject u = find("users", "userid", userId);
        if (u == null || str(u, "fcm_token") == null) return;
        JsonObject data = object("type", type);
        data.addProperty(idKey, String.valueOf(id));
        data.addProperty("title", title);
        data.addProperty("body", body);
        JsonObject push = object("userid", userId);
        push.addProperty("token", str(u, "fcm_token"));
        push.add("data", data);
        push.addProperty("sent_at", stamp(now()));
        db.getAsJsonArray("notifications").add(push);
        System.out.println("[ShopServer] push to user " + userId + ": " + data);
    }

    // ── The Realtime Database tree ───────────────────────────────────────────────────────────

    private JsonObject treeInquiry(int inquiryId) {
        if (!tree.has("inquiries")) tree.add("inquiries", new JsonObject());
        JsonObject inquiries = tree.getAsJsonObject("inquiries");
        String key = String.valueOf(inquiryId);
        if (!inquiries.has(key)) inquiries.add(key, new JsonObject());
        return inquiries.getAsJsonObject(key);
    }

    private void writeTreeMessage(JsonObject m) {
        JsonObject node = treeInquiry(num(m, "inquiryid"));
        if (!node.has("messages")) node.add("messages", new JsonObject());
        node.getAsJsonObject("messages").add(String.format(Locale.ROOT, "m%04d", num(m, "messageid")), messageJson(m));
    }

    /** "/inquiries/1/messages.json" → the value there, or JSON null. */
    private JsonElement treeAt(String path) {
        String p = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
        JsonElement node = tree;
        for (String segment : p.split("/")) {
            if (segment.isEmpty()) continue;
            if (!node.isJsonObject() || !node.getAsJsonObject().has(segment)) return JsonNull.INSTANCE;
            node = node.getAsJsonObject().get(segment);
        }
        return node.deepCopy();
    }

    // ── Products: prices, stock, files ───────────────────────────────────────────────────────

    private JsonObject product(int productId) {
        return require(find("products", "productid", productId), "Product not found.");
    }

    /** The row that holds the stock: the variant, or the product itself when it has no variants. */
    private JsonObject stockHolder(JsonObject p, int variantId) {
        JsonArray variants = p.getAsJsonArray("variants");
        if (variantId == 0) {
            if (variants.size() > 0) throw new Fail(400, "Please choose a color.");
            return p;
        }
        for (JsonObject v : objects(variants)) {
            if (num(v, "variantid") == variantId) return v;
        }
        throw new Fail(404, "This color of the product was not found.");
    }

    private int totalStock(JsonObject p) {
        if (p.getAsJsonArray("variants").size() == 0) return num(p, "stock");
        int total = 0;
        for (JsonObject v : objects(p.getAsJsonArray("variants"))) total += num(v, "stock");
        return total;
    }

    private List<Double> prices(JsonObject p) {
        List<Double> prices = new ArrayList<>();
        for (JsonObject v : objects(p.getAsJsonArray("variants"))) prices.add(dbl(v, "price"));
        if (prices.isEmpty()) prices.add(dbl(p, "price"));
        return prices;
    }

    private double unitPrice(JsonObject p, int variantId) {
        JsonObject holder = stockHolder(p, variantId);
        return discounted(p, dbl(holder, "price"));
    }

    private boolean discountActive(JsonObject p) {
        if (!p.has("discount") || p.get("discount").isJsonNull()) return false;
        String end = str(p.getAsJsonObject("discount"), "end");
        return end == null || !LocalDate.parse(end).isBefore(today());
    }

    private double discounted(JsonObject p, double price) {
        if (!discountActive(p)) return price;
        JsonObject d = p.getAsJsonObject("discount");
        double value = dbl(d, "value");
        return round("percent".equals(str(d, "type")) ? price * (1 - value / 100) : Math.max(0, price - value));
    }

    private String imageOf(JsonObject p, int variantId) {
        if (variantId > 0) {
            String image = first(stockHolder(p, variantId).getAsJsonArray("images"));
            if (image != null) return image;
        }
        return first(p.getAsJsonArray("images"));
    }

    private String firstModel(JsonObject p) {
        for (JsonObject v : objects(p.getAsJsonArray("variants"))) {
            if (str(v, "model") != null) return str(v, "model");
        }
        return str(p, "model");
    }

    /** A binary glTF of 2 KB: a header and a JSON chunk with an empty scene. */
    private static byte[] glb() {
        StringBuilder json = new StringBuilder("{\"asset\":{\"version\":\"2.0\",\"generator\":\"RD Home ShopServer placeholder\"},\"scene\":0,\"scenes\":[{\"nodes\":[]}]}");
        while (json.length() < 2048 - 20) json.append(' ');
        byte[] chunk = json.toString().getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(20 + chunk.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x46546C67).putInt(2).putInt(20 + chunk.length).putInt(chunk.length).putInt(0x4E4F534A).put(chunk);
        return b.array();
    }

    // ── Small helpers ────────────────────────────────────────────────────────────────────────

    private static JsonObject loadSeed() {
        InputStream in = ShopServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IllegalStateException("seed.json is not on the class path");
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        seed.keySet().removeIf(k -> k.startsWith("_"));
        for (String table : new String[]{"codes", "notifications", "holds", "views"}) {
            if (!seed.has(table)) seed.add(table, new JsonArray());
        }
        return seed;
    }

    private List<JsonObject> rows(String table) {
        return objects(db.getAsJsonArray(table));
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> out = new ArrayList<>();
        if (array != null) for (JsonElement e : array) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject find(String table, Predicate<JsonObject> test) {
        for (JsonObject row : rows(table)) {
            if (test.test(row)) return row;
        }
        return null;
    }

    private JsonObject find(String table, String key, int id) {
        return find(table, row -> num(row, key) == id);
    }

    private void removeAll(String table, Predicate<JsonObject> test) {
        JsonArray array = db.getAsJsonArray(table);
        for (int i = array.size() - 1; i >= 0; i--) {
            if (test.test(array.get(i).getAsJsonObject())) array.remove(i);
        }
    }

    private int nextId(String table, String key) {
        int max = 0;
        for (JsonObject row : rows(table)) max = Math.max(max, num(row, key));
        return max + 1;
    }

    private static JsonObject require(JsonObject row, String error) {
        if (row == null) throw new Fail(404, error);
        return row;
    }

    private JsonObject userById(int userId) {
        return require(find("users", "userid", userId), "User not found.");
    }

    private JsonObject requireUserByEmail(String email) {
        JsonObject u = find("users", x -> str(x, "email").equalsIgnoreCase(email.trim()));
        if (u == null) throw new Fail(404, "No account was found with this email.").with("field", "email");
        return u;
    }

    private static JsonArray parseArray(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Fail(400, "items_json must be a JSON array.");
        }
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, GSON.toJsonTree(value));
        return o;
    }

    private static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static String first(JsonArray array) {
        return array == null || array.size() == 0 ? null : array.get(0).getAsString();
    }

    private String url(String path) {
        return path == null ? null : baseUrl() + path;
    }

    private static String money(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private String stamp(long epochSeconds) {
        return STAMP.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()));
    }

    private LocalDate today() {
        return Instant.ofEpochSecond(now()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
