/*
 * Holds one shared vehicle's display data, all as strings. The getters return stored values
 * unchanged, except driver(), which adds a "driving" suffix unless the stored driver is the text
 * "null".
 */
package com.sollenix.qjhulian.ui.mycar;

import java.util.Objects;

public class Share {
    private String serialNumber;
    private String vip;
    private String vehicleLevel;
    private String name;
    private String imageUrl;
    private String status;
    private String voltage;
    private String battery_level;
    private String vehicle_status;
    private String ing_name;
    private String driver;
    private String share_name;
    private String billing_name;
    /**
     * The parameter order differs from the field order: battery_level comes before voltage, and
     * vip and vehicleLevel come last, so callers must follow this signature.
     */
    public Share(String serialNumber,
                 String name, String imageUrl,String status, String battery_level ,String voltage, String vehicle_status, String ing_name, String driver, String share_name, String billing_name,String vip,String vehicleLevel) {
        this.serialNumber = serialNumber;
        this.name = name;
        this.imageUrl = imageUrl;
        this.status = status;
        this.battery_level = battery_level;
        this.voltage = voltage;
        this.vehicle_status = vehicle_status;
        this.ing_name = ing_name;
        this.driver = driver;
        this.share_name = share_name;
        this.billing_name = billing_name;

        this.vip =vip;
        this.vehicleLevel = vehicleLevel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getvip() {
        return vip;
    }
    public String getvehicleLevel() {
        return vehicleLevel;
    }

    public String getName() {
        return name;
    }
    /**
     * For a driver of "X" this returns "X 正在驾驶". The literal text "null" is returned unchanged,
     * but a real Java null does not match and gives "null 正在驾驶".
     */
    public String driver() { if (Objects.equals(driver, "null"))
    {return driver;}
    return driver+" 正在驾驶";
    }
    public String getImageUrl() {
        return imageUrl;
    }

    public String status() {
        return status;
    }
    public String battery_level() {
        return battery_level;
    }
    public String voltage() {
        return voltage;
    }
    public String vehicle_status() {
        return vehicle_status;
    }
    public String ing_name() {

        return ing_name;
    }
    public String share_name() {
        return share_name;
    }
    public String billing_name() {
        return billing_name;
    }
}
