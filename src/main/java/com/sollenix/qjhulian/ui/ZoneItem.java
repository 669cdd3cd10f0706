/*
 * Data holder for one zone as parsed by Gson, with SerializedName mapping the server's snake_case
 * keys onto camelCase fields.
 */
package com.sollenix.qjhulian.ui;

import com.google.gson.annotations.SerializedName;

public class ZoneItem {

    /**
     * Gson reads these annotations, so a field can be renamed freely, but changing a key string
     * breaks parsing; keys that are absent leave 0 or null.
     */
    @SerializedName("zone_id")
    private int zoneId;

    @SerializedName("partition_name")
    private String partitionName;

    @SerializedName("vehicle_count")
    private int vehicleCount;

    @SerializedName("zone_image")
    private String zoneImage;

    /**
     * Carried over from the JSON, but nothing here sorts by it, so callers must order items
     * themselves if they need to.
     */
    @SerializedName("sort_order")
    private int sortOrder;

    // Getters and setters

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getPartitionName() {
        return partitionName;
    }

    public void setPartitionName(String partitionName) {
        this.partitionName = partitionName;
    }

    public int getVehicleCount() {
        return vehicleCount;
    }

    public void setVehicleCount(int vehicleCount) {
        this.vehicleCount = vehicleCount;
    }

    public String getZoneImage() {
        return zoneImage;
    }

    public void setZoneImage(String zoneImage) {
        this.zoneImage = zoneImage;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String toString() {
        // Lists every field, which suits the debug logging used elsewhere in the app.
        return "ZoneItem{" +
                "zoneId=" + zoneId +
                ", partitionName='" + partitionName + '\'' +
                ", vehicleCount=" + vehicleCount +
                ", zoneImage='" + zoneImage + '\'' +
                ", sortOrder=" + sortOrder +
                '}';
    }
}
