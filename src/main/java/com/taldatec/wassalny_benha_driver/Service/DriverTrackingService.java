/*
 * Runs as a foreground Android service that follows the driver's location during a trip, publishes
 * each fix to Firebase, and moves the trip through its states. Every fix, whether from the GPS
 * listener, the one-shot current-location request or an explicit call, goes through
 * onLocationUpdate. That method feeds the TimeDistanceCal, stores the fix in Common, notifies the
 * bound client, writes the GeoFire position and availability flag, and checks rider proximity
 * while the status is "pending". A client bound through LocalBinder registers callbacks and then
 * calls the trip methods, each of which sends an FCM message to the customer; ending a trip reads
 * the rider's wallet and the pricing settings before opening TripDetail. The tripStatus field is
 * mirrored into Common's last trip status, and timeDistanceCal exists only while a trip is started
 * or resumed.
 */
package com.taldatec.wassalny_benha_driver.Service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.util.Consumer;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.DriverTracking;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.Helper.MapUtils;
import com.taldatec.wassalny_benha_driver.Helper.TimeDistanceCal;
import com.taldatec.wassalny_benha_driver.R;
import com.taldatec.wassalny_benha_driver.Remote.IFCMService;
import com.taldatec.wassalny_benha_driver.TripDetail;
import com.taldatec.wassalny_benha_driver.model.FCMResponse;
import com.taldatec.wassalny_benha_driver.model.NotificationData;
import com.taldatec.wassalny_benha_driver.model.Sender;
import com.taldatec.wassalny_benha_driver.model.Token;
import com.taldatec.wassalny_benha_driver.model.Trip;
import com.taldatec.wassalny_benha_driver.model.User;
import com.taldatec.wassalny_benha_driver.utils.CalenderUtils;
import com.taldatec.wassalny_benha_driver.utils.MathUtilKt;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DriverTrackingService extends Service {

    /**
     * The same id is used both to create the channel and to build the notification, so the two
     * must match for the notification to show on API 26 and above.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "tracking";
    /**
     * These are the values written to tripStatus and to Common's last trip status; "pending", used
     * before arrival, appears only as a literal elsewhere in this class.
     */
    public static final String
            TRIP_STATUS_ONTHEWAY = "ontheway", TRIP_STATUS_ARRIVED = "arrived",
            TRIP_STATUS_ENDED = "ended", TRIP_STATUS_STARTED = "started";
    /**
     * Rider pickup and destination coordinates taken from the start intent; each one is -0.1 when
     * its extra is absent.
     */
    private double riderLat, riderLng, destLat, destLng;
    private LocationManager mLocationManager;
    /**
     * Returned from onBind; LocalBinder hands out this very instance, so binding works only inside
     * the same process.
     */
    private final IBinder mbinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public DriverTrackingService getService() {
            return DriverTrackingService.this;
        }
    }

    /**
     * Lets onDestroy cancel the one-shot getCurrentLocation request made on API 30 and above.
     */
    private CancellationSignal locationRequestCancellationSignal;
    /**
     * Stays null until a trip starts or is resumed in onCreate, and is set back to null on cancel,
     * on fare calculation and in onDestroy; onLocationUpdate and the fare read both check for
     * null.
     */
    private TimeDistanceCal timeDistanceCal;
    private String customerId;
    /**
     * Starts as "ontheway" and is replaced in onStartCommand by Common's last status when that
     * status is not "pending".
     */
    private String tripStatus = TRIP_STATUS_ONTHEWAY;
    /**
     * The path is built when the instance is constructed, so Common must already hold the current
     * user and car type; GeoFire stores the driver's position under this node, keyed by phone.
     */
    DatabaseReference drivers = FirebaseDatabase.getInstance().getReference("Drivers/" + Common.getInstance().getCurrentUser().getCarType());
    GeoFire geoFire = new GeoFire(drivers);
    /**
     * Set by a bound client through setCallbacks and cleared in onDestroy; most call sites check
     * it for null first.
     */
    private DriverTrackingCallbacks callbacks;
    private IFCMService mFCMService;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with the app's locale so that getString in notifications and messages
        // uses the chosen language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFCMService = Common.getInstance().getFCMService();

        // A channel must exist on API 26 and above before startForeground can post a notification
        // on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Driver Tracking", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        Intent notificationIntent = new Intent(this, DriverTracking.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Tapping the notification reopens DriverTracking in a fresh task; FLAG_UPDATE_CURRENT
        // makes a later PendingIntent with request code 404 replace the extras of this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                404, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.wasalni_trans)
                .setContentTitle(getString(R.string.trip_in_progress))
                .setContentText(getString(R.string.click_for_info))
                .setContentIntent(pendingIntent)
                .build();
        // Promoting to the foreground with notification id 1 lets the service keep receiving
        // locations while the app is in the background.
        startForeground(1, notification);
        // Location updates are registered first, and the stored last location is then pushed
        // through onLocationUpdate, so Firebase and callbacks get a position before the first new
        // fix arrives.
        setUpLocation();
        // Resume distance/time tracking when the service restarts mid-trip
        if (TRIP_STATUS_STARTED.equals(Common.getInstance().getLastTripStatus())){
            // This is the resume path after a restart mid-trip; it passes true where
            // sendTripStartedNotification passes false.
            timeDistanceCal = new TimeDistanceCal(true);
            // A recorded end point means fare calculation had already begun, so the calculator is
            // marked ended and onLocationUpdate will not feed it more fixes.
            if (Common.getInstance().getEndLatLng() != null){
                timeDistanceCal.end();
            }
        }

        //update location for firebase and callback
        onLocationUpdate(Common.getInstance().getmLastlocation());
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_REDELIVER_INTENT a restart normally brings the last intent back, but the null
        // check still covers a missing intent.
        if (intent != null) {
            String tripStatus = intent.getStringExtra("trip_status");
            // No trip_status extra means a start request carrying coordinates; any trip_status
            // other than "pending" finishes the trip: it marks the driver available, clears stored
            // info, notifies the client and stops.
            if (tripStatus == null) {
                riderLat = intent.getDoubleExtra("lat", -0.1);
                riderLng = intent.getDoubleExtra("lng", -0.1);
                destLat = intent.getDoubleExtra("dlat", -0.1);
                destLng = intent.getDoubleExtra("dlng", -0.1);
                customerId = intent.getStringExtra("customerId");
                // Adopts the stored status so a restarted service resumes at "arrived" or
                // "started"; while it is "pending" the field keeps its default of "ontheway".
                if (!"pending".equals(Common.getInstance().getLastTripStatus())){
                    this.tripStatus=Common.getInstance().getLastTripStatus();
                }
            }else if (!tripStatus.equals("pending")){
                Common.getInstance().getIsAvailableRef().setValue(true);
                Common.getInstance().clearInfoFromDB();
                if (callbacks != null) {
                    callbacks.onTripFinished();
                }
                stopSelf();
            }
        }

        // If the process is killed, the system restarts the service and redelivers this intent, so
        // the rider and destination coordinates are restored.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.d("KILL ME", "onDestroy");
        super.onDestroy();
        // Both the continuous GPS listener and the pending one-shot request are stopped, so no fix
        // reaches onLocationUpdate after destruction.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(locationListener);
        timeDistanceCal=null;
        if (locationRequestCancellationSignal != null)
            locationRequestCancellationSignal.cancel();
        callbacks = null;
    }

    @Override
    public void onLowMemory() {
        Log.d("KILL ME", "onLowMemory");
        super.onLowMemory();
    }

    /**
     * Sends every continuous GPS fix, and the pre-API-30 single update, to onLocationUpdate; the
     * provider and status events are ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            onLocationUpdate(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @SuppressLint("MissingPermission")
    private void setUpLocation() {
        // The null guard keeps listeners from being registered twice if setUpLocation runs again.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE);

            locationRequestCancellationSignal = new CancellationSignal();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // API 30 and above get one network fix on the main executor; older versions use
                // requestSingleUpdate with fine criteria, where a null looper delivers the result
                // on the calling thread's looper.
                mLocationManager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, locationRequestCancellationSignal, getMainExecutor(), location -> onLocationUpdate(location));
            } else {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);
                criteria.setCostAllowed(true);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
                mLocationManager.requestSingleUpdate(criteria, locationListener, null);
            }
            // Continuous GPS updates have a minimum interval of 10000 ms and a minimum distance of
            // 15 m, so a parked car sends no new fixes.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 15, locationListener);
        }


    }

    /**
     * Called only while the last status is "pending"; a fix 150 m from the pickup point triggers
     * arrival, while one at 250 m does not. Because sendArrivedNotification changes the stored
     * status to "arrived", later fixes skip this check, so arrival fires once.
     */
    private void trackingArrivalAtRider(Location location) {
        Location loc = new Location("");
        loc.setLatitude(riderLat);
        loc.setLongitude(riderLng);

        if (location.distanceTo(loc) <= 200.0) {
            if (callbacks != null) {
                callbacks.onArrivedToRider();
            }
            sendArrivedNotification(customerId);
        }
    }

    /**
     * The status is switched to "arrived" before sending, so the FCM message is fire-and-forget
     * and its result does not affect the trip state.
     */
    private void sendArrivedNotification(String customerId) {
        tripStatus = TRIP_STATUS_ARRIVED;
        Common.getInstance().setLastTripStatus(tripStatus);
        // The customer id is wrapped as the recipient token of the FCM message.
        Token token = new Token(customerId);
        NotificationData data = new NotificationData("Arrived", String.format("كابتن %s وصل إلى موقعك", Common.getInstance().getCurrentUser().getFirst_Name()));
        Sender content = new Sender(token.getToken(), data);
        mFCMService.sendMessage(content).enqueue(new Callback<FCMResponse>() {
            @Override
            public void onResponse(@NonNull Call<FCMResponse> call, @NonNull Response<FCMResponse> response) {
                if (response.body() != null && response.body().success == 1) {
                }
            }

            @Override
            public void onFailure(@NonNull Call<FCMResponse> call, @NonNull Throwable t) {

            }
        });

    }

    /**
     * Called by the client at pickup; the status becomes "started", a new calculator is created,
     * and the last location is replayed so the calculator gets its first point right away instead
     * of waiting for the next GPS fix.
     */
    public void sendTripStartedNotification() {
        tripStatus = TRIP_STATUS_STARTED;
        Common.getInstance().setLastTripStatus(tripStatus);
        Token token = new Token(customerId);
        NotificationData data = new NotificationData("trip_started", "إستمتع برحلتك مع وصلني");
        Sender content = new Sender(token.getToken(), data);
        mFCMService.sendMessage(content).enqueue(new Callback<FCMResponse>() {
            @Override
            public void onResponse(@NonNull Call<FCMResponse> call, @NonNull Response<FCMResponse> response) {
                if (response.body() != null && response.body().success == 1) {
                }
            }

            @Override
            public void onFailure(@NonNull Call<FCMResponse> call, @NonNull Throwable t) {

            }
        });
        timeDistanceCal = new TimeDistanceCal(false);
        onLocationUpdate(Common.getInstance().getmLastlocation());

    }

    /**
     * Sends the customer the fare and trip id, marks the driver available, resets the rider
     * request id to 0, notifies the client and stops; stopSelf does not wait for the enqueued
     * message.
     */
    public void sendDroppOffNotification(String tripId, double tripTotal) {
        Log.e("DB FIX", "senddroppOffnotification ");
        Common.getInstance().clearInfoFromDB();
        Token token = new Token(customerId);
        NotificationData data = new NotificationData("DropOff", "تحقق من التكلفة و إرسل لنا التقييم");
        // The fare travels as text, so 35.5 is sent as "35.5".
        data.tripTotal = String.valueOf(tripTotal);
        data.tripId = tripId;
        Sender content = new Sender(token.getToken(), data);
        mFCMService.sendMessage(content).enqueue(new Callback<FCMResponse>() {
            @Override
            public void onResponse(@NonNull Call<FCMResponse> call, @NonNull Response<FCMResponse> response) {
                if (response.body() != null && response.body().success == 1) {
                }
            }

            @Override
            public void onFailure(@NonNull Call<FCMResponse> call, @NonNull Throwable t) {

            }
        });
        Common.getInstance().getIsAvailableRef().setValue(true);
        Common.getInstance().clearInfoFromDB();
        Common.getInstance().setRiderRequestID(0L);
        if (callbacks != null) {
            callbacks.onTripFinished();
        }
        stopSelf();
    }


    /**
     * Nulling the calculator first makes a calculateCashFee read that is still in flight return
     * without computing a fare.
     */
    public void sendCancelTrip() {
        timeDistanceCal=null;
        Common.getInstance().clearInfoFromDB();
        Common.getInstance().getIsAvailableRef().setValue(true);
        Token token = new Token(customerId);
        // The customer receives the "ended" status with an empty body.
        NotificationData notificationData = new NotificationData(TRIP_STATUS_ENDED,"");
        Sender sender = new Sender(token.getToken(),notificationData);
        mFCMService.sendMessage(sender).enqueue(new Callback<FCMResponse>() {
            @Override
            public void onResponse(@NonNull Call<FCMResponse> call, @NonNull Response<FCMResponse> response) {
                if (response.body() != null && response.body().success == 1) {
                }
            }

            @Override
            public void onFailure(@NonNull Call<FCMResponse> call, @NonNull Throwable t) {

            }
        });
        if (callbacks != null) {
            callbacks.onTripFinished();
        }
        stopSelf();
    }

    private String geocodeAddress(LatLng latLng) {
        return new MapUtils().geocodeToAddress(this,latLng);
    }

    /**
     * Runs a DNS lookup on a background thread and posts the result to the main looper; any
     * exception, such as no network, yields false, and a lookup that resolves yields true.
     */
    public void isInternetAvailable(Consumer<Boolean> consumer) {
        AsyncTask.execute(() -> {
            boolean result;
            try {
                result = !InetAddress.getByName("www.google.com").equals("");
            } catch (Exception e) {
                Log.e("NetworkError", "www.google.com", e);
                result = false;
            }

            boolean finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> consumer.accept(finalResult));
        });
    }

    /**
     * Requires a started trip, because timeDistanceCal is dereferenced at once; the calculator
     * gets a final fix and is ended before the network check, so later fixes no longer change
     * distance or time.
     */
    @SuppressLint("DefaultLocale")
    public void calculateCashFee() {
        timeDistanceCal.update(Common.getInstance().getmLastlocation());
        timeDistanceCal.end();

        // With no recorded end point, the last location becomes the end, and a restart then takes
        // the ended path in onCreate.
        if (Common.getInstance().getEndLatLng() == null){

            Location location = Common.getInstance().getmLastlocation();
            LatLng end = new LatLng(location.getLatitude(), location.getLongitude());
            Common.getInstance().setEndLatLng(end);
        }

        // Without connectivity, only a failure message is shown; the status stays as it was, so
        // the client can try again.
        isInternetAvailable(isInternetAvailable -> {
            if (isInternetAvailable) {
                Location start = Common.getInstance().getmStarttlocation();
                LatLng startlatLng = new LatLng(start.getLatitude(), start.getLongitude());

                // Reads the rider record keyed by Common's number to get the wallet balance;
                // rider-less trips use 0 instead of the record.
                FirebaseDatabase.getInstance().getReference("RidersInformation").child(Common.getInstance().getNumber()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        // A trip canceled while this was read has no calculator left, and no fare.
                        if (timeDistanceCal == null) return;
                        // The status becomes "ended" only after the rider read succeeds and the
                        // trip was not canceled in the meantime.
                        tripStatus = TRIP_STATUS_ENDED;
                        Common.getInstance().setLastTripStatus(tripStatus);
                        timeDistanceCal.update(Common.getInstance().getmLastlocation());
                        timeDistanceCal=null;
                        User rider = snapshot.getValue(User.class);
                        settingTripInformation(startlatLng, Common.getInstance().getEndLatLng(), Common.getInstance().isInRiderLessTrip() ? 0f : rider.getWalletBalance());

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                        callbacks.showMessage(getString(R.string.failed_to_end));
                    }
                });
            } else {
                callbacks.showMessage(getString(R.string.failed_to_end));
            }
        });


    }

    /**
     * Geocodes both ends on the calling thread, then reads pricing for the driver's car type. The
     * seven pricing fields are unboxed to float, so each must exist under that node.
     */
    private void settingTripInformation(LatLng start, LatLng end, float walletBalance) {

        String startAddress = geocodeAddress(start);
        String endAddress = geocodeAddress(end);
        String carType = Common.getInstance().getCurrentUser().getCarType();
        FirebaseDatabase.getInstance().getReference("SystemSettings/pricingSettings/" + carType).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                float initialTripCost = snapshot.child("initialTripCost").getValue(Float.class);
                float perMeter = snapshot.child("tripPerMeterCost").getValue(Float.class);
                float perSecond = snapshot.child("tripPerSecondCost").getValue(Float.class);
                float commissionPercentage = snapshot.child("commissionPercentage").getValue(Float.class);
                float baseDistance = snapshot.child("baseDistance").getValue(Float.class);
                float outCityDistance = snapshot.child("outCityDistance").getValue(Float.class);
                float distancePercentage = snapshot.child("distancePercentage").getValue(Float.class);
                // Common computes the fare from the settings, traveled distance, wait time and the
                // negotiated new cost; getNewCost must hold a numeric string for parseFloat.
                float dynamicCost = Common.getInstance().calculateDynamicTripTotal(initialTripCost, perMeter, baseDistance, perSecond, outCityDistance, distancePercentage,
                        Common.getInstance().getTraveledDistance(), Common.getInstance().getWaitTime(), Float.parseFloat(Common.getInstance().getNewCost()));
                // The commission percentage is used as a fraction: a fare of 50 with 0.15 gives a
                // commission of 7.5 and a net income of 42.5.
                float commission = dynamicCost * commissionPercentage;
                float netIncomeWitoutWallet = dynamicCost - commission;

                // The per-second rate times the wait time is rounded to a whole number, so 0.01
                // per second over 300 s gives 3; distance cost is rounded the same way.
                float waitTimeCost = MathUtilKt.roundToInt(perSecond * Common.getInstance().getWaitTime());
                float traveledDistanceCost = MathUtilKt.roundToInt(perMeter * Common.getInstance().getTraveledDistance());


                Calendar calendar = Calendar.getInstance();
                // Fields are not zero-padded, so minute 7 appears as "7" rather than "07";
                // Locale.ENGLISH keeps the digits Western.
                String date= String.format(Locale.ENGLISH, "%s , %d/%d/%d,%d:%d",
                        CalenderUtils.convertToDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)),
                        calendar.get(Calendar.DAY_OF_MONTH),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE));

                // A fare of 42.5 is formatted as "42.50 EGP".
                String value = String.format(Locale.ENGLISH, "%.2f EGP", dynamicCost);
                // formatElapsedTime reads its argument as seconds, so 125 becomes "02:05".
                String timeSpent = DateUtils.formatElapsedTime(Common.getInstance().getTripDuration());
                String endLatLng= String.format(Locale.ENGLISH, "%f,%f", end.latitude, end.longitude);
                String startLoc= String.format(Locale.ENGLISH, "%f,%f", start.latitude, start.longitude);

                Trip trip = new Trip();
                trip.setDistance(String.valueOf(Common.getInstance().getTraveledDistance()));
                trip.setDate(date);
                trip.setEstimatedPayout(value);
                trip.setTotalPaymentValue(dynamicCost);
                // The wallet covers at most the fare: a balance of 100 on a 42.5 fare pays 42.5,
                // while a balance of 20 pays 20.
                trip.setWalletPaymentValue(walletBalance > dynamicCost ? dynamicCost : walletBalance);
                trip.setTimestamp(System.currentTimeMillis());
                trip.setTo(endAddress);
                trip.setFrom(startAddress);
                trip.setEndLocation(endLatLng);
                trip.setStartLocation(startLoc);
                trip.setTime(timeSpent);
                trip.setOtherRiderPhone(Common.getInstance().getOtherRiderNumber());
                trip.setNewCost(Common.getInstance().getNewCost());
                trip.setDriver(Common.getInstance().getCurrentUser().getPhone());
                trip.setRider(Common.getInstance().getNumber());
                trip.setRiderLess(Common.getInstance().isInRiderLessTrip());
                trip.setWaitTime(Common.getInstance().getWaitTime());
                trip.setTraveledDistance(Common.getInstance().getTraveledDistance());
                trip.setCommission(commission);
                trip.setNetIncome(netIncomeWitoutWallet);
                trip.setWaitTimeCost(waitTimeCost);
                trip.setTraveledDistanceCost(traveledDistanceCost);
                trip.setRiderInputAddress(Common.getInstance().getRiderAddress());
                trip.setRiderInputDestinationAddress(Common.getInstance().getDestinationAddress());
                // NEW_TASK is needed to start an activity from a service context; the intent is
                // also kept in Common so the screen can be reopened later.
                Intent intent = new Intent(DriverTrackingService.this, TripDetail.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("trip", trip);
                intent.putExtra("wallet_balance", walletBalance);
                Common.getInstance().setTripDetailIntent(intent);
                startActivity(intent);

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mbinder;
    }


    public double getRiderLat() {
        return riderLat;
    }

    /**
     * Each call builds a new LatLng from the coordinates that came with the start intent.
     */
    public LatLng getRiderLocation() {
        return new LatLng(riderLat, riderLng);
    }

    public LatLng getDestLocation() {
        return new LatLng(destLat, destLng);
    }

    public double getDestLat() {
        return destLat;
    }

    public double getDestLng() {
        return destLng;
    }

    public double getRiderLng() {
        return riderLng;
    }

    /**
     * Every fix path ends here; a null location, such as a missing stored last location, is
     * ignored. The calculator is updated before the fix is stored as the last location.
     */
    public void onLocationUpdate(Location location) {

        if (location == null)
            return;

        // The calculator takes fixes only while it exists and is not ended, which covers the time
        // from trip start until fare calculation begins.
        if (timeDistanceCal != null && !timeDistanceCal.getEnded()) {
            timeDistanceCal.update(location);
        }
        Common.getInstance().setmLastlocation(location);
        if (callbacks != null) {

            callbacks.onUpdateLocation();
        }

        // The driver's position is published under their phone number in the car-type node, on
        // every fix.
        geoFire.setLocation(Common.getInstance().getCurrentUser().getPhone(), new GeoLocation(location.getLatitude(), location.getLongitude()));
        // Availability is written on every fix as the opposite of Common's trip-in-progress flag.
        Common.getInstance().getIsAvailableRef().setValue(!Common.getInstance().isTripInProgress());


        // Proximity to the rider is checked only before arrival.
        if ("pending".equals(Common.getInstance().getLastTripStatus())) {

            trackingArrivalAtRider(location);
        }
    }

    public void setCallbacks(DriverTrackingCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Implemented by the bound client; callbacks run on the main thread for location, arrival and
     * finish events, and on whichever thread delivers the Firebase result for messages.
     */
    public interface DriverTrackingCallbacks {
        void onArrivedToRider();

        void onTripFinished();

        void onUpdateLocation();

        void showMessage(String message);
    }

    /**
     * Returns the local status, which can lag behind Common's stored status until onStartCommand
     * copies it.
     */
    public String getTripStatus() {
        return tripStatus;
    }

}
