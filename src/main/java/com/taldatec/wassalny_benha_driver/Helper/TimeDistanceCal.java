package com.taldatec.wassalny_benha_driver.Helper;

import android.location.Location;
import android.os.SystemClock;

import com.taldatec.wassalny_benha_driver.Common.Common;

/**
 * Adds the trip's traveled distance (meters) and elapsed time (seconds) into Common, one location
 * fix at a time, until end() is called.
 */
public class TimeDistanceCal {

    private Location previousLocation;
    /**
     * elapsedRealtime up to which time has been counted. Advanced by whole seconds only, so the
     * millisecond remainder carries over to the next update.
     */
    private long countedUntil;
    private boolean ended = false;

    /**
     * With resume false the stored distance, wait time and duration start again from 0. With
     * resume true the stored values are kept and counting goes on from them.
     */
    public TimeDistanceCal(boolean resume) {
        if (!resume) {
            Common.getInstance().setTraveledDistance(0);
            Common.getInstance().setWaitTime(0);
            Common.getInstance().setTripDuration(0);
        }
        countedUntil = SystemClock.elapsedRealtime();
    }

    /**
     * A null location adds nothing. The first fix adds no distance, only the time since creation.
     */
    public void update(Location location) {
        if (ended || location == null) return;
        Common common = Common.getInstance();

        if (previousLocation != null) {
            common.setTraveledDistance(common.getTraveledDistance() + Math.round(previousLocation.distanceTo(location)));
        }
        previousLocation = location;

        long seconds = (SystemClock.elapsedRealtime() - countedUntil) / 1000;
        if (seconds > 0) {
            countedUntil += seconds * 1000;
            common.setWaitTime(common.getWaitTime() + seconds);
            common.setTripDuration(common.getTripDuration() + seconds);
        }
    }

    public void end() {
        ended = true;
    }

    public boolean getEnded() {
        return ended;
    }
}
