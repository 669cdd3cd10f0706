/*
 * Part of the backend stand-in (see Backend): the endpoints the driving screen calls when it
 * opens, for the car's control settings and status (map A, section 3, #1-#3).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class DriveApi {
    private DriveApi() {
    }

    /** The car whose serial number or control topic is key, or null. */
    static JsonObject car(Backend b, String key) {
        JsonObject car = b.find("cars", "serial_number", key);
        return car != null ? car : b.find("cars", "topic", key);
    }

    public static void register(Backend b) {
        b.on("/app/user/car/getVehicleControlSettings.php", c -> {
            String key = c.param("serial_number") != null ? c.param("serial_number") : c.param("topic");
            JsonObject car = car(b, key);
            if (car == null) return Backend.success(false, "车辆不存在");
            JsonObject settings = car.getAsJsonObject("settings");
            JsonObject answer = Backend.obj("success", true, "message", "", "data", settings);
            answer.add("showDetail", settings.get("showDetail"));
            answer.add("textIsDisplay", settings.get("textIsDisplay"));
            return answer;
        });
        b.on("/app/user/car/UpdateVehicleStatus.php", c -> {
            JsonObject car = car(b, c.param("serial_number"));
            if (car == null) return Backend.code(404, "车辆不存在");
            if ("2".equals(c.param("status"))) {
                car.addProperty("status", "在线");
                return Backend.code(200, "已停止");
            }
            car.addProperty("status", "占有");
            return Backend.obj("code", 200, "data", Backend.obj(
                    "image_device_serial", car.get("image_device_serial"), "driver_type", car.get("driver_type"),
                    "topic", car.get("topic"), "bk_image_device_serial", car.get("bk_image_device_serial"),
                    "bind_site", car.get("venue").getAsString()));
        });
        b.on("/app/user/car/VehicleStatusManager.php", c -> {
            JsonObject car = car(b, c.param("serial_number"));
            if (car == null) return Backend.obj("status", "未连接", "voltage", "0", "longitude", "0", "latitude", "0",
                    "start_status", "false", "speed", "0", "batteryLevel", 0);
            JsonElement taken = car.get("taken_over");
            return Backend.obj("status", car.get("status"), "voltage", car.get("voltage"), "longitude", "0", "latitude", "0",
                    "start_status", taken != null && taken.getAsBoolean() ? "false" : "true", "speed", car.get("speed"),
                    "batteryLevel", car.get("battery_level").getAsInt());
        });
    }
}
