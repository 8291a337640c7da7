package com.taldatec.wassalny_benha_driver.model;

import android.content.Intent;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * The single stored settings row behind Common. Defaults match what Common.clearInfoFromDB sets.
 */
@Entity
public class CommonSettings {
    @Id
    public long id;
    /**
     * The current user as JSON, or null when none is stored.
     */
    public String currentUser;
    public String number = "";
    public boolean isTripInProgress;
    public double startLocationLat;
    public double startLocationLng;
    @Convert(converter = IntentConverter.class, dbType = byte[].class)
    public Intent driverTrackingIntent;
    @Convert(converter = IntentConverter.class, dbType = byte[].class)
    public Intent tripDetailIntent;
    public String lastStatus = "";
    public long requestId;
    public String otherRiderNumber = "";
    public String newCost = "0";
    public long waitTime;
    public long traveledDistance;
    public long tripDuration;
    public String riderAddress = "";
    public String destinationAddress = "";
    /**
     * The trip end as LatLng JSON, or "" when none is stored.
     */
    public String endLatLng = "";
    public boolean isInRiderLessTrip;

    public CommonSettings() {
    }
}
