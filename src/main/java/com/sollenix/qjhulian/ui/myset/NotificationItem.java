/*
 * Holds one carousel message's text and image address; getIconResId returns 0, since the
 * constructor leaves iconResId at its default.
 */
package com.sollenix.qjhulian.ui.myset;

public class NotificationItem {
    private String message;
    private int iconResId;
    private String imageUrl;

    public String getImageUrl() {
        return imageUrl;
    }

    public NotificationItem( String message,String imageUrl) {

        this.message = message;

        this.imageUrl = imageUrl;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getMessage() { return message; }

}
