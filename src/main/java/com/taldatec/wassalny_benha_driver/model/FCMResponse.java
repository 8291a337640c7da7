package com.taldatec.wassalny_benha_driver.model;

/**
 * Reply of the FCM send call. Only the number of successful sends is read.
 */
public class FCMResponse {
    public int success;
}
