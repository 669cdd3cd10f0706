/*
 * Holds one venue built from an item of the venue response; the three counts arrive as strings and
 * are turned into ints once, in the constructor, while the other fields are kept as given.
 */
package com.sollenix.qjhulian.ui.myset;

public class Site {
    private int id;
    private String imageUrl;
    private String venueName;
    private String venueDescription;
    private int onlineVehicles;
    private int drivingVehicles;
    private String venueTags;
    private int queue_length;

    private String status;

    public Site(int id, String imageUrl, String venueName, String venueDescription, String onlineVehicles,String driving_vehicles, String venueTags,String queue_length,String status) {
        this.id = id;
        this.imageUrl = imageUrl;
        this.venueName = venueName;
        this.venueDescription = venueDescription;
        // Integer.parseInt needs a plain base-10 integer: "12" gives 12, while "", "3.0" or null
        // throw NumberFormatException and no Site is made.
        this.onlineVehicles = Integer.parseInt(onlineVehicles);
        this.drivingVehicles = Integer.parseInt(driving_vehicles);
        this.venueTags = venueTags;
        this.queue_length = Integer.parseInt(queue_length);
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getVenueName() {
        return venueName;
    }

    public String getVenueDescription() {
        return venueDescription;
    }

    public int getOnlineVehicles() {
        return onlineVehicles;
    }
    public int getDrivingVehicles() {
        return drivingVehicles;
    }

    public String getVenueTags() {
        return venueTags;
    }

    public int getqueue_length() {
        return queue_length;
    }

    public String getstatus() {
        return status;
    }
}
