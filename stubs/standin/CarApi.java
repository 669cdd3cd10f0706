/*
 * Part of the backend stand-in (see Backend): the endpoints of the car tab, the user's own cars
 * (map C, section 3, #1-#7; map A, section 3, #14-#16): the list, device registration, sharing,
 * driving one's own car and its control settings.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class CarApi {
    private CarApi() {
    }

    private static final String[] INT_SETTINGS = {"throttle_max", "throttle_min", "direction_max", "direction_min", "direction_mid"};
    private static final String[] TEXT_SETTINGS = {"ttt", "ddd", "hhh", "ch1", "ch2", "ch3", "ch4", "ch5", "ch6"};

    /** The caller's own car with that serial number, or null. */
    static JsonObject ownCar(Backend b, Backend.Call c, String serial) {
        JsonObject user = c.user();
        JsonObject car = b.find("cars", "serial_number", serial);
        return user == null || car == null || !car.get("owner").equals(user.get("uid")) ? null : car;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * drive_car.php as CarAdapter sends it (serial_number, nub=1): the owner may drive; code 100
     * with a takeover question when someone else is driving.
     */
    public static JsonObject driveMyCar(Backend b, Backend.Call c) {
        if (c.user() == null) return Backend.code(300, "请先登录");
        JsonObject car = ownCar(b, c, c.param("serial_number"));
        if (car == null) return Backend.code(404, "车辆不存在");
        JsonElement driver = car.get("driver");
        if (!driver.isJsonNull() && !driver.getAsString().equals(c.user().get("nickname").getAsString())) {
            return Backend.code(100, driver.getAsString() + " 正在驾驶您的车辆，是否接管？");
        }
        return Backend.code(200, "可以驾驶");
    }

    public static void register(Backend b) {
        b.on("/app/user/car/get_car.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(300, "请先登录");
            JsonArray mine = new JsonArray();
            for (JsonElement e : b.list("cars")) {
                JsonObject car = e.getAsJsonObject();
                if (!car.get("owner").equals(user.get("uid"))) continue;
                JsonObject row = new JsonObject();
                for (String k : new String[]{"serial_number", "name", "photo_url", "status", "battery_level", "voltage", "vehicle_status", "sharing_status"}) {
                    row.add(k, car.get(k));
                }
                mine.add(row);
            }
            return Backend.obj("code", 200, "msg", "", "data", Backend.obj("additional_data", mine));
        });
        b.on("/app/user/car/DeviceRegistration.php", c -> {
            JsonObject user = c.user();
            if (user == null) return Backend.code(300, "请先登录");
            String serial = c.param("serial_number"), name = c.param("name");
            if (blank(serial) || blank(name)) return Backend.code(400, "序列号和名称不能为空");
            serial = serial.trim();
            if (b.find("cars", "serial_number", serial) != null) return Backend.code(409, "该设备已被绑定");
            JsonObject car = b.db.getAsJsonObject("new_car").deepCopy();
            car.addProperty("serial_number", serial);
            car.add("owner", user.get("uid"));
            car.addProperty("name", name.trim());
            car.addProperty("topic", serial);
            b.list("cars").add(car);
            return Backend.code(200, "设备添加成功");
        });
        b.on("/app/user/car/get_description.php", c -> Backend.obj("code", 200, "msg", "",
                "data", Backend.obj("additional_data", b.list("billing_rules").deepCopy())));
        b.on("/app/user/car/UpdateVehicleSharingRules.php", c -> {
            JsonObject car = ownCar(b, c, c.param("serial_number"));
            if (car == null) return Backend.code(404, "车辆不存在");
            String status = c.param("sharing_status"), password = c.param("share_password");
            if (!"正在共享".equals(status) && !"共享".equals(status)) return Backend.code(400, "共享状态无效");
            JsonArray rules = b.list("billing_rules");
            int rule;
            try {
                rule = Integer.parseInt(c.param("billing_rules"));
            } catch (NumberFormatException e) {
                rule = 0;
            }
            if (rule < 1 || rule > rules.size()) return Backend.code(400, "计费规则无效");
            JsonObject billing = rules.get(rule - 1).getAsJsonObject();
            boolean sharing = "正在共享".equals(status);
            if (sharing && billing.get("description").getAsString().contains("密码") && blank(password)) {
                return Backend.code(400, "请输入共享密码");
            }
            car.addProperty("sharing_status", status);
            if (sharing) {
                car.addProperty("billing_rules", rule);
                car.add("ing_name", billing.get("ing_name"));
                car.addProperty("share_password", password == null ? "" : password);
            }
            return Backend.code(200, sharing ? "已开始共享" : "已停止共享");
        });
        b.on("/app/user/car/start_status.php", c -> {
            JsonObject car = ownCar(b, c, c.param("serial_number"));
            if (car == null) return Backend.success(false, "车辆不存在");
            boolean takeover = "false".equals(c.param("start_status"));
            car.addProperty("taken_over", takeover);
            if (takeover) car.add("driver", c.user().get("nickname"));
            return Backend.success(true, takeover ? "已接管车辆" : "已更新");
        });
        b.on("/app/user/car/setVehicleControlSettings.php", c -> {
            JsonObject car = ownCar(b, c, c.param("serial_number"));
            if (car == null) return Backend.success(false, "车辆不存在");
            JsonObject changed = new JsonObject();
            try {
                for (String k : INT_SETTINGS) changed.addProperty(k, Integer.parseInt(c.param(k)));
            } catch (NumberFormatException e) {
                return Backend.success(false, "参数错误");
            }
            for (String k : TEXT_SETTINGS) {
                if (c.param(k) == null) return Backend.success(false, "参数错误");
                changed.addProperty(k, c.param(k));
            }
            changed.addProperty("throttle", "true".equals(c.param("throttle")));
            changed.addProperty("direction", "true".equals(c.param("direction")));
            JsonObject settings = car.getAsJsonObject("settings");
            for (String k : changed.keySet()) settings.add(k, changed.get(k));
            return Backend.success(true, "保存成功");
        });
    }
}
