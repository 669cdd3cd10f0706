/*
 * Holds one package option as plain values. getEnergy alone changes its value, adding a fixed
 * label in front of the stored energy.
 */
package com.sollenix.qjhulian.ui.mycar;

public class PackageOption {
    private int id; // 使用 int 类型
    private String title;
    private int minutes; // 使用 int 类型
    private String battery;
    private String notes;
    private int bindLocation; // 使用 int 类型
    private String pricingType;

    private String energy;

    public PackageOption(int id, String title, int minutes, String battery, String notes, int bindLocation, String pricingType, String energy) {
        this.id = id;
        this.title = title;
        this.minutes = minutes;
        this.battery = battery;
        this.notes = notes;
        this.bindLocation = bindLocation;
        this.pricingType = pricingType;
        this.energy = energy;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For an energy of "30" this returns "本场地可使用能量：30"; a null energy gives the label followed by
     * "null".
     */
    public String getEnergy() { return "本场地可使用能量："+energy;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getBattery() {
        return battery;
    }

    public String getNotes() {
        return notes;
    }

    public int getBindLocation() {
        return bindLocation;
    }

    public String getPricingType() {
        return pricingType;
    }


}
