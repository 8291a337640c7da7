/*
 * Checks that Common's trip state outlives a process restart. restart closes the BoxStore held in
 * Common's boxStore field and clears the commonSingleton static, so the next Common.getInstance
 * builds a new instance that must read the values back from storage. The first test sets every
 * trip field, including two Intents whose extras hold a double and a serializable Trip, and
 * compares them after the restart. The second test shows that the splash screen reopens the stored
 * DriverTracking intent instead of going home.
 */
package com.taldatec.wassalny_benha_driver;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.model.Trip;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import io.objectbox.BoxStore;

public class RestartTest extends AppTest {

    /** A process restart: the store is closed and the singleton dropped, the stored row kept. */
    static void restart() throws Exception {
        Field store = Common.class.getDeclaredField("boxStore");
        store.setAccessible(true);
        ((BoxStore) store.get(Common.getInstance())).close();
        setStatic(Common.class, "commonSingleton", null);
    }

    static Intent tracking() {
        return new Intent(RuntimeEnvironment.getApplication(), DriverTracking.class).putExtra("customerId", "tok").putExtra("lat", 30.47);
    }

    @Test
    public void tripStateSurvivesRestart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Common before = Common.getInstance();
        driver("0100", "TokTok");
        Location start = new Location("");
        start.setLatitude(30.46);
        start.setLongitude(31.18);
        Trip trip = new Trip();
        trip.setFrom("A");
        trip.setTotalPaymentValue(27f);
        before.setTripInProgress(true);
        before.setLastTripStatus("arrived");
        before.setNumber("0110");
        before.setRiderRequestID(42);
        before.setmStarttlocation(start);
        before.setDriverTrackingIntent(tracking());
        before.setTripDetailIntent(new Intent(app, TripDetail.class).putExtra("trip", trip));
        restart();
        Common after = Common.getInstance();
        assertEquals("0100", after.getCurrentUser().getPhone());
        assertTrue(after.isTripInProgress());
        assertEquals("arrived", after.getLastTripStatus());
        assertEquals("0110", after.getNumber());
        assertEquals(42, after.getRiderRequestID());
        // Latitude and longitude are compared within 1e-9, so the stored location must keep full
        // double precision.
        assertEquals(30.46, after.getmStarttlocation().getLatitude(), 1e-9);
        assertEquals(31.18, after.getmStarttlocation().getLongitude(), 1e-9);
        Intent stored = after.getDriverTrackingIntent();
        assertEquals(DriverTracking.class.getName(), stored.getComponent().getClassName());
        assertEquals("tok", stored.getStringExtra("customerId"));
        assertEquals(30.47, stored.getDoubleExtra("lat", 0), 1e-9);
        // The Trip comes back through getSerializableExtra, so the stored intents must keep their
        // extras as well as their component.
        Trip back = (Trip) after.getTripDetailIntent().getSerializableExtra("trip");
        assertEquals("A", back.getFrom());
        assertEquals(27f, back.getTotalPaymentValue(), 0);
    }

    @Test
    public void splashReopensStoredTrip() throws Exception {
        Common.getInstance().setTripInProgress(true);
        Common.getInstance().setDriverTrackingIntent(tracking());
        restart();
        SplashTest.splash(true, true, "1234");
        Intent started = nextStarted();
        assertEquals(DriverTracking.class.getName(), started.getComponent().getClassName());
        assertEquals("tok", started.getStringExtra("customerId"));
    }
}
