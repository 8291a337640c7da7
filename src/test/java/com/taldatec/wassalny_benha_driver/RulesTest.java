/*
 * Checks the arithmetic and state in Common and TimeDistanceCal that the trip jobs depend on. It
 * covers the dynamic fare and the two tier tables, distance and wait time measured between
 * location updates, the latitude match for the initial location, the request id check and what
 * clearInfoFromDB resets. Every test works on the Common singleton, so values set in one step
 * carry into the next.
 */
package com.taldatec.wassalny_benha_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Location;

import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.TimeDistanceCal;

import org.junit.Test;

/** The rules the trip jobs rest on: fares, trip measuring, and Common's trip state. */
public class RulesTest extends AppTest {

    private static Location at(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void dynamicFareChargesDistanceTimeAndAdditionByRange() {
        Common c = Common.getInstance();
        // Below the base distance: the initial fare and the time only, no addition, rounded.
        assertEquals(17f, c.calculateDynamicTripTotal(10, 0.002f, 3000, 0.0123f, 2000, 1.5f, 2000, 600, 2), 0);
        // Above the base, within the far range: the extra distance without the factor.
        assertEquals(20f, c.calculateDynamicTripTotal(10, 0.002f, 3000, 0.01f, 2000, 1.5f, 4000, 600, 2), 0);
        // Past the far range: the extra distance times the factor.
        assertEquals(27f, c.calculateDynamicTripTotal(10, 0.002f, 3000, 0.01f, 2000, 1.5f, 6000, 600, 2), 0);
    }

    @Test
    public void tierTablesRoundToHalf() {
        Common c = Common.getInstance();
        assertEquals(8.5f, c.calculateTripTotalPaymentForEconomic(3000), 0);
        assertEquals(9.5f, c.calculateTripTotalPaymentForEconomic(4000), 0);   // 8.5 + 1.0
        assertEquals(15.5f, c.calculateTripTotalPaymentForEconomic(5000), 0);  // 8.5 + 3.0 * 2.3
        assertEquals(29.5f, c.calculateTripTotalPaymentForEconomic(10000), 0); // 8.5 + 13 * 1.6
        assertEquals(17f, c.calculateTripTotalPaymentByadForEconomic(6000), 0);
        assertEquals(19f, c.calculateTripTotalPaymentByadForEconomic(8000), 0);
        assertEquals(26.5f, c.calculateTripTotalPaymentByadForEconomic(10000), 0); // 17 + 6.0 * 1.6
    }

    @Test
    public void tripMeasuringFreshResumedAndEnded() {
        Common c = Common.getInstance();
        c.setTraveledDistance(500);
        c.setWaitTime(40);
        // Creating a fresh TimeDistanceCal(false) resets the distance of 500 to 0, as the next
        // line checks. The wait of 40 is also replaced, since the wait counted afterwards is 5
        // seconds, not 45.
        TimeDistanceCal fresh = new TimeDistanceCal(false);
        assertEquals(0, c.getTraveledDistance());
        fresh.update(at(30.0, 31.0));
        idle(5000);
        fresh.update(at(30.001, 31.0)); // about 111 m north
        assertEquals(111, c.getTraveledDistance(), 1);
        // Five seconds pass between the two updates, so the wait time and the trip duration are
        // both 5.
        assertEquals(5L, (long) c.getWaitTime());
        assertEquals(5, c.getTripDuration());

        // A resumed measurer keeps the distance and wait so far. Two more seconds without moving
        // bring the wait to 7 and leave the distance at 111.
        TimeDistanceCal resumed = new TimeDistanceCal(true);
        idle(2000);
        resumed.update(at(30.001, 31.0));
        assertEquals(7L, (long) c.getWaitTime());
        assertEquals(111, c.getTraveledDistance(), 1);

        // After end, a later update with a move of about 1 km and 3 more seconds changes neither
        // the wait nor the distance.
        resumed.end();
        idle(3000);
        resumed.update(at(30.01, 31.0));
        assertTrue(resumed.getEnded());
        assertEquals(7L, (long) c.getWaitTime());
        assertEquals(111, c.getTraveledDistance(), 1);
    }

    @Test
    public void initialLocationMatchesLatitudeWithinRange() {
        Common c = Common.getInstance();
        // The match depends only on the latitude, since a longitude of 35.0 still matches. Of the
        // three latitudes, only 30.46001 counts as inside.
        assertFalse(c.isInInitialLocation(at(30.46, 31.0)));
        assertTrue(c.isInInitialLocation(at(30.46001, 35.0)));
        assertFalse(c.isInInitialLocation(at(30.46003, 31.0)));
    }

    @Test
    public void requestIdAndClearingTheTrip() {
        Common c = Common.getInstance();
        assertFalse(c.isValidRequestID(0));
        c.setRiderRequestID(5);
        assertTrue(c.isValidRequestID(5));
        assertFalse(c.isValidRequestID(6));

        driver("01000000001", "TokTok");
        c.setTripInProgress(true);
        c.setLastTripStatus("started");
        c.setNewCost("5");
        c.setWaitTime(9);
        c.setDriverTrackingIntent(new Intent("x"));
        // clearInfoFromDB resets the trip fields to false, empty, "0", 0 and null. It keeps
        // request id 5 valid and keeps the current user.
        c.clearInfoFromDB();
        assertFalse(c.isTripInProgress());
        assertEquals("", c.getLastTripStatus());
        assertEquals("0", c.getNewCost());
        assertEquals(0L, (long) c.getWaitTime());
        assertNull(c.getDriverTrackingIntent());
        assertTrue(c.isValidRequestID(5));
        assertEquals("01000000001", c.getCurrentUser().getPhone());
    }
}
