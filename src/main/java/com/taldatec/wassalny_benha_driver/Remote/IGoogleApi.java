package com.taldatec.wassalny_benha_driver.Remote;

/**
 * Google Maps web API. No call is made through it yet.
 */
public interface IGoogleApi {
}
