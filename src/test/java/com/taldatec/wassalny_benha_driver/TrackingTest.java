/*
 * Plays a trip on the DriverTracking screen with its DriverTrackingService, while a MockWebServer
 * receives the push requests. service starts the service with the trip extras and registers its
 * binder so the screen's bindService reaches it, and open then builds the screen with the same
 * extras. A GPS fix near the rider must mark the trip arrived, enable the start button and push
 * Arrived. Starting must push trip_started and relabel the button. Closing with confirmation must
 * push ended, clear the trip, make the driver available and return to DriverHome.
 */
package com.taldatec.wassalny_benha_driver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Service.DriverTrackingService;
import com.taldatec.wassalny_benha_driver.model.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Job 8: the trip, from arrival at the rider to start and cancel. */
public class TrackingTest extends AppTest {

    private final MockWebServer fcm = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // The fcm.base.url property points the app's pushes at the local server. Clearing it after
        // each test keeps later tests from sending to a shut-down server.
        System.clearProperty("fcm.base.url");
        fcm.shutdown();
    }

    private String sentTitle() throws Exception {
        // takeRequest waits up to 5 seconds and returns null if nothing came, so a missing push
        // ends the test with an exception. Each call consumes the next request in order.
        JsonObject body = new JsonParser().parse(fcm.takeRequest(5, SECONDS).getBody().readUtf8()).getAsJsonObject();
        assertEquals("rider-token", body.get("to").getAsString());
        return body.getAsJsonObject("data").get("title").getAsString();
    }

    @Test
    public void arriveStartAndCancelTheTrip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // There is one canned response for each push the trip sends: arrived, started and ended.
        for (int i = 0; i < 3; i++) fcm.enqueue(new MockResponse().setBody("{\"success\":1}"));
        fcm.start();
        System.setProperty("fcm.base.url", fcm.url("/").toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        driver("01000000000", "TokTok");
        User rider = new User();
        rider.setFirst_Name("Mona");
        put("RidersInformation/01100000001", rider);
        Common.getInstance().setTripInProgress(true);
        Common.getInstance().setLastTripStatus("pending");
        Common.getInstance().setNumber("01100000001");

        DriverTrackingService service = service();
        DriverTracking screen = open();
        Button start = screen.findViewById(R.id.btnStartTrip);
        // Before any fix the status is pending, so starting is not allowed yet.
        assertFalse(start.isEnabled());

        // a GPS fix 100 m from the rider
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 0.0009 degrees of latitude is about 100 m north of the pickup at 30.46, 31.18, taken
        // from the intent's lat and lng extras.
        fix.setLatitude(30.46 + 0.0009);
        fix.setLongitude(31.18);
        shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);
        assertEquals("arrived", Common.getInstance().getLastTripStatus());
        assertTrue(start.isEnabled());
        assertEquals("Arrived", sentTitle());

        assertEquals(screen.getString(R.string.start_trip), start.getText().toString());
        start.performClick();
        assertEquals("started", Common.getInstance().getLastTripStatus());
        assertEquals(screen.getString(R.string.drop_off_trip), start.getText().toString());
        assertEquals("trip_started", sentTitle());

        screen.findViewById(R.id.ivClose).performClick();
        // Confirming with the close dialog's positive button is what ends the trip.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("ended", sentTitle());
        assertFalse(Common.getInstance().isTripInProgress());
        assertEquals("", Common.getInstance().getLastTripStatus());
        assertEquals(true, get("Drivers/TokTok/01000000000/is_available"));
        assertEquals(DriverHome.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithNoStoredStatus() {
        driver("01000000000", "TokTok");
        put("RidersInformation/01100000001", new User());
        Common.getInstance().setNumber("01100000001");
        service();
        // With no stored status and no fix, the start button stays disabled.
        assertFalse(open().findViewById(R.id.btnStartTrip).isEnabled());
    }

    /** The intent DriverTracking starts its service with. */
    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), DriverTracking.class).putExtra("lat", 30.46).putExtra("lng", 31.18)
                .putExtra("dlat", 30.47).putExtra("dlng", 31.19).putExtra("customerId", "rider-token");
    }

    private static DriverTrackingService service() {
        Application app = RuntimeEnvironment.getApplication();
        DriverTrackingService service = Robolectric.buildService(DriverTrackingService.class,
                new Intent(app, DriverTrackingService.class).putExtras(intent())).create().startCommand(0, 1).get();
        // Robolectric does not start services on bind, so the built instance's binder is
        // registered for its component, which lets the screen bind to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriverTrackingService.class), service.onBind(null));
        return service;
    }

    private static DriverTracking open() {
        DriverTracking screen = Robolectric.buildActivity(DriverTracking.class, intent()).setup().get();
        idle(0);
        return screen;
    }
}
