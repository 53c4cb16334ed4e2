// A stand-in for the shop's API server, which can't be had, for tests and the local start.
// It keeps its state in memory, seeded from stubs/shop_api_seed.json, and computes every answer
// from that state and the request. Module set 1 (/api/app) is here, set 2 (/api/reserve) is in
// ShopReserve; /images/<name>.png and /web/<name> serve the images and pages the app opens.
package com.cyteto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShopApiServer {

    static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final String[] ARTICLE_KEYS = {"post_id", "post_title", "post_content", "use",
            "slug", "post_image", "post_date", "start", "end", "coupon_post_title", "repletion"};

    /** One registered device: its member id, customer data and stamp card. */
    private static final class Device {
        String postId;
        String memberId;
        String registered;
        boolean customerSet;
        String name = "";
        String sex = "";
        final Map<String, String> attributes = new HashMap<>();
        int got;
        int used;
        final List<String> useDates = new ArrayList<>();
    }

    private final int port;
    private final JSONObject seed;
    private final String shopId;
    private final ShopReserve reserve;
    // All state below and in reserve is guarded by this object's lock.
    private final Map<String, Device> devices = new HashMap<>();
    private int memberCount;
    private HttpServer server;
    private ExecutorService executor;

    public ShopApiServer(int port, File seedFile) {
        this.port = port;
        try {
            seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
            shopId = seed.getString("shop_id");
            reserve = new ShopReserve(seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad seed file " + seedFile + ": " + e.getMessage(), e);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File seedFile = new File(args.length > 1 ? args[1] : "stubs/shop_api_seed.json");
        new ShopApiServer(port, seedFile).start();
        System.out.println("shop API stand-in on http://localhost:" + port);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = "localhost:" + port;
            }
            if (path.equals("/api/app") || path.equals("/api/reserve")) {
                String module = q.get("module");
                JSONObject answer = null;
                if (module != null) {
                    synchronized (this) {
                        answer = path.equals("/api/app") ? app(module, q, host)
                                : reserve.handle(module, q, devices.containsKey(q.get("device_token")));
                    }
                }
                if (answer == null) {
                    answer = new JSONObject().put("response",
                            new JSONObject().put("status", "error").put("message", "unknown module"));
                    send(ex, 400, JSON_TYPE, answer.toString());
                } else {
                    send(ex, 200, JSON_TYPE, answer.toString());
                }
            } else if (path.startsWith("/images/") && path.endsWith(".png")) {
                String colour = seed.getJSONObject("images")
                        .optString(path.substring(8, path.length() - 4), "");
                if (colour.isEmpty()) {
                    send(ex, 404, "text/plain; charset=UTF-8", "not found");
                } else {
                    send(ex, 200, "image/png", png(colour));
                }
            } else if (path.startsWith("/web/") && seed.getJSONObject("pages").has(path.substring(5))) {
                send(ex, 200, "text/html; charset=UTF-8", page(seed.getJSONObject("pages").getJSONObject(path.substring(5))));
            } else {
                send(ex, 404, "text/plain; charset=UTF-8", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=UTF-8", "error: " + e);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 320x180 PNG in one colour ("#RRGGBB"), drawn now. */
    private static byte[] png(String colour) throws IOException {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String page(JSONObject page) {
        String title = page.optString("title", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head>\n<body><h1>"
                + title + "</h1>\n" + page.optString("body", "") + "\n</body></html>\n";
    }

    // ---- answers ----

    static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    static JSONObject data(Object data) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("data", data));
    }

    static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("response", new JSONObject().put("status", status));
    }

    /** The text as a whole number, or -1 when it is not one. */
    static int number(String text) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String today(String pattern) {
        return LocalDate.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The answer of an /api/app module, or null for an unknown one. */
    private JSONObject app(String module, Map<String, String> q, String host) throws JSONException {
        Device device = devices.get(q.get("device_token"));
        switch (module) {
            case "register":
                return status(register(q.get("device_token")));
            case "coupon":
                return data(articles("coupons", host));
            case "topics":
                return data(articles("topics", host));
            case "top_image":
                return data(articles("top_images", host));
            case "customer":
                return data(device == null ? new JSONArray() : new JSONArray().put(member(device)));
            case "customer_info":
                return data(customerInfo(device));
            case "shop_attribute_info":
                return data(new JSONObject().put("attribute_list", attributeList()));
            case "customer_register":
                return status(customerRegister(device, q));
            case "stamp_table":
                return data(stampTable(device, number(q.get("row")), number(q.get("column")), "desc".equals(q.get("order"))));
            case "stamp_points":
                return data(device == null ? new JSONArray()
                        : new JSONArray().put(new JSONObject().put("stamp_points", enc(String.valueOf(device.got - device.used)))));
            case "stamp_depression":
                return status(giveStamps(device, number(q.get("stamp_cnt"))));
            case "stamp_consume":
                return status(useStamps(device, number(q.get("point"))));
            default:
                return null;
        }
    }

    private String register(String token) {
        if (token == null || token.isEmpty()) {
            return "ng";
        }
        if (!devices.containsKey(token)) {
            Device device = new Device();
            memberCount++;
            device.postId = String.valueOf(memberCount);
            device.memberId = String.format("M%06d", memberCount);
            device.registered = today("yyyy.MM.dd");
            devices.put(token, device);
        }
        return "ok";
    }

    /** Coupons, topics or top images with all eleven keys; post_image points at this server. */
    private JSONArray articles(String kind, String host) throws JSONException {
        JSONArray items = seed.getJSONArray(kind);
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject row = new JSONObject();
            for (String key : ARTICLE_KEYS) {
                String value = item.optString(key, "");
                if (key.equals("post_image")) {
                    String image = item.optString("image", "");
                    value = image.isEmpty() ? "" : "http://" + host + "/images/" + image + ".png";
                }
                row.put(key, enc(value));
            }
            out.put(row);
        }
        return out;
    }

    /** The device's member row; post_title is the user id shown on the home screen. */
    private JSONObject member(Device device) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : ARTICLE_KEYS) {
            row.put(key, "");
        }
        row.put("post_id", enc(device.postId));
        row.put("post_title", enc(device.memberId));
        row.put("slug", "customer");
        row.put("post_date", enc(device.registered));
        row.put("start", enc(device.registered));
        return row;
    }

    private JSONArray customerInfo(Device device) throws JSONException {
        JSONArray out = new JSONArray();
        if (device == null || !device.customerSet) {
            return out;
        }
        JSONArray attributes = seed.getJSONArray("attributes");
        JSONArray list = new JSONArray();
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject a = attributes.getJSONObject(i);
            String key = a.getString("attribute_key");
            list.put(new JSONObject()
                    .put("attribute_base_id", enc(a.getString("attribute_base_id")))
                    .put("attribute_name", enc(a.getString("attribute_name")))
                    .put("attribute_key", enc(key))
                    .put("attribute_type", enc(a.getString("attribute_type")))
                    .put("attribute_value", enc(device.attributes.get(key))));
        }
        return out.put(new JSONObject()
                .put("customer_name", enc(device.name))
                .put("sex", enc(device.sex))
                .put("attribute_list", list));
    }

    private JSONArray attributeList() throws JSONException {
        JSONArray attributes = seed.getJSONArray("attributes");
        JSONArray list = new JSONArray();
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject a = attributes.getJSONObject(i);
            String key = a.getString("attribute_key");
            JSONArray options = a.optJSONArray("options");
            JSONArray select = new JSONArray();
            for (int j = 0; options != null && j < options.length(); j++) {
                JSONObject o = options.getJSONObject(j);
                select.put(new JSONObject()
                        .put("option_name", enc(o.getString("option_name")))
                        .put("attribute_key", enc(key))
                        .put("option_value", enc(o.getString("option_value"))));
            }
            list.put(new JSONObject()
                    .put("attribute_base_id", enc(a.getString("attribute_base_id")))
                    .put("attribute_name", enc(a.getString("attribute_name")))
                    .put("attribute_key", enc(key))
                    .put("attribute_type", enc(a.getString("attribute_type")))
                    .put("attribute_select_option", select));
        }
        return list;
    }

    private String customerRegister(Device device, Map<String, String> q) throws JSONException {
        String name = q.getOrDefault("customer_name", "").trim();
        if (device == null || name.isEmpty()) {
            return "ng";
        }
        device.name = name;
        device.sex = q.getOrDefault("sex", "");
        JSONArray attributes = seed.getJSONArray("attributes");
        for (int i = 0; i < attributes.length(); i++) {
            String key = attributes.getJSONObject(i).getString("attribute_key");
            if (q.containsKey(key)) {
                device.attributes.put(key, q.get(key));
            }
        }
        device.customerSet = true;
        return "ok";
    }

    /** One cell per stamp of the rows x columns card, stamp 1 first (last when descending). */
    private JSONArray stampTable(Device device, int rows, int columns, boolean descending) throws JSONException {
        JSONArray out = new JSONArray();
        if (device == null || rows <= 0 || columns <= 0) {
            return out;
        }
        JSONObject bonus = seed.optJSONObject("stamp_bonus");
        int count = rows * columns;
        for (int i = 0; i < count; i++) {
            int no = descending ? count - i : i + 1;
            String display = "";
            if (no <= device.used) {
                display = device.useDates.get(no - 1);
            } else if (no <= device.got && bonus != null) {
                display = bonus.optString(String.valueOf(no), "");
            }
            out.put(new JSONObject()
                    .put("stamp_no", enc(String.valueOf(no)))
                    .put("row", enc(String.valueOf((no - 1) / columns + 1)))
                    .put("column", enc(String.valueOf((no - 1) % columns + 1)))
                    .put("get_flag", no <= device.got ? "1" : "0")
                    .put("use_flag", no <= device.used ? "1" : "0")
                    .put("use_display", enc(display))
                    .put("shop_no", enc(shopId)));
        }
        return out;
    }

    private static String giveStamps(Device device, int count) {
        if (device == null || count <= 0) {
            return "ng";
        }
        device.got += count;
        return "ok";
    }

    /** "ok" when used, "lack" when the balance is too small, "ng" for bad input. */
    private static String useStamps(Device device, int points) {
        if (device == null || points <= 0) {
            return "ng";
        }
        if (points > device.got - device.used) {
            return "lack";
        }
        String date = today("M/d");
        for (int i = 0; i < points; i++) {
            device.useDates.add(date);
        }
        device.used += points;
        return "ok";
    }
}
