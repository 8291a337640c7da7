/*
 * Starts HomeService with the START action for a TokTok driver and feeds it GPS fixes. Each fix
 * writes the driver's position and availability under Drivers/TokTok/<phone>, and a running trip
 * turns that availability false. A STOP action makes the service stop itself, and destroying it
 * afterwards removes the node.
 */
package com.taldatec.wassalny_benha_driver;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Service.HomeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Map;

public class HomeServiceTest extends AppTest {

    @Test
    public void fixesWritePositionAndAvailabilityStopRemoves() {
        Application app = RuntimeEnvironment.getApplication();
        driver("0100", "TokTok");
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ServiceController<HomeService> controller = Robolectric.buildService(HomeService.class,
                new Intent().setAction("START")).create().startCommand(0, 1);

        fix(controller.get(), 30.4658, 31.1848);
        Map<?, ?> node = (Map<?, ?>) get("Drivers/TokTok/0100");
        // g is checked only by its prefix, while l must hold the exact latitude and longitude in
        // that order.
        assertTrue(((String) node.get("g")).startsWith("stq"));
        assertEquals(Arrays.asList(30.4658, 31.1848), node.get("l"));
        assertEquals(true, node.get("is_available"));

        // With a trip in progress, the next fix writes is_available as false.
        Common.getInstance().setTripInProgress(true);
        fix(controller.get(), 30.47, 31.19);
        assertEquals(false, get("Drivers/TokTok/0100/is_available"));

        controller.withIntent(new Intent().setAction("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroy runs after stopSelf has been seen, and the node is gone once it has run.
        controller.destroy();
        assertNull(get("Drivers/TokTok/0100"));
    }

    private static void fix(Service service, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        idle(10_000); // the service asks for fixes 10 s apart
        // Stamped after the idle, so the fix's time is current when the shadow compares it with
        // the last fix.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(location);
        idle(0);
    }
}
