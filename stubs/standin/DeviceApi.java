/*
 * Part of the backend stand-in (see Backend): the mediahub device-cloud account endpoints (map B,
 * section 3, #13-#14, DevHttp's device list and BindDevFrag's binding), on the paths the app
 * requests (the mediahub settings point at the backend's root), and the banner and venue lists that
 * BannerActivity and VenueActivity fetch (map B, section 3, #11-#12).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public final class DeviceApi {
    private DeviceApi() {
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The items of db list name, ordered by their sort_order. */
    static JsonArray sorted(Backend b, String name) {
        if (b.list(name) == null) return null; // a list the data lacks is answered as null
        List<JsonElement> items = new ArrayList<>();
        b.list(name).forEach(items::add);
        items.sort(Comparator.comparingInt(e -> e.getAsJsonObject().get("sort_order").getAsInt()));
        JsonArray out = new JsonArray();
        items.forEach(out::add);
        return out;
    }

    /** The mediahub user that the call's AuthId and AuthCode name, or null. */
    static JsonObject authorized(Backend b, Backend.Call c) {
        JsonObject user = b.find("mediahub_users", "auth_id", c.param("AuthId"));
        return user != null && user.has("auth_code") && user.get("auth_code").getAsString().equals(c.param("AuthCode")) ? user : null;
    }

    public static void register(Backend b) {
        // Only the HTTP status counts: 200 registered, 201 the name is taken
        b.on("/user/OnReg", c -> {
            String acc = c.param("acc");
            if (b.find("mediahub_users", "acc", acc) != null) {
                Backend.send(c.exchange, 201, "application/json", Backend.code(201, "用户已存在").toString().getBytes(StandardCharsets.UTF_8));
                return null;
            }
            int uid = 501;
            for (JsonElement e : b.list("mediahub_users")) uid = Math.max(uid, e.getAsJsonObject().get("uid").getAsInt() + 1);
            b.list("mediahub_users").add(Backend.obj("acc", acc, "pwd", c.param("pwd"), "uname", c.param("uname"), "uid", String.valueOf(uid), "auth_id", "AUTH" + uid));
            return Backend.code(200, "注册成功");
        });
        // Digest login: Result = md5(md5("/user/postlogin:"+Other)+":"+md5(Name+":"+Realm)+":"+md5(pwd))
        b.on("/user/postLogin", c -> {
            JsonObject user = b.find("mediahub_users", "acc", c.param("Name"));
            if (user == null || c.param("Realm") == null || c.param("Other") == null) return Backend.obj("status", 401, "msg", "用户名或密码错误");
            String expected = md5(md5("/user/postlogin:" + c.param("Other")) + ":" + md5(c.param("Name") + ":" + c.param("Realm"))
                    + ":" + md5(user.get("pwd").getAsString()));
            if (!expected.equals(c.param("Result"))) return Backend.obj("status", 401, "msg", "用户名或密码错误");
            String authCode = UUID.randomUUID().toString().replace("-", "");
            user.addProperty("auth_code", authCode);
            return Backend.obj("status", 200, "uid", user.get("uid").getAsString(),
                    "AuthInfo", Backend.obj("ID", user.get("auth_id").getAsString(), "AuthCode", authCode));
        });
        // All the devices of the user that AuthId and AuthCode name (the app asks for page -1)
        b.on("/Iot/Dev/GetUserDevs", c -> {
            JsonObject user = authorized(b, c);
            if (user == null) return Backend.code(401, "授权无效");
            JsonArray list = new JsonArray();
            for (JsonElement e : b.list("mediahub_devices")) {
                JsonObject dev = e.getAsJsonObject().deepCopy();
                if (dev.remove("owner").getAsString().equals(user.get("uid").getAsString())) list.add(dev);
            }
            return Backend.obj("code", 200, "msg", "ok", "list", list);
        });
        // Binds the device of that MAC to the user of AuthId and AuthCode; a bound MAC is refused
        b.on("/Iot/Dev/BindUserDev", c -> {
            JsonObject user = authorized(b, c);
            if (user == null) return Backend.code(401, "授权无效");
            if (b.find("mediahub_devices", "DevId", c.param("Mac")) != null) return Backend.code(409, "设备已被绑定");
            b.list("mediahub_devices").add(Backend.obj("owner", user.get("uid").getAsString(), "DevId", c.param("Mac"), "series", "00000000",
                    "Id", String.valueOf(b.list("mediahub_devices").size() + 1), "devType", "1", "CloudStatus", "0", "DevName", c.param("Mac")));
            return Backend.code(200, "绑定成功");
        });
        b.on("/app/index/get_banners.php", c -> Backend.obj("code", 200, "message", "ok",
                "data", Backend.obj("banners", sorted(b, "banners"), "zones", sorted(b, "zones"))));
        b.on("/app/venues/get_venues.php", c -> {
            JsonArray venues = new JsonArray();
            for (JsonElement e : b.list("venues")) {
                if (e.getAsJsonObject().get("zone_id").getAsString().equals(c.param("zone_id"))) venues.add(VenueApi.venue(b, e.getAsJsonObject()));
            }
            return Backend.obj("code", 200, "message", "ok", "data", venues);
        });
    }
}
