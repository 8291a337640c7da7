// Stand-in for GeoFire (not served): writes {g: geohash, l: [lat, lng]} under a database reference.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    /**
     * Writes the value without a priority, unlike GeoFire, which also sets the geohash string as
     * the node's priority.
     */
    public void setLocation(String key, GeoLocation location) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("g", geohash(location.latitude, location.longitude, 10));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        ref.child(key).setValue(value);
    }

    public void removeLocation(String key) {
        ref.child(key).setValue(null);
    }

    /** Standard base32 geohash: bits alternate longitude, latitude, halving each range. */
    static String geohash(double latitude, double longitude, int length) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < length) {
            double[] range = even ? lng : lat;
            double v = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }
}
