/*
 * Stand-in for the app's backend server, which cannot be had here (DESIGN.md, "Stand-ins"): one
 * small HTTP server on loopback for the app API (under /app/), the web pages the app opens, the
 * mediahub device-cloud endpoints and plain placeholder images. Its state is in memory, seeded
 * from stubs/backend-data.json; every answer is HTTP 200 with JSON unless an endpoint says
 * otherwise, or its path is in `broken`. Endpoints are registered by area: this file holds the
 * server, the state and the login endpoints; the other *Api files in this package add theirs.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Backend {
    /** One request: its path, query, form or JSON body, and the user its bearer token names. */
    public static class Call {
        public final String method, path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> form = new HashMap<>();
        public final byte[] body;
        public final HttpExchange exchange;
        final Backend backend;

        Call(Backend backend, HttpExchange exchange, byte[] body) {
            this.backend = backend;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            parse(exchange.getRequestURI().getRawQuery(), query);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body, StandardCharsets.UTF_8), form);
            }
        }

        /** A form field, else a query parameter, else a field of a JSON body; null if none. */
        public String param(String name) {
            if (form.containsKey(name)) return form.get(name);
            if (query.containsKey(name)) return query.get(name);
            JsonObject json = json();
            return json != null && json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
        }

        public JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** The user whose token the Authorization header carries, or null. */
        public JsonObject user() {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) return null;
            Integer uid = backend.tokens.get(auth.substring(7));
            return uid == null ? null : backend.find("users", "uid", uid);
        }

        public String language() {
            return exchange.getRequestHeaders().getFirst("Accept-Language");
        }

        private static void parse(String s, Map<String, String> into) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    /** Answers a call: a JsonElement is sent as JSON, a String as HTML; null if it answered itself. */
    public interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    /** The key AppData passes to AESCipher.decrypt for the global config. */
    private static final String CONFIG_KEY = "YOUR_AES_KEY_HERE";

    private static Backend running;

    public JsonObject db;
    public final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    /** The last SMS code sent to each phone; a code is checked once. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Every call received, as "METHOD path", in order. */
    public final List<String> log = new ArrayList<>();
    /** The Accept-Language of the last call to each path. */
    public final Map<String, String> languages = new ConcurrentHashMap<>();
    /** Paths answered with a PHP error page (HTTP 200, HTML) in place of their JSON, as a broken script answers. */
    public final Set<String> broken = ConcurrentHashMap.newKeySet();
    /** Where the global config points the app's control socket (on 127.0.0.1) and video signalling. */
    public String videoDomain = "";
    public int controlPort;

    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private String base;

    /** Starts the server on a free loopback port, seeded from the data file. */
    public static synchronized Backend start() throws IOException {
        if (running == null) {
            Backend b = new Backend();
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            b.base = "http://127.0.0.1:" + b.server.getAddress().getPort() + "/";
            b.reset();
            b.register();
            b.server.createContext("/", b::serve);
            b.server.setExecutor(Executors.newCachedThreadPool());
            b.server.start();
            running = b;
            System.out.println("backend stand-in on " + b.base);
        }
        return running;
    }

    /** http://127.0.0.1:port/ */
    public String base() {
        return base;
    }

    /** Reloads the seed data, dropping every change, token and code. */
    public synchronized void reset() throws IOException {
        String data = new String(Files.readAllBytes(Paths.get(System.getProperty("qjhulian.standin.data", "stubs/backend-data.json"))), StandardCharsets.UTF_8);
        db = JsonParser.parseString(data.replace("{base}", base)).getAsJsonObject();
        tokens.clear();
        smsCodes.clear();
        languages.clear();
        broken.clear();
        synchronized (log) {
            log.clear();
        }
    }

    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    private void register() {
        registerLogin();
        VenueApi.register(this);
        MineApi.register(this);
        CarApi.register(this);
        DriveApi.register(this);
        SessionApi.register(this);
        DeviceApi.register(this);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Call call = new Call(this, exchange, body);
            synchronized (log) {
                log.add(call.method + " " + call.path);
            }
            if (call.language() != null) languages.put(call.path, call.language());
            Endpoint endpoint = endpoints.get(call.path);
            if (endpoint == null) endpoint = endpoints.get(call.path.substring(0, call.path.indexOf('/', 1) + 1)); // a folder: "/bucket/"
            Object answer;
            if (broken.contains(call.path)) {
                answer = "<br />\n<b>Fatal error</b>:  Uncaught Error in " + call.path + "<br />";
            } else if (endpoint == null) {
                answer = page(call);
            } else {
                synchronized (this) {
                    answer = endpoint.handle(call);
                }
            }
            if (answer instanceof JsonElement) {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof String) {
                send(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The web pages (db "pages", by path) and placeholder images (img/<name>.png, app/img/<path>.png, img/<name>.gif). */
    private Object page(Call call) throws IOException {
        String path = call.path.substring(1);
        if ((path.startsWith("img/") || path.startsWith("app/img/")) && path.endsWith(".png")) {
            send(call.exchange, 200, "image/png", png(path.hashCode()));
            return null;
        }
        if (path.startsWith("img/") && path.endsWith(".gif")) {
            send(call.exchange, 200, "image/gif", GIF);
            return null;
        }
        JsonObject pages = db.getAsJsonObject("pages");
        if (pages.has(path)) {
            return "<html><head><meta charset=\"utf-8\"><title>" + path + "</title></head><body>"
                    + pages.get(path).getAsString() + "</body></html>";
        }
        send(call.exchange, 404, "text/plain", ("no such page: " + path).getBytes(StandardCharsets.UTF_8));
        return null;
    }

    /** A one-frame 1x1 GIF of one solid colour (orange). */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 0xff, (byte) 0x8c, 0, 0, 0, 0,
            ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, ';'};

    /** A 32x32 PNG of one solid colour taken from seed. */
    static byte[] png(int seed) throws IOException {
        int w = 32;
        byte[] raw = new byte[w * (1 + w * 3)];
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * (1 + w * 3) + 1 + x * 3;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(z)) {
            d.write(raw);
        }
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- state helpers ----

    public JsonArray list(String name) {
        return db.getAsJsonArray(name);
    }

    /** The first object of db list `name` whose `key` equals value (compared as strings), or null. */
    public JsonObject find(String name, String key, Object value) {
        for (JsonElement e : list(name)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    /** A JSON object from key/value pairs; values may be JsonElement, Number, Boolean or String. */
    public static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            String k = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v == null ? null : String.valueOf(v));
        }
        return o;
    }

    /** {"code":code,"msg":msg} */
    public static JsonObject code(int code, String msg) {
        return obj("code", code, "msg", msg);
    }

    /** {"success":success,"message":message} */
    public static JsonObject success(boolean success, String message) {
        return obj("success", success, "message", message);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** An amount of money (batteries) as the app shows it: two decimals. */
    static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The user's order with that id, or null. */
    JsonObject order(JsonObject user, String orderId) {
        JsonObject order = find("orders", "order_id", orderId);
        return order != null && order.get("uid").getAsInt() == user.get("uid").getAsInt() ? order : null;
    }

    public String newToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.get("uid").getAsInt());
        return token;
    }

    /** Sends a random 6-digit code to a phone (here: to the log). */
    public String sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("backend stand-in: SMS code for " + phone + " is " + code);
        return code;
    }

    /** Whether code is the one sent to phone; a code is used up by its first check. */
    public boolean checkSms(String phone, String code) {
        return code != null && smsCodes.remove(phone, code);
    }

    /** A user by phone, made with the next uid when there is none. */
    public JsonObject userByPhone(String phone) {
        JsonObject user = find("users", "phone_number", phone);
        if (user == null) {
            int uid = 10001;
            for (JsonElement e : list("users")) uid = Math.max(uid, e.getAsJsonObject().get("uid").getAsInt() + 1);
            user = obj("uid", uid, "phone_number", phone, "password", "", "nickname", "用户" + phone.substring(phone.length() - 4),
                    "wallet", "0.00", "energy", 0, "vip", "1", "vip_name", "普通会员", "headimgurl", base + "img/avatar.png",
                    "cumulative_spending", "0", "nextLevel", 100);
            list("users").add(user);
        }
        return user;
    }

    /** What AESCipher.decrypt reads: Base64 of IV then AES/CBC/PKCS5 ciphertext, key MD5(key). */
    public static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)), "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[16 + sealed.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(sealed, 0, all, 16, sealed.length);
        return Base64.getEncoder().encodeToString(all);
    }

    // ---- login (map L and B) ----

    private JsonObject userData(JsonObject user) {
        JsonObject data = user.deepCopy();
        data.remove("password");
        return data;
    }

    /** The answer of a sign-in service login: code 200 with a bound phone, else 201 (bind one). */
    private JsonObject thirdPartyLogin(String service, String id, String name, String picture) {
        JsonObject account = null;
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.has(service) && u.get(service).getAsString().equals(id)) account = u;
        }
        JsonObject info = obj("service", service, "id", id, "name", name, "picture", picture);
        if (account != null) {
            return obj("success", true, "code", 200, "message", "登录成功", "token", newToken(account), "userInfo", info.toString());
        }
        String pending = "pending-" + UUID.randomUUID();
        return obj("success", true, "code", 201, "message", "请绑定手机号", "token", pending, "userInfo", info.toString());
    }

    private void registerLogin() {
        on("/app/index/getGlobalConfig.php", c -> obj("code", 200, "data", encrypt(obj(
                "control_domain", "127.0.0.1", "control_port", controlPort, "video_stream_domain", videoDomain).toString(), CONFIG_KEY)));
        on("/app/code/send-verification-code.php", c -> {
            String phone = c.param("phoneNumber");
            if (phone == null || !phone.matches("\\d{11}")) return success(false, "手机号格式错误");
            sendSms(phone);
            return success(true, "验证码已发送");
        });
        on("/app/user/login/login.php", c -> {
            String phone = c.param("phoneNumber");
            if (!checkSms(phone, c.param("verificationCode"))) return success(false, "验证码错误或已失效");
            JsonObject user = userByPhone(phone);
            return obj("success", true, "message", "登录成功", "token", newToken(user));
        });
        on("/app/user/login/password_login.php", c -> {
            JsonObject user = find("users", "phone_number", c.param("phone_number"));
            if (user == null || user.get("password").getAsString().isEmpty()
                    || !user.get("password").getAsString().equals(c.param("password"))) {
                return success(false, "手机号或密码错误");
            }
            return obj("success", true, "message", "登录成功", "token", newToken(user));
        });
        on("/app/user/login/verifyToken.php", c -> {
            JsonObject user = c.user();
            if (user == null) return success(false, "登录已过期，请重新登录");
            return obj("success", true, "data", userData(user));
        });
        on("/app/user/login/google_login.php", c -> thirdPartyLogin("google", c.param("unionId"), c.param("displayName"), c.param("headImgUrl")));
        on("/app/user/login/facebook_login.php", c -> thirdPartyLogin("facebook", c.param("id"), c.param("name"), c.param("picture")));
        on("/app/user/login/Dy_login.php", c -> {
            String code = c.param("code");
            if (code == null || code.isEmpty()) return success(false, "授权码无效");
            // Douyin's exchange of the code for the account's open id cannot be had: the code is taken as that id
            return thirdPartyLogin("douyin", code, "抖音用户", "");
        });
        on("/app/user/login/Bindmobile.php", c -> {
            String phone = c.param("phoneNumber");
            if (!checkSms(phone, c.param("verificationCode"))) return success(false, "验证码错误或已失效");
            JsonObject user = userByPhone(phone);
            String userInfo = c.param("userInfo");
            if (userInfo != null && userInfo.startsWith("{")) {
                JsonObject info = JsonParser.parseString(userInfo).getAsJsonObject();
                user.addProperty(info.get("service").getAsString(), info.get("id").getAsString());
            }
            return obj("success", true, "message", "绑定成功", "token", newToken(user));
        });
        on("/app/api/check_version.php", c -> obj("success", true, "apk_url", db.get("apk_url").getAsString()));
    }
}
