/*
 * Holds the eight display strings for one vehicle row; the constructor sets them once and there
 * are no setters. getSerialNumber returns the number with a label prefix, which CarAdapter splits
 * off again at the colon. The other getters return their fields unchanged.
 */
package com.sollenix.qjhulian.ui.mycar;

public class Car {
    private String serialNumber;
    private String name;
    private String imageUrl;
    private String status;
    private String battery_level;
    private String voltage;
    private String vehicle_status;
    private String sharing_status;

    public Car(String serialNumber, String name, String imageUrl,String status,String battery_level,String voltage,String vehicle_status,String sharing_status) {
        this.serialNumber = serialNumber;
        this.name = name;
        this.imageUrl = imageUrl;
        this.status = status;
        this.battery_level = battery_level;
        this.voltage = voltage;
        this.vehicle_status = vehicle_status;
        this.sharing_status = sharing_status;
    }

    public String getSerialNumber() {
        // The prefix ends in a colon, so the raw number comes back after the first colon:
        // "序列号:AB12" yields "AB12". Text after any second colon in the number is dropped by
        // callers that take parts[1].
        return "序列号:"+serialNumber;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
    /**
     * These accessors drop the get prefix and take the names of their fields.
     */
    public String status(){
        return status;
    }
    public String battery_level(){return battery_level;}
    public String voltage(){return voltage;}
    public String vehicle_status(){return vehicle_status;}
    public String sharing_status(){return sharing_status;}
}
