/*
 * Data payload of an FCM message; tripTotal and tripId stay null unless they are set after
 * construction.
 */
package com.taldatec.wassalny_benha_driver.model;

public class NotificationData {
    public String title;
    public String body;
    public String tripTotal;
    public String tripId;

    public NotificationData(String title, String body) {
        this.title = title;
        this.body = body;
    }
}
