/*
 * Drives the incoming-request screen, Customercall, with a locked phone, a ringtone the media
 * shadow can play, a logged-in TokTok driver and a pending trip status. Addresses come from the
 * Geo shadow below. Push messages to the rider go to a local MockWebServer whose URL is put in the
 * fcm.base.url system property, and sent reads each request back and checks its target token and
 * title. The tests cover accepting, an accept push that fails, cancelling, and a trip terminated
 * from outside while the screen is open.
 */
package com.taldatec.wassalny_benha_driver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldatec.wassalny_benha_driver.Common.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Job 7: the request screen. */
@Config(shadows = CustomercallTest.Geo.class)
public class CustomercallTest extends AppTest {

    /** Robolectric's ShadowGeocoder keeps its answers per Geocoder, and the app makes a new one for each look-up. */
    @Implements(Geocoder.class)
    public static class Geo {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Each call returns one address whose line holds the latitude, so the pickup at 30.46
            // and the destination at 30.47 give different text that can be checked.
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "Street at " + lat);
            return Collections.singletonList(address);
        }
    }

    private final MockWebServer fcm = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        fcm.start();
        System.setProperty("fcm.base.url", fcm.url("/").toString());
        // Registers the ringtone resource URI with a 1000 ms duration and no preparation delay;
        // without it the shadow player has no media info for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.ringtone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // a locked phone (ShadowKeyguardManager calls the null dismiss callback when unlocked)
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // The car type TokTok decides the Drivers/TokTok/<phone> node whose is_available flag the
        // tests read.
        driver("01000000000", "TokTok");
        Common.getInstance().setLastTripStatus("pending");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("fcm.base.url");
        fcm.shutdown();
    }

    private Customercall open() throws Exception {
        // The rider's phone follows the pickup JSON directly in locationInfo; the accept test
        // expects Common's number to come out as 01100000001, so the screen separates the two.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Customercall.class)
                .putExtra("locationInfo", "{\"latitude\":30.46,\"longitude\":31.18}01100000001")
                .putExtra("destinationInfo", "{\"latitude\":30.47,\"longitude\":31.19}")
                .putExtra("riderToken", "rider-token")
                .putExtra("newCost", "3");
        Customercall screen = Robolectric.buildActivity(Customercall.class, intent).setup().get();
        // the look-ups run on AsyncTask's serial executor: wait for it, then run their posted results
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        // The await gives up after 5 seconds even if the marker task never ran, and the address
        // checks would then fail.
        done.await(5, SECONDS);
        idle(0);
        return screen;
    }

    private JsonObject sent(String title) throws Exception {
        // takeRequest waits up to 5 seconds and gives null if nothing arrived, which makes this
        // line throw instead of hanging.
        JsonObject body = new JsonParser().parse(fcm.takeRequest(5, SECONDS).getBody().readUtf8()).getAsJsonObject();
        assertEquals("rider-token", body.get("to").getAsString());
        assertEquals(title, body.getAsJsonObject("data").get("title").getAsString());
        return body;
    }

    @Test
    public void acceptOpensTheTripAndTellsTheRider() throws Exception {
        // A success count of 1 is the reply that lets the accept stand.
        fcm.enqueue(new MockResponse().setBody("{\"success\":1}"));
        Customercall screen = open();
        assertEquals("Street at 30.46", ((TextView) screen.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("Street at 30.46", Common.getInstance().getRiderAddress());
        assertEquals("Street at 30.47", Common.getInstance().getDestinationAddress());
        assertTrue(screen.findViewById(R.id.acceptBtn).isEnabled());

        screen.findViewById(R.id.acceptBtn).performClick();

        Intent tracking = nextStarted();
        assertEquals(DriverTracking.class.getName(), tracking.getComponent().getClassName());
        assertEquals(30.46, tracking.getDoubleExtra("lat", 0), 0);
        assertEquals(31.18, tracking.getDoubleExtra("lng", 0), 0);
        assertEquals(30.47, tracking.getDoubleExtra("dlat", 0), 0);
        assertEquals(31.19, tracking.getDoubleExtra("dlng", 0), 0);
        assertEquals("rider-token", tracking.getStringExtra("customerId"));
        Common common = Common.getInstance();
        assertTrue(common.isTripInProgress());
        assertEquals("01100000001", common.getNumber());
        assertEquals("3", common.getNewCost());
        assertEquals(30.46, common.getDriverTrackingIntent().getDoubleExtra("lat", 0), 0);
        // Accepting writes is_available false under the driver's TokTok node.
        assertEquals(false, get("Drivers/TokTok/01000000000/is_available"));
        sent("accept");
    }

    @Test
    public void acceptTheRiderNeverGetsEndsTheTrip() throws Exception {
        // A success count of 0 means the accept push did not reach the rider, which this test
        // expects to undo the accept.
        fcm.enqueue(new MockResponse().setBody("{\"success\":0}"));
        open().findViewById(R.id.acceptBtn).performClick();
        sent("accept");
        // The reply is handled away from the test thread, so the loop sleeps and idles for up to
        // 100 rounds of 20 ms, about 2 seconds, until the trip flag clears.
        for (int i = 0; i < 100 && Common.getInstance().isTripInProgress(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertFalse(Common.getInstance().isTripInProgress());
        // Undoing the accept sets the status to canceled and makes the driver available again.
        assertEquals("canceled", Common.getInstance().getLastTripStatus());
        assertEquals(true, get("Drivers/TokTok/01000000000/is_available"));
    }

    @Test
    public void cancelTellsTheRiderAndCloses() throws Exception {
        fcm.enqueue(new MockResponse().setBody("{\"success\":1}"));
        Customercall screen = open();
        screen.findViewById(R.id.canelBtn).performClick();
        sent("Cancel");
        // The same bounded wait of about 2 seconds, here for the screen to finish after the Cancel
        // push is answered.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void terminatedTripClosesTheScreen() throws Exception {
        Customercall screen = open();
        assertFalse(screen.isFinishing());
        // The status changes from outside while the screen is open; idling delivers the change,
        // and the screen reacts by finishing.
        Common.getInstance().setLastTripStatus("terminated");
        idle(0);
        assertTrue(screen.isFinishing());
    }
}
