package com.taldatec.wassalny_benha_driver.model;

/**
 * Body of the FCM send call: {"to": ..., "data": {...}}.
 */
public class Sender {
    public String to;
    public NotificationData data;

    public Sender(String to, NotificationData data) {
        this.to = to;
        this.data = data;
    }
}
