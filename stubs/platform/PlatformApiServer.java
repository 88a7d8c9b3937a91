// Stand-in for the live platform's HTTP API: a small in-memory server (auth, wallet, feeds, rooms, IM tokens, uploads, covers).
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PlatformApiServer {
    private static final long ACCESS_TOKEN_TTL_MILLIS = 60 * 60 * 1000L;
    private static final Pattern ROOM_PATH = Pattern.compile("/room/api/v1/rooms/([^/]+)/(access|enter)");
    private static final Pattern COVER_PATH = Pattern.compile("/covers/([^/]+)\\.png");
    private static final Set<String> ROUTES = Set.of("POST /auth/api/v1/login", "GET /wallet/api/v1/balance",
            "POST /wallet/api/v1/recharge", "GET /feed/api/v1/recommend", "GET /feed/api/v1/discover",
            "GET /feed/api/v1/follow_recommend", "GET /feed/api/v1/following",
            "GET /room/api/v1/rooms/{id}/access", "POST /room/api/v1/rooms/{id}/enter",
            "POST /live/api/v1/enter", "POST /im/api/v1/token", "POST /upload/api/v1/files");

    private static final class User {
        final String userId;
        final int rtcUid;
        long diamond = 1000;
        long diamondDebt = 0;
        int enterCount = 0;

        User(String hostUid) {
            this.userId = "u_" + hostUid;
            this.rtcUid = Math.floorMod(hostUid.hashCode(), 1_000_000) + 1;
        }
    }

    private record Token(String userId, long expiresAt) {
    }

    /** Thrown by handlers to answer HTTP 200 with a non-zero code. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final TreeMap<Integer, Boolean> roomLive = new TreeMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> imTokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private long imTokenTtlMillis = 10 * 60 * 1000L;
    private long sessionCounter = 0;
    private long uploadCounter = 0;
    private HttpServer server;
    private ExecutorService executor;
    private int boundPort = -1;

    public PlatformApiServer(int port) {
        this.requestedPort = port;
        for (int id = 1001; id <= 1040; id++) {
            roomLive.put(id, true);
        }
    }

    public synchronized void start() {
        try {
            System.setProperty("java.awt.headless", "true");
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind port " + requestedPort, e);
        }
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        boundPort = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int port() {
        return boundPort;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public synchronized void setRoomLive(String roomId, boolean live) {
        Integer id = parseRoomId(roomId);
        if (id == null) {
            throw new IllegalArgumentException("unknown room " + roomId);
        }
        roomLive.put(id, live);
    }

    public synchronized void setImTokenTtlMillis(long ms) {
        imTokenTtlMillis = ms;
    }

    public synchronized int enterCount(String userId) {
        User user = users.get(userId);
        return user == null ? 0 : user.enterCount;
    }

    public synchronized byte[] upload(String path) {
        return uploads.get(path);
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.startsWith("/uploads/")) {
                byte[] data = upload(path);
                sendBytes(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
                return;
            }
            Matcher cover = COVER_PATH.matcher(path);
            if (method.equals("GET") && cover.matches()) {
                Integer id = parseRoomId(cover.group(1));
                if (id == null) {
                    sendJson(ex, 404, 404, "room not found", JSONObject.NULL);
                } else {
                    sendBytes(ex, 200, "image/png", coverPng(id));
                }
                return;
            }
            synchronized (this) {
                route(ex, method, path, query, body);
            }
        } catch (Exception e) {
            sendJson(ex, 500, 500, String.valueOf(e.getMessage()), JSONObject.NULL);
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> query, byte[] body)
            throws IOException, JSONException {
        Matcher room = ROOM_PATH.matcher(path);
        String key = method + " " + (room.matches() ? "/room/api/v1/rooms/{id}/" + room.group(2) : path);
        if (!ROUTES.contains(key)) {
            sendJson(ex, 404, 404, "not found", JSONObject.NULL);
            return;
        }
        try {
            User user = key.equals("POST /auth/api/v1/login") ? null : authenticate(ex);
            if (user == null && !key.equals("POST /auth/api/v1/login")) {
                sendJson(ex, 401, 401, "unauthorized", JSONObject.NULL);
                return;
            }
            Object data = switch (key) {
                case "POST /auth/api/v1/login" -> login(parseBody(body));
                case "GET /wallet/api/v1/balance" -> balance(user);
                case "POST /wallet/api/v1/recharge" -> recharge(user, parseBody(body));
                case "GET /room/api/v1/rooms/{id}/access" -> access(room.group(1));
                case "POST /room/api/v1/rooms/{id}/enter" -> enterRoom(room.group(1), user);
                case "POST /live/api/v1/enter" -> new JSONObject().put("enter_count", ++user.enterCount);
                case "POST /im/api/v1/token" -> imToken(user);
                case "POST /upload/api/v1/files" -> storeUpload(query, body);
                default -> feed(path.substring("/feed/api/v1/".length()), user, query);
            };
            sendJson(ex, 200, 0, "ok", data);
        } catch (ApiError e) {
            sendJson(ex, 200, e.code, e.getMessage(), JSONObject.NULL);
        }
    }

    private JSONObject login(JSONObject req) throws ApiError, JSONException {
        String appId = req.optString("app_id", "").trim();
        String hostUid = req.optString("host_uid", "").trim();
        if (appId.isEmpty() || hostUid.isEmpty()) {
            throw new ApiError(400, "app_id and host_uid required");
        }
        User user = users.computeIfAbsent("u_" + hostUid, k -> new User(hostUid));
        String token = randomHex(24);
        long expiresAt = System.currentTimeMillis() + ACCESS_TOKEN_TTL_MILLIS;
        accessTokens.put(token, new Token(user.userId, expiresAt));
        return new JSONObject().put("access_token", token).put("expires_at", expiresAt)
                .put("user_id", user.userId).put("nickname", "User " + hostUid)
                .put("rtc_app_id", "rtc-" + appId).put("rtc_uid", String.valueOf(user.rtcUid));
    }

    private User authenticate(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String value = header.substring("Bearer ".length()).trim();
        Token token = accessTokens.get(value);
        if (token == null) {
            return null;
        }
        if (token.expiresAt() <= System.currentTimeMillis()) {
            accessTokens.remove(value);
            return null;
        }
        return users.get(token.userId());
    }

    private static JSONObject balance(User user) throws JSONException {
        return new JSONObject().put("diamond", user.diamond).put("diamond_debt", user.diamondDebt);
    }

    private static JSONObject recharge(User user, JSONObject req) throws ApiError, JSONException {
        long amount = req.optLong("amount", 0);
        if (amount <= 0) {
            throw new ApiError(400, "amount must be positive");
        }
        user.diamond += amount;
        return balance(user);
    }

    private JSONObject imToken(User user) throws JSONException {
        String token = newImToken(user);
        return new JSONObject().put("token", token).put("user_id", user.userId)
                .put("user_sig", sha256Hex(token)).put("expires_at", imTokens.get(token).expiresAt());
    }

    private JSONObject feed(String kind, User user, Map<String, String> query) throws ApiError, JSONException {
        int page = parsePositive(query.get("page"), 1, "page");
        int size = parsePositive(query.get("size"), 15, "size");
        String cursor = query.getOrDefault("cursor", "").trim();
        Predicate<Integer> filter = id -> roomLive.get(id)
                && (!kind.equals("follow_recommend") || id % 3 == 0)
                && (!kind.equals("following") || id % 5 == 0);
        List<Integer> ids = new ArrayList<>();
        for (Integer id : roomLive.keySet()) {
            if (filter.test(id)) {
                ids.add(id);
            }
        }
        if (kind.equals("discover")) {
            Collections.reverse(ids);
        }
        int from = (page - 1) * size;
        if (kind.equals("recommend") && !cursor.isEmpty()) {
            long after;
            try {
                after = Long.parseLong(cursor);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "invalid cursor");
            }
            from = 0;
            while (from < ids.size() && ids.get(from) <= after) {
                from++;
            }
        }
        from = Math.min(from, ids.size());
        int to = (int) Math.min((long) from + size, ids.size());
        JSONArray items = new JSONArray();
        for (int id : ids.subList(from, to)) {
            items.put(roomJson(id));
        }
        String next = kind.equals("recommend") && to > from ? String.valueOf(ids.get(to - 1)) : "";
        return new JSONObject().put("items", items).put("page", page)
                .put("has_more", to < ids.size()).put("cursor", next);
    }

    private JSONObject access(String roomId) throws ApiError, JSONException {
        Integer id = parseRoomId(roomId);
        if (id == null) {
            throw new ApiError(404, "room not found");
        }
        return new JSONObject().put("room_id", id).put("has_access", id % 4 != 0);
    }

    private JSONObject enterRoom(String roomId, User user) throws ApiError, JSONException {
        Integer id = parseRoomId(roomId);
        if (id == null || !roomLive.get(id)) {
            throw new ApiError(6002, "room not live");
        }
        String imToken = newImToken(user);
        long expirySeconds = imTokens.get(imToken).expiresAt() / 1000;
        String channel = "ch_" + id;
        return new JSONObject().put("room_id", id).put("session_id", ++sessionCounter)
                .put("rtc_channel", channel)
                .put("rtc_token", "rtc." + channel + "." + user.rtcUid + "." + expirySeconds)
                .put("rtc_token_uid", user.rtcUid).put("rtc_host_uid", id * 10)
                .put("im_group_id", "g_" + id).put("im_app_key", "im-app").put("im_user_id", user.userId)
                .put("im_token", imToken).put("token_expire_at", (int) expirySeconds)
                .put("online_count", (id * 7) % 500);
    }

    private JSONObject storeUpload(Map<String, String> query, byte[] body) throws ApiError, JSONException {
        String purpose = query.getOrDefault("purpose", "").trim();
        String name = query.getOrDefault("name", "").trim();
        if (purpose.isEmpty() || name.isEmpty()) {
            throw new ApiError(400, "purpose and name required");
        }
        if (body.length == 0) {
            throw new ApiError(400, "empty file");
        }
        String path = "/uploads/" + purpose + "/" + (++uploadCounter) + "_" + name;
        uploads.put(path, body);
        return new JSONObject().put("path", path).put("size", body.length).put("purpose", purpose);
    }

    private JSONObject roomJson(int id) throws JSONException {
        return new JSONObject().put("room_id", id).put("title", "Room " + id)
                .put("anchor_name", "Anchor " + id).put("cover_url", baseUrl() + "/covers/" + id + ".png")
                .put("rtc_channel", "ch_" + id)
                .put("requires_access", id % 4 == 0).put("online_count", (id * 7) % 500)
                .put("im_group_id", "g_" + id);
    }

    // ---- small helpers ----

    private String newImToken(User user) {
        long expiresAt = System.currentTimeMillis() + imTokenTtlMillis;
        String token = "im." + user.userId + "." + expiresAt + "." + randomHex(8);
        imTokens.put(token, new Token(user.userId, expiresAt));
        return token;
    }

    private synchronized Integer parseRoomId(String text) {
        try {
            int id = Integer.parseInt(text);
            return roomLive.containsKey(id) ? id : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parsePositive(String text, int fallback, String name) throws ApiError {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        try {
            int value = Integer.parseInt(text.trim());
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // answered below
        }
        throw new ApiError(400, "invalid " + name);
    }

    private static JSONObject parseBody(byte[] body) throws ApiError {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(400, "invalid json");
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        random.nextBytes(buf);
        return HexFormat.of().formatHex(buf);
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] coverPng(int id) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color((id * 37) % 256, (id * 73) % 256, (id * 151) % 256));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, int code, String message, Object data)
            throws IOException {
        String text;
        try {
            text = new JSONObject().put("code", code).put("message", message).put("data", data).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sendBytes(ex, status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
