/*
 * Part of the backend stand-in (see Backend): the endpoints of the Mine tab and the screens it
 * opens (maps B and D, section 3): nickname, upgrade requirement, energy codes, recharge orders
 * (the billing stand-ins answer unpaid, so an order stays unpaid), reservations, driving orders
 * and their appeals, feedback and energy per venue. It also stands in for Aliyun OSS: the STS
 * answer points the OSS SDK at this server (endpoint "http://127.0.0.1:<port>": a bare host gets
 * the SDK's default https, which it refuses for an IP), which takes its PutObject (path-style, as
 * the SDK sends it to an IP endpoint) into db "uploads".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class MineApi {
    /** The bucket the STS answer names; uploads arrive as PUT /<bucket>/<key>. */
    static final String BUCKET = "qjhulian-appeal";

    private MineApi() {
    }

    /** A recharge order, unpaid until a payment service confirms it (none does here). */
    private static JsonObject rechargeOrder(Backend b, Backend.Call c, JsonObject user, String channel) {
        JsonObject product = b.find("products", "id", c.param("shop_id"));
        double custom = c.param("custom_amount") == null ? 0 : Double.parseDouble(c.param("custom_amount"));
        if (custom > 0 && custom < 4) return null;
        if (custom <= 0 && product == null) return null;
        String amount = Backend.money(BigDecimal.valueOf(custom > 0 ? custom : product.get("price").getAsDouble()));
        JsonObject order = Backend.obj("out_trade_no", "R" + System.currentTimeMillis() + b.list("recharge_orders").size(),
                "uid", user.get("uid"), "channel", channel, "amount", amount, "status", "unpaid", "created", Backend.now());
        b.list("recharge_orders").add(order);
        return order;
    }

    public static void register(Backend b) {
        b.on("/app/user/set/updateNickname.php", c -> {
            JsonObject user = c.user();
            if (user == null || !user.get("uid").getAsString().equals(c.param("uid"))) return Backend.success(false, "登录已过期，请重新登录");
            String nickname = c.param("nickname") == null ? "" : c.param("nickname").trim();
            if (nickname.isEmpty()) return Backend.success(false, "昵称不能为空");
            user.addProperty("nickname", nickname);
            return Backend.success(true, "昵称修改成功");
        });
        b.on("/app/user/top/GetUpgradeRequirement.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.obj("code", 401, "message", "登录已过期，请重新登录");
            return Backend.obj("code", 200, "message", "再消费" + user.get("nextLevel").getAsInt() + "电池即可升级");
        });
        b.on("/app/user/login/redeemEnergyCode.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.obj("code", 401, "message", "登录已过期，请重新登录");
            JsonObject code = b.find("redeem_codes", "code", c.param("codes"));
            if (code == null) return Backend.obj("code", 404, "message", "兑换码不存在");
            if (code.get("used").getAsBoolean()) return Backend.obj("code", 409, "message", "兑换码已被使用");
            code.addProperty("used", true);
            int value = code.get("energy_value").getAsInt();
            user.addProperty("energy", user.get("energy").getAsInt() + value);
            return Backend.obj("code", 200, "message", "兑换成功", "energy_value", value);
        });

        // ---- recharge (PurchaseActivity) ----
        b.on("/app/pay/getProductList.php", c -> Backend.obj("code", 200, "msg", "", "data", Backend.obj(
                "show_alipay", b.db.get("show_alipay"), "show_wechat", b.db.get("show_wechat"), "products", b.list("products"))));
        b.on("/app/pay/AlipayPay.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            JsonObject order = rechargeOrder(b, c, user, "alipay");
            if (order == null) return Backend.code(400, "充值金额无效");
            String biz = Backend.obj("out_trade_no", order.get("out_trade_no"), "total_amount", order.get("amount"),
                    "subject", "电池充值", "product_code", "QUICK_MSECURITY_PAY").toString();
            String info = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&timestamp=" + order.get("created").getAsString()
                    + "&biz_content=" + java.net.URLEncoder.encode(biz, StandardCharsets.UTF_8) + "&sign=standin";
            return Backend.obj("code", 200, "msg", "", "order_info", info);
        });
        b.on("/app/pay/pay.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            JsonObject order = rechargeOrder(b, c, user, "wechat");
            if (order == null) return Backend.code(400, "充值金额无效");
            return Backend.obj("code", 200, "msg", "", "app_pay_params", Backend.obj("appid", "wx_placeholder_app_id",
                    "partnerid", "1900000109", "prepayid", "wx" + order.get("out_trade_no").getAsString(), "package", "Sign=WXPay",
                    "noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "sign", "standin"));
        });

        // ---- reservations and orders ----
        b.on("/app/user/Order/GetReservations.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            JsonArray data = new JsonArray();
            for (JsonElement e : b.list("reservations")) {
                JsonObject r = e.getAsJsonObject();
                if (r.get("uid").getAsInt() != user.get("uid").getAsInt()) continue;
                data.add(Backend.obj("order_number", r.get("order_number"), "order_status", r.get("order_status"),
                        "reservation_type", r.get("reservation_type"), "reservation_location", r.get("reservation_location"),
                        "reservation_time", r.get("reservation_time")));
            }
            return Backend.obj("code", 200, "msg", "", "data", data);
        });
        b.on("/app/user/Order/get_orders.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            JsonArray orders = new JsonArray();
            for (JsonElement e : b.list("orders")) {
                if (e.getAsJsonObject().get("uid").getAsInt() != user.get("uid").getAsInt()) continue;
                JsonObject o = e.getAsJsonObject().deepCopy();
                o.remove("uid");
                orders.add(o);
            }
            return Backend.obj("code", 200, "msg", "", "data", Backend.obj("orders", orders));
        });
        b.on("/app/user/Order/CompleteOrder.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            JsonObject order = b.order(user, c.param("order_id"));
            if (order == null) return Backend.code(404, "订单不存在");
            if (!"正在驾驶".equals(order.get("status").getAsString())) return Backend.code(400, "订单不在驾驶中");
            order.addProperty("status", "已完成");
            order.addProperty("end_time", Backend.now());
            order.addProperty("pay_type", c.param("pay"));
            order.addProperty("can_appeal", 1);
            JsonObject reservation = b.find("reservations", "order_number", order.get("order_id").getAsString());
            if (reservation != null) reservation.addProperty("order_status", "已完成");
            return Backend.code(200, "订单已完成");
        });
        b.on("/app/user/Order/submit_order_appeal.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            JsonObject order = b.order(user, c.param("order_id"));
            if (order == null) return Backend.code(404, "订单不存在");
            if (order.get("can_appeal").getAsInt() == 0) return Backend.code(400, "该订单不可申诉");
            if (b.find("uploads", "key", c.param("image_url")) == null) return Backend.code(400, "请上传图片");
            b.list("appeals").add(Backend.obj("order_id", order.get("order_id"), "uid", user.get("uid"), "reason", c.param("reason"),
                    "image_url", c.param("image_url")));
            order.addProperty("can_appeal", 0);
            order.addProperty("note", "客服处理中");
            return Backend.code(200, "申诉已提交");
        });

        // ---- feedback and energy ----
        b.on("/app/user/set/submit_feedback.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            String content = c.param("content") == null ? "" : c.param("content").trim();
            if (content.isEmpty()) return Backend.code(400, "请输入反馈内容");
            b.list("feedback").add(Backend.obj("uid", user.get("uid"), "content", content));
            return Backend.code(200, "感谢您的反馈");
        });
        b.on("/app/user/login/get_energy_list.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            JsonArray data = new JsonArray();
            for (JsonElement e : b.list("venue_energy")) {
                JsonObject ve = e.getAsJsonObject();
                if (ve.get("uid").getAsInt() != user.get("uid").getAsInt()) continue;
                JsonObject venue = b.find("venues", "id", ve.get("venue_id"));
                data.add(Backend.obj("venue_name", venue.get("venue_name"), "energy", ve.get("energy")));
            }
            return Backend.obj("code", 200, "msg", "", "data", data);
        });

        // ---- Aliyun OSS ----
        b.on("/app/oss/getOssUploadToken.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(401, "登录已过期，请重新登录");
            JsonObject sts = Backend.obj("accessKeyId", "STS." + UUID.randomUUID().toString().replace("-", "").substring(0, 16),
                    "accessKeySecret", UUID.randomUUID().toString().replace("-", ""), "securityToken", UUID.randomUUID().toString(),
                    "expiration", new Date(System.currentTimeMillis() + 3_600_000).toInstant().toString(), "bucket", BUCKET,
                    "endpoint", b.base().substring(0, b.base().length() - 1), "dir", "appeal/" + user.get("uid").getAsString() + "/");
            b.list("oss_credentials").add(sts);
            return Backend.obj("code", 200, "msg", "ok", "data", sts);
        });
        b.on("/" + BUCKET + "/", c -> {
            String key = c.path.substring(BUCKET.length() + 2);
            String error = ossCheck(b, c, key);
            if (error != null) {
                byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code><Message>" + error
                        + "</Message><RequestId>standin</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
                Backend.send(c.exchange, 403, "application/xml", xml);
                return null;
            }
            b.list("uploads").add(Backend.obj("key", key, "data", Base64.getEncoder().encodeToString(c.body)));
            // The ETag is the body's MD5 packed into a type-3 UUID, which overwrites six bits of
            // the digest with version and variant bits, so it can differ from real OSS, whose ETag
            // for a simple PutObject is the plain uppercase hex MD5 of the body.
            c.exchange.getResponseHeaders().set("ETag", "\"" + UUID.nameUUIDFromBytes(c.body).toString().replace("-", "").toUpperCase(Locale.ROOT) + "\"");
            c.exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString());
            Backend.send(c.exchange, 200, "application/xml", new byte[0]);
            return null;
        });
    }

    /**
     * Checks an OSS PutObject as OSS does for STS credentials: a PUT signed with a key this
     * server issued, carrying its security token, into that key's dir. Null if it may pass,
     * else the OSS error code.
     */
    private static String ossCheck(Backend b, Backend.Call c, String key) throws Exception {
        if (!"PUT".equals(c.method)) return "MethodNotAllowed";
        String auth = c.exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) return "AccessDenied";
        JsonObject sts = b.find("oss_credentials", "accessKeyId", auth.substring(4, auth.lastIndexOf(':')));
        if (sts == null) return "InvalidAccessKeyId";
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, java.util.List<String>> h : c.exchange.getRequestHeaders().entrySet()) {
            String name = h.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-oss-")) ossHeaders.put(name, h.getValue().get(0).trim());
        }
        if (!sts.get("securityToken").getAsString().equals(ossHeaders.get("x-oss-security-token"))) return "InvalidSecurityToken";
        StringBuilder toSign = new StringBuilder("PUT\n");
        // Here Content-MD5 only enters the string to sign; real OSS also checks it against the
        // body and refuses the upload if they differ.
        for (String h : new String[]{"Content-MD5", "Content-Type", "Date"}) {
            String v = c.exchange.getRequestHeaders().getFirst(h);
            toSign.append(v == null ? "" : v.trim()).append('\n');
        }
        for (Map.Entry<String, String> h : ossHeaders.entrySet()) toSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        toSign.append('/').append(BUCKET).append('/').append(key);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(sts.get("accessKeySecret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        if (!auth.substring(auth.lastIndexOf(':') + 1).equals(signature)) return "SignatureDoesNotMatch";
        if (!key.startsWith(sts.get("dir").getAsString())) return "AccessDenied";
        // This check passes without looking at the credential's expiration or at how far the Date
        // header is from the server clock, whereas real OSS refuses expired STS tokens and
        // requests whose time is too far off.
        return null;
    }
}
