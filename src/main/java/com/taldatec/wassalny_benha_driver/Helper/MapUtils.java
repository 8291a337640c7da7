package com.taldatec.wassalny_benha_driver.Helper;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class MapUtils {

    /**
     * Blocking lookup, so call it off the main thread. Returns the first address line, or "" when
     * nothing is found or the lookup fails.
     */
    public String geocodeToAddress(Context context, LatLng latLng) {
        Geocoder geocoder = new Geocoder(context);
        try {
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e("MapUtils", "geocodeToAddress", e);
        }
        return "";
    }
}
