/*
 * Runs a whole TokTok trip through drop-off and payment. droppingOff sets pricing, wallets and a
 * started trip in Common. It then starts DriverTrackingService with the trip extras, binds the
 * DriverTracking screen to it, feeds two GPS fixes through the service's location manager, presses
 * drop off and confirms the dialog. checked waits for the internet check. The first test then
 * opens TripDetail from the started intent and settles the payment, the second cancels instead and
 * expects no trip detail, and the third gives the TripDetai screen a non-number amount.
 */
package com.taldatec.wassalny_benha_driver;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Service.DriverTrackingService;
import com.taldatec.wassalny_benha_driver.model.Trip;
import com.taldatec.wassalny_benha_driver.model.User;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Job 9: the fare of a trip and the payment that ends it. */
public class FareTest extends AppTest {

    /**
     * The driver's and the rider's phone numbers, which are also their keys under
     * DriversInformation and RidersInformation.
     */
    private static final String DRIVER = "01000000000", RIDER = "01100000001";
    private final MockWebServer fcm = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        System.clearProperty("fcm.base.url");
        fcm.shutdown();
    }

    /** A GPS fix taken now (the shadow drops fixes closer than the request's 10 s apart). */
    private static Location at(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(31.18);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** A trip the driver has started at 30.0 and driven 998 m in 30 s, its drop off asked for. */
    private DriverTracking droppingOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two success replies are queued before the server starts, so the first two pushes to the
        // rider each get one.
        for (int i = 0; i < 2; i++) fcm.enqueue(new MockResponse().setBody("{\"success\":1}"));
        fcm.start();
        System.setProperty("fcm.base.url", fcm.url("/").toString());
        // Fine location is granted so the service can ask for location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Map<String, Object> pricing = new HashMap<>();
        pricing.put("initialTripCost", 10);
        pricing.put("tripPerMeterCost", 0.01);
        pricing.put("tripPerSecondCost", 0.1);
        // A 25% commission, so on a fare of 20 the driver's net income is 15.
        pricing.put("commissionPercentage", 0.25);
        // The first 500 m are charged only through initialTripCost; the per-meter price applies to
        // the distance past them.
        pricing.put("baseDistance", 500);
        pricing.put("outCityDistance", 10000);
        pricing.put("distancePercentage", 1.5);
        put("SystemSettings/pricingSettings/TokTok", pricing);
        driver(DRIVER, "TokTok");
        // The driver starts with 100 in the wallet and the rider with 5; the final balances are
        // worked out from these figures.
        put("DriversInformation/" + DRIVER + "/walletBalance", 100);
        User rider = new User();
        rider.setWalletBalance(5);
        put("RidersInformation/" + RIDER, rider);
        Common common = Common.getInstance();
        // Common is set as if the rider had already been picked up: trip running, status started,
        // the rider's number, an extra cost of 2 and a start point at latitude 30.0.
        common.setTripInProgress(true);
        common.setLastTripStatus("started");
        common.setNumber(RIDER);
        common.setNewCost("2");
        common.setmStarttlocation(at(30.0));

        Intent intent = new Intent(app, DriverTracking.class).putExtra("lat", 30.0).putExtra("lng", 31.18)
                .putExtra("dlat", 30.009).putExtra("dlng", 31.18).putExtra("customerId", "rider-token");
        DriverTrackingService service = Robolectric.buildService(DriverTrackingService.class,
                new Intent(app, DriverTrackingService.class).putExtras(intent)).create().startCommand(0, 1).get();
        // Registers the binder of the service built above, so the activity's bind reaches this
        // same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriverTrackingService.class), service.onBind(null));
        DriverTracking screen = Robolectric.buildActivity(DriverTracking.class, intent).setup().get();
        idle(0);
        ShadowLocationManager gps = shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE));
        // The two fixes are 0.009 degrees of latitude apart at the same longitude, which the test
        // expects to measure as 998 m.
        gps.simulateLocation(at(30.0));
        // 10 s between the fixes plus the 20 s idle after the second give the 30 s of wait time
        // the fare charges.
        idle(10_000);
        gps.simulateLocation(at(30.009));
        idle(20_000);

        Button dropOff = screen.findViewById(R.id.btnStartTrip);
        assertEquals(screen.getString(R.string.drop_off_trip), dropOff.getText().toString());
        dropOff.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        return screen;
    }

    /** The internet check runs on AsyncTask's serial executor: wait for it, then run what it posted. */
    private static void checked() throws Exception {
        // The await gives up after 5 seconds; the idle then delivers whatever the check posted.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        done.await(5, SECONDS);
        idle(0);
    }

    @Test
    public void dropOffChargesTheFareAndSettlesTheWallets() throws Exception {
        droppingOff();
        checked();

        Intent detail = nextStarted();
        assertEquals(TripDetail.class.getName(), detail.getComponent().getClassName());
        Trip trip = (Trip) detail.getSerializableExtra("trip");
        // A wait time of 30 s and a distance of 998 m are the inputs to the fare below.
        assertEquals(30L, (long) trip.getWaitTime());
        assertEquals(998L, trip.getTraveledDistance());
        // 10 + 0.01 * (998 - 500) + 0.1 * 30 s + new cost 2 = 19.98, rounded
        assertEquals(20f, trip.getTotalPaymentValue(), 0);

        // wallet pays 5, so 15 is due in cash
        TripDetail payment = Robolectric.buildActivity(TripDetail.class, detail).setup().get();
        idle(0);
        EditText paid = payment.findViewById(R.id.etxtPaidAmount);
        Button confirm = payment.findViewById(R.id.btnConfirmPayment);
        // 14 falls short of the 15 due and keeps confirm disabled, 15 enables it, and 17 overpays
        // by 2, the change that is credited to the rider.
        paid.setText("14");
        assertFalse(confirm.isEnabled());
        paid.setText("15");
        assertTrue(confirm.isEnabled());
        paid.setText("17");
        confirm.performClick();
        idle(0);

        // Exactly one trip is written under TripsHistory, keyed by the id that is also sent to the
        // rider.
        Map<?, ?> history = (Map<?, ?>) get("TripsHistory");
        assertEquals(1, history.size());
        Map<?, ?> saved = (Map<?, ?>) history.values().iterator().next();
        assertEquals(DRIVER, saved.get("driver"));
        assertEquals(20.0, ((Number) saved.get("totalPaymentValue")).doubleValue(), 0);
        // rider: 5 - 5 from the wallet + 2 change; driver: 100 + net income 15 - 17 cash kept
        assertEquals(2.0, ((Number) get("RidersInformation/" + RIDER + "/walletBalance")).doubleValue(), 0);
        // The driver's net income of 15 is the fare of 20 less the 25% commission of 5.
        assertEquals(98.0, ((Number) get("DriversInformation/" + DRIVER + "/walletBalance")).doubleValue(), 0);
        JsonObject body = new JsonParser().parse(fcm.takeRequest(5, SECONDS).getBody().readUtf8()).getAsJsonObject();
        assertEquals("rider-token", body.get("to").getAsString());
        assertEquals("DropOff", body.getAsJsonObject("data").get("title").getAsString());
        // tripTotal equals the fare of 20 less the 5 taken from the wallet.
        assertEquals("15.0", body.getAsJsonObject("data").get("tripTotal").getAsString());
        String tripId = body.getAsJsonObject("data").get("tripId").getAsString();
        // The id doubles as the failure message so that a wrong id is shown; it must be a
        // TripsHistory key and a minus sign followed by 17 digits.
        assertTrue(tripId, history.containsKey(tripId) && tripId.matches("-[0-9]{17}"));
        assertFalse(Common.getInstance().isTripInProgress());
    }

    @Test
    public void tripCanceledDuringDropOffHasNoFare() throws Exception {
        DriverTracking screen = droppingOff();
        // ivClose asks to cancel the trip; confirming that before the internet check runs leaves
        // no fare computed.
        screen.findViewById(R.id.ivClose).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        checked();
        assertNull(Common.getInstance().getTripDetailIntent());
    }

    @Test
    public void olderPaymentScreenWaitsForANumber() {
        // The trip is built directly with a fare of 20 and a wallet part of 5, so no drop-off is
        // needed.
        Trip trip = new Trip();
        trip.setTotalPaymentValue(20f);
        trip.setWalletPaymentValue(5f);
        trip.setEndLocation("30.0,31.18");
        driver(DRIVER, "TokTok");
        Application app = RuntimeEnvironment.getApplication();
        // The service is registered for binding, since the payment screen binds to
        // DriverTrackingService when it is set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DriverTrackingService.class),
                Robolectric.buildService(DriverTrackingService.class).get().onBind(null));
        TripDetai payment = Robolectric.buildActivity(TripDetai.class,
                new Intent(app, TripDetai.class).putExtra("trip", trip)).setup().get();
        idle(0);
        ((EditText) payment.findViewById(R.id.etxtPaidAmount)).setText(".");
        // A lone dot cannot be read as an amount, and confirm stays disabled.
        assertFalse(payment.findViewById(R.id.btnConfirmPayment).isEnabled());
    }
}
