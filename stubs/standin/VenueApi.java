/*
 * Part of the backend stand-in (see Backend): the endpoints of the home tab, the venue screen,
 * booking a package (paid by balance), the shared cars of a venue, the venue's leaderboard and the
 * ranking tab (maps B, C and D, section 3).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class VenueApi {
    private VenueApi() {
    }

    static final String WAITING = "等待驾驶", CANCELLED = "已取消";

    /** The waiting reservations at a venue, oldest first: the venue's queue. */
    static List<JsonObject> queue(Backend b, String venueId) {
        List<JsonObject> queue = new ArrayList<>();
        for (JsonElement e : b.list("reservations")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("venue_id").getAsString().equals(venueId) && WAITING.equals(r.get("order_status").getAsString())) queue.add(r);
        }
        return queue;
    }

    /** The user's waiting reservation at a venue, or null. */
    static JsonObject waiting(Backend b, String venueId, JsonObject user) {
        for (JsonObject r : queue(b, venueId)) {
            if (r.get("uid").getAsInt() == user.get("uid").getAsInt()) return r;
        }
        return null;
    }

    /** A venue as the lists show it, its queue counted from the reservations. */
    static JsonObject venue(Backend b, JsonObject v) {
        JsonObject out = v.deepCopy();
        out.addProperty("queue_length", String.valueOf(queue(b, v.get("id").getAsString()).size()));
        return out;
    }

    /** A reservation as the app reads it: whose turn it is (driver_status) and how long to wait. */
    static JsonObject reservation(Backend b, JsonObject r) {
        JsonObject out = r.deepCopy();
        int ahead = 0, minutes = 0;
        for (JsonObject q : queue(b, r.get("venue_id").getAsString())) {
            if (q == r) break;
            ahead++;
            minutes += q.get("minutes").getAsInt();
        }
        out.addProperty("driver_status", WAITING.equals(r.get("order_status").getAsString()) && ahead == 0 ? 1 : 0);
        out.addProperty("wait_time", minutes + "分钟");
        return out;
    }

    public static void register(Backend b) {
        b.on("/app/index/indexlabe.php", c -> {
            JsonArray labels = b.list("labels");
            if (labels.size() == 0) return Backend.code(404, "暂无标签");
            JsonObject answer = Backend.code(200, "ok");
            answer.add("data", labels.get(labels.size() - 1));
            return answer;
        });
        b.on("/app/user/city/fetch_venues.php", c -> {
            String id = c.param("id");
            JsonArray data = new JsonArray();
            for (JsonElement e : b.list("venues")) {
                if (id == null || e.getAsJsonObject().get("id").getAsString().equals(id)) data.add(venue(b, e.getAsJsonObject()));
            }
            JsonObject answer = Backend.obj("code", 200, "data", data);
            if (id != null) answer.addProperty("queueCount", String.valueOf(queue(b, id).size()));
            return answer;
        });
        b.on("/app/index/carouse_messages.php", c -> Backend.obj("code", 200, "message", "ok", "notifications", b.list("notifications")));
        b.on("/app/index/venun.php", c -> {
            JsonArray data = new JsonArray();
            JsonObject images = b.db.getAsJsonObject("venue_images");
            String id = c.param("venue_id");
            if (id != null && images.has(id)) {
                for (JsonElement url : images.getAsJsonArray(id)) data.add(Backend.obj("image_url", url));
            }
            return Backend.obj("code", 200, "data", data);
        });

        // ---- booking ----
        b.on("/app/user/Order/CheckReservation.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.obj("code", 300, "msg", "请先登录", "data", new JsonArray());
            JsonObject r = waiting(b, String.valueOf(c.param("reservation_location")), user);
            if (r == null) return Backend.obj("code", 201, "msg", "暂无预约", "data", new JsonArray());
            JsonArray data = new JsonArray();
            data.add(reservation(b, r));
            return Backend.obj("code", 200, "msg", "ok", "data", data);
        });
        b.on("/app/user/pricing_options/fetch_pricing_options.php", c -> {
            String venueId = String.valueOf(c.param("bind_location_id"));
            JsonObject user = c.user();
            int energy = 0;
            for (JsonElement e : b.list("venue_energy")) {
                JsonObject ve = e.getAsJsonObject();
                if (user != null && ve.get("uid").getAsInt() == user.get("uid").getAsInt() && ve.get("venue_id").getAsString().equals(venueId)) {
                    energy = ve.get("energy").getAsInt();
                }
            }
            JsonArray packages = new JsonArray();
            for (JsonElement e : b.list("packages")) {
                if (e.getAsJsonObject().get("BindLocation").getAsString().equals(venueId)) packages.add(e);
            }
            return Backend.obj("code", 200, "data", Backend.obj("energy", String.valueOf(energy), "show_alipay", b.db.get("show_alipay"),
                    "show_wechat", b.db.get("show_wechat"), "usage_based", packages));
        });
        b.on("/app/user/Order/addReservation.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(300, "请先登录");
            String venueId = c.param("reservation_id");
            JsonObject venue = b.find("venues", "id", venueId);
            JsonObject pkg = b.find("packages", "ID", c.param("shop_id"));
            if (venue == null || pkg == null || !pkg.get("BindLocation").getAsString().equals(venueId)) return Backend.code(404, "套餐不存在");
            if (waiting(b, venueId, user) != null) return Backend.code(201, "您在该场地已有预约");
            BigDecimal wallet = new BigDecimal(user.get("wallet").getAsString());
            BigDecimal price = new BigDecimal(pkg.get("Battery").getAsString());
            if (wallet.compareTo(price) < 0) return Backend.code(202, "余额不足，请先充值");
            user.addProperty("wallet", Backend.money(wallet.subtract(price)));
            JsonObject r = Backend.obj("order_number", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", b.list("reservations").size() + 1),
                    "uid", user.get("uid"), "venue_id", venueId, "order_status", WAITING, "status", "1",
                    "reservation_type", c.param("reservation_type"), "reservation_location", venue.get("venue_name"),
                    "reservation_time", Backend.now(),
                    "shop_id", pkg.get("ID"), "minutes", pkg.get("Minutes"), "battery", pkg.get("Battery"));
            b.list("reservations").add(r);
            return Backend.code(200, "预约成功");
        });
        b.on("/app/user/Order/CancelReservation.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(300, "请先登录");
            JsonObject r = b.find("reservations", "order_number", c.param("order_number"));
            if (r == null || r.get("uid").getAsInt() != user.get("uid").getAsInt()) return Backend.code(404, "预约不存在");
            if (!WAITING.equals(r.get("order_status").getAsString())) return Backend.code(201, "该预约不可取消");
            r.addProperty("order_status", CANCELLED);
            r.addProperty("status", "0");
            user.addProperty("wallet", Backend.money(new BigDecimal(user.get("wallet").getAsString()).add(new BigDecimal(r.get("battery").getAsString()))));
            return Backend.code(200, "已取消");
        });

        // ---- shared cars ----
        b.on("/app/user/car/share_car.php", c -> {
            JsonArray cars = new JsonArray();
            for (JsonElement e : b.list("cars")) {
                JsonObject car = e.getAsJsonObject();
                if (car.get("venue").getAsString().equals(c.param("id")) && "正在共享".equals(car.get("sharing_status").getAsString())) {
                    JsonObject row = new JsonObject();
                    for (String k : new String[]{"serial_number", "name", "photo_url", "status", "battery_level", "voltage", "vehicle_status",
                            "ing_name", "driver", "share_name", "billing_name", "vip", "vehicle_level"}) {
                        row.add(k, car.get(k));
                    }
                    cars.add(row);
                }
            }
            return Backend.obj("code", 200, "data", Backend.obj("additional_data", cars));
        });
        b.on("/app/user/car/drive_car.php", c -> {
            if ("1".equals(c.param("nub"))) return CarApi.driveMyCar(b, c);
            if (c.user() == null) return Backend.code(300, "请先登录");
            JsonObject car = b.find("cars", "serial_number", c.param("serial_number"));
            if (car == null) return Backend.code(404, "车辆不存在");
            String status = car.get("status").getAsString();
            if (!"在线".equals(status) || !car.get("driver").isJsonNull()) {
                return Backend.code(201, "离线".equals(status) ? "车辆未上线" : "车辆正在被他人驾驶");
            }
            JsonObject answer = Backend.code(200, "ok");
            answer.add("data", Backend.obj("serial_number", car.get("serial_number"), "description", car.get("billing_name")));
            return answer;
        });
        b.on("/app/user/car/get_devices_video.php", c -> {
            JsonObject car = b.find("cars", "serial_number", c.param("serialNumber"));
            if (car == null || car.get("image_device_serial").getAsString().isEmpty()) return Backend.code(1, "设备不存在");
            return Backend.obj("code", 0, "msg", "ok", "deviceType", c.param("type"), "DevId", car.get("image_device_serial"));
        });

        // ---- leaderboard and ranking ----
        b.on("/app/user/city/getEventDetails.php", c -> {
            JsonArray data = new JsonArray();
            JsonObject event = b.find("events", "id", c.param("eventId"));
            if (event != null) data.add(event);
            return Backend.obj("code", 200, "data", data);
        });
        b.on("/app/user/city/get_leaderboard_data.php", c -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : b.list("leaderboard")) {
                JsonObject row = e.getAsJsonObject();
                if (row.get("event_id").getAsString().equals(c.param("event_id")) && row.get("venue_id").getAsString().equals(c.param("venue_id"))) rows.add(row);
            }
            rows.sort((x, y) -> x.get("lap_time").getAsString().compareTo(y.get("lap_time").getAsString()));
            JsonArray data = new JsonArray();
            rows.forEach(data::add);
            return Backend.obj("code", 200, "data", data);
        });
        b.on("/app/user/top/GetTopRanks.php", c -> {
            List<JsonObject> users = new ArrayList<>();
            for (JsonElement e : b.list("users")) users.add(e.getAsJsonObject());
            users.sort((x, y) -> new BigDecimal(y.get("cumulative_spending").getAsString()).compareTo(new BigDecimal(x.get("cumulative_spending").getAsString())));
            JsonArray data = new JsonArray();
            for (JsonObject u : users) {
                data.add(Backend.obj("vip", u.get("vip"), "nickname", u.get("nickname"), "vip_name", u.get("vip_name"), "headimgurl", u.get("headimgurl")));
            }
            return Backend.obj("code", 200, "data", data);
        });
    }
}
