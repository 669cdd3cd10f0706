/*
 * Part of the backend stand-in (see Backend): the endpoints the driving screen calls during a
 * session (map A, section 3, #4, #6, #9-#13) and the report dialog's submit_report.php. A shared
 * car's session starts the user's waiting reservation at the car's venue; gifts are paid in
 * batteries from the wallet.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

public final class SessionApi {
    private SessionApi() {
    }

    public static void register(Backend b) {
        // A waiting reservation of the user at the car's venue becomes a driving order; its
        // package's minutes are the time left.
        b.on("/app/user/car/DriveReservationManager.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(300, "请先登录");
            JsonObject car = DriveApi.car(b, c.param("serial_number"));
            if (car == null) return Backend.code(404, "车辆不存在");
            JsonObject reservation = VenueApi.waiting(b, car.get("venue").getAsString(), user);
            if (reservation == null) return Backend.code(400, "您在本场地没有等待驾驶的预约");
            JsonObject pack = b.find("packages", "ID", reservation.get("shop_id").getAsString());
            String orderId = reservation.get("order_number").getAsString();
            reservation.addProperty("order_status", "正在驾驶");
            b.list("orders").add(Backend.obj("order_id", orderId, "uid", user.get("uid").getAsInt(),
                    "serial_number", car.get("serial_number").getAsString(), "status", "正在驾驶", "billing_rules", 1,
                    "duration", 0, "payment_amount", pack.get("Battery").getAsString(), "start_time", Backend.now(), "end_time", "",
                    "pay_type", "", "note", "", "can_appeal", 0));
            car.addProperty("driver", user.get("nickname").getAsString());
            return Backend.obj("code", 200, "msg", "开始驾驶", "data", Backend.obj(
                    "expireTime", String.valueOf(pack.get("Minutes").getAsInt() * 60), "order_number", orderId));
        });
        b.on("/app/user/Order/CheckAndCompleteOrder.php", c -> {
            JsonObject user = c.user();
            JsonObject order = user == null ? null : b.order(user, c.param("order_id"));
            if (order == null) return Backend.code(404, "订单不存在");
            if ("正在驾驶".equals(order.get("status").getAsString())) return Backend.code(200, "驾驶中");
            return Backend.obj("code", 400, "duration", order.get("duration").getAsInt(), "msg", "订单已结束");
        });
        b.on("/app/user/FaultReport/SubmitFaultReport.php", c -> {
            if (c.user() == null) return Backend.code(300, "请先登录");
            b.list("reports").add(Backend.obj("uid", c.user().get("uid").getAsInt(), "device_id", c.param("serial_number"),
                    "reasons", c.param("fault_reason")));
            return Backend.code(200, "故障已上报");
        });
        b.on("/app/user/FaultReport/submit_report.php", c -> {
            if (c.user() == null) return Backend.code(300, "请先登录");
            String reasons = c.param("report_reasons");
            if (reasons == null || reasons.isEmpty()) return Backend.code(400, "请选择举报原因");
            b.list("reports").add(Backend.obj("uid", c.user().get("uid").getAsInt(), "device_id", c.param("device_id"),
                    "reasons", reasons));
            return Backend.code(200, "举报成功");
        });
        b.on("/app/user/Order/CreateGiftOrder.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(300, "请先登录");
            BigDecimal price = new BigDecimal(c.param("payment_amount"));
            BigDecimal wallet = new BigDecimal(user.get("wallet").getAsString());
            if (wallet.compareTo(price) < 0) return Backend.code(400, "电池不足，请先充值");
            user.addProperty("wallet", Backend.money(wallet.subtract(price)));
            b.list("gift_orders").add(Backend.obj("uid", user.get("uid").getAsInt(), "serial_number", c.param("serial_number"),
                    "venue", c.param("reservation_id"), "payment_amount", price.toPlainString()));
            return Backend.code(200, "赠送成功");
        });
        // Names the user's last gift order and answers the venue's name (code 0 = ok).
        b.on("/app/user/car/set_giftInfo.php", c -> {
            JsonObject user = c.user();
            JsonObject venue = b.find("venues", "id", c.param("giftVenue"));
            if (user == null || venue == null) return Backend.obj("code", 1, "venueName", "", "msg", "参数错误");
            JsonObject last = null;
            for (JsonElement e : b.list("gift_orders")) {
                if (e.getAsJsonObject().get("uid").getAsInt() == user.get("uid").getAsInt()) last = e.getAsJsonObject();
            }
            if (last == null) return Backend.obj("code", 1, "venueName", "", "msg", "没有礼物订单");
            for (String k : new String[]{"userName", "giftID", "giftName", "gifUrl", "gId"}) last.addProperty(k, c.param(k));
            return Backend.obj("code", 0, "venueName", venue.get("venue_name").getAsString(), "msg", "ok");
        });
        b.on("/app/user/car/get_giftDetail.php", c -> Backend.obj("code", 200, "data", b.list("gifts")));
        // A lap time on the leaderboard of the event at the car's venue.
        b.on("/app/user/top/Submitscores.php", c -> {
            JsonObject user = c.user();
            JsonObject car = DriveApi.car(b, c.param("serial_number"));
            if (user == null || car == null) return Backend.code(400, "参数错误");
            JsonObject event = b.find("events", "venue_id", car.get("venue").getAsString());
            if (event == null) return Backend.code(400, "本场地没有赛事");
            b.list("leaderboard").add(Backend.obj("event_id", event.get("id").getAsInt(), "venue_id", event.get("venue_id").getAsInt(),
                    "nickname", user.get("nickname").getAsString(), "lap_time", c.param("lap_time"), "headimgurl", user.get("headimgurl").getAsString()));
            return Backend.code(200, "成绩已提交");
        });
    }
}
