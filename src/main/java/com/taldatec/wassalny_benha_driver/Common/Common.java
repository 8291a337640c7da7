/*
 * Holds the driver app's process-wide state in one lazily created instance: the signed-in driver,
 * the current trip's progress, addresses, distances and timing, plus helpers for fares, map icons,
 * remote service clients and a Firebase availability reference. Each trip setter updates an
 * in-memory field, mirrors it into a single CommonSettings entity and writes that entity to an
 * ObjectBox store, so restoreFromDB can rebuild an unfinished trip after a restart. Trip status
 * changes are also pushed to callbacks registered per Activity. The fare methods are standalone
 * calculations over a distance in meters; most charge a flat fare up to a threshold plus a
 * per-meter charge beyond it.
 */
package com.taldatec.wassalny_benha_driver.Common;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.taldatec.wassalny_benha_driver.R;
import com.taldatec.wassalny_benha_driver.Helper.WalletBalanceObserver;
import com.taldatec.wassalny_benha_driver.Helper.WasalniLocation;
import com.taldatec.wassalny_benha_driver.Remote.FCMClient;
import com.taldatec.wassalny_benha_driver.Remote.IFCMService;
import com.taldatec.wassalny_benha_driver.Remote.IGoogleApi;
import com.taldatec.wassalny_benha_driver.Remote.RetrofitClient;
import com.taldatec.wassalny_benha_driver.WasalniApp;
import com.taldatec.wassalny_benha_driver.model.CommonSettings;
import com.taldatec.wassalny_benha_driver.model.MyObjectBox;
import com.taldatec.wassalny_benha_driver.model.SystemSettings;
import com.taldatec.wassalny_benha_driver.model.User;
import com.taldatec.wassalny_benha_driver.utils.MathUtilKt;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.paperdb.Book;

import java.util.HashMap;
import java.util.Map;

public class Common {

    /**
     * Root keys of Firebase Realtime Database paths; getIsAvailableRef combines driver_tbl with
     * the driver's car type and phone to reach the availability flag.
     */
    public static final String driver_tbl = "Drivers";
    public static final String driver_applications_tbl = "DriverApplications";
    public static final String user_rider_tbl = "RidersInformation";
    public static final String usr_driver_tbl = "DriversInformation";
    public static final String pickup_request_tbl = "PickupRequest";
    public static final String token_tbl = "Tokens";
    public static final String trip_detail_tbl = "TripsHistory";
    public static final String prepaid_commission_tbl = "PrepaidCommissionCards";
    public static final String fcmURL = "https://fcm.googleapis.com/";
    public static final String baseURL = "https://maps.googleapis.com";
    public static final String USER_KEY = "user_key";
    public static final String PWD_KEY = "pwd_key";
    public static final String DRIVER_AVAILABLE = "driver_available";
    public static final String DRIVER_NOT_AVAILABLE = "driver_not_available";
    private static final String IS_DRIVER_AVAILABLE_KEY = "is_available";
    public static double base_fare = 2.5;
    public static double time_rate = 0.05;
    public static double distance_rate = 1.65;
    public static final String NUMBER_KEY = "number_key";
    public static final String IS_IN_PROGRESS_KEY = "in_prog_key";
    public static final String LAST_LOCATION_KEY = "last_location_key";
    public static final String START_LOCATION_KEY = "start_location";
    public static final String CURRENT_USER_KEY = "current_user_key";

//    COMMISSION RELATED FIELDS
    public static final float commissionRate = 0.1f;



    public static final float CAMERA_ZOOM_LEVEL = 12f;
    public static final long CAMERA_ZOOM_RESET_DELAY = 5 * 1000;//5 seconds

    /**
     * Holds the only instance built through getInstance; fullDbClear sets it back to null so the
     * next getInstance call builds a fresh one.
     */
    private static Common commonSingleton = null;
    private Location mLastlocation = null;
    private Location mStarttlocation = null;
    private User currentUser;
    private String number = "";
    private Book book;
    private boolean isTripInProgress;
    private String otherRiderNumber = "";
    private String newCost = "0";
    private long waitTime = 0;
    private long traveledDistance = 0;
    private long riderRequestID = 0;
    private String lastTripStatus;
    /**
     * One trip-status callback per Activity; adding again for the same Activity replaces the
     * earlier callback. clearTripStatusUpdateEventListener sets the map to null, and
     * emitTripStatusUpdatedEvent checks for that.
     */
    private Map<Activity, Function<String, Void>> tripStatusListener = new HashMap<>();
    /**
     * Latitude captured on the first isInInitialLocation call and null until then; the tolerance
     * on the next field is in degrees of latitude either side of it.
     */
    public Double initialLocationLatitude = null;
    public double initialLocationLatitudeRange = 0.00002;
    private long tripDuration = 0;
    private String riderAddress = "";
    private String destinationAddress = "";
    private LatLng endLatLng = null;
    private WasalniLocation qStartLocation = new WasalniLocation();
    private WasalniLocation qStopLocation = new WasalniLocation();
    /**
     * Field initializers run before the constructor body, so the store and box exist when the
     * constructor calls restoreFromDB; WasalniApp.getAppContext() must already return a context at
     * that point.
     */
    private BoxStore boxStore = MyObjectBox.builder()
            .androidContext(WasalniApp.getAppContext())
            .build();
    private Box<CommonSettings> mCommonSettingsBox = boxStore.boxFor(CommonSettings.class);
    /**
     * The single persisted settings entity; every setter mirrors its value here, and saveToDB
     * writes the whole entity.
     */
    private CommonSettings commonSettings;
    /**
     * Cache for loadSystemSettings; stays null until a read returns data.
     */
    private SystemSettings systemSettings;
    /**
     * Built lazily by getIsAvailableRef and then reused for the life of this instance.
     */
    private DatabaseReference isAvailableRef;
    private boolean isInRiderLessTrip;

    /**
     * Restores persisted state first, then starts wallet balance observation only when the
     * restored driver has a phone; with no stored user, walletBalanceObserver stays null until
     * setCurrentUser.
     */
    private Common() {
        restoreFromDB();
        if (currentUser != null && currentUser.getPhone()!= null)
        {walletBalanceObserver = new WalletBalanceObserver(currentUser.getPhone());
        walletBalanceObserver.startObserving();}
    }

    /**
     * Delivers SystemSettings to the callback, from the cache when it is present, otherwise after
     * one read of the SystemSettings node. On cancellation the callback gets null and nothing is
     * cached, so a later call reads again; an empty node also yields null and likewise leaves the
     * cache empty.
     */
    public void loadSystemSettings(Consumer<SystemSettings> callback) {
        if (systemSettings == null) {
            FirebaseDatabase.getInstance().getReference("SystemSettings").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    SystemSettings sysSettings = dataSnapshot.getValue(SystemSettings.class);
                    systemSettings = sysSettings;
                    callback.accept(sysSettings);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.accept(null);
                }
            });
        } else {
            callback.accept(systemSettings);
        }
    }

    /**
     * Creates the instance lazily on the first call; construction itself reads the ObjectBox store
     * and may start a WalletBalanceObserver.
     */
    public static Common getInstance() {
        if (commonSingleton == null) {
            Log.e("Cursed Dailog", "new Instance: ");
            commonSingleton = new Common();
        }
        return commonSingleton;
    }

    /**
     * Treats the first fix it sees as the reference point and returns false for it. Later fixes
     * count as inside when their latitude is within initialLocationLatitudeRange of that
     * reference; longitude is not compared. Example: with a reference of 30.46000, a fix at
     * 30.46001 returns true and one at 30.46003 returns false.
     */
    public boolean isInInitialLocation(Location location) {
        if (initialLocationLatitude == null) {
            initialLocationLatitude = location.getLatitude();
            return false;
        }

        double minLatitude = Common.getInstance().initialLocationLatitude - Common.getInstance().initialLocationLatitudeRange;
        double maxLatitude = Common.getInstance().initialLocationLatitude + Common.getInstance().initialLocationLatitudeRange;

        if (minLatitude <= location.getLatitude() && location.getLatitude() <= maxLatitude) {
            return true;
        }
        return false;
    }

    /**
     * Economic fare: 8.5 flat up to 3500 m, then 0.002 per extra meter. That charge is scaled by
     * 2.3 when the extra distance is 1250 to 5500 m inclusive, or by 1.6 above 5500 m. Example:
     * 5000 m gives extra 1500, base cost 3.0, times 2.3 is 6.9, so 15.4 before roundToHalf; 4000 m
     * gives extra 500 and 1.0 with no multiplier, so 9.5 before rounding.
     */
    public float calculateTripTotalPaymentForEconomic(int distance){

        // starts at 8.5 L.E
        // the extra distance beyond 3500m costs 0.002 per meter,
        // multiplied by 2.3 if it is between 1250m and 5500m, or by 1.6 if it is above 5500m

       float transparentDistance = 3500;

       float initialFare = 8.5f;

       float costPerTreansparentDistance = 0.002f;

       float startMediumRange = 1250;
       float startFarRange = 5500;

       float costPerMediumRangeMutliplierFactor = 2.3f;
       float costPerMaxFactoredRangeMutliplierFactor = 1.6f;

      // Actual Calculation of ticket :(
       float totalFare;
       float extraDistanceWithinTicket;

       // Negative when the trip is shorter than the included distance; exactly 3500 m gives zero
       // extra and still takes the rounded branch.
       extraDistanceWithinTicket = distance - transparentDistance;

       // The flat fare is returned without passing through roundToHalf.
       if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
       { totalFare = initialFare;
         return totalFare;
       }
       else {   // means total distance is at least the transparent distance
           totalFare = initialFare;

           float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

           // gonna come up with a temp that will change ultimately to present the extra cost

           float extraCost = costWithoutMultiplier;

           // Bands are on the extra distance, not the total, and the multiplier scales the whole
           // extra charge. At 1249 m of extra the charge is about 2.50 and at 1250 m it is 5.75;
           // at 5500 m it is 25.3, while just above that it is about 17.6.
           if (extraDistanceWithinTicket >= startMediumRange && extraDistanceWithinTicket <= startFarRange)
           {
               extraCost = costWithoutMultiplier * costPerMediumRangeMutliplierFactor;
           }
           else if (extraDistanceWithinTicket > startFarRange)
           {
               extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
           }




           totalFare += extraCost;
           // Rounding comes from MathUtilKt.roundToHalf and applies only on this branch.
           totalFare = MathUtilKt.roundToHalf(totalFare);
           return totalFare;
       }



    }

    /**
     * Same scheme with 7000 m included at 17.0 flat and a single band: the extra charge is
     * multiplied by 1.6 only when the extra distance exceeds 2000 m. Example: 8000 m gives extra
     * 1000 and cost 2.0, so 19.0 before rounding; 10000 m gives extra 3000, and cost 6.0 times 1.6
     * is 9.6, so 26.6 before rounding.
     */
    public float calculateTripTotalPaymentByadForEconomic(int distance){

        float transparentDistance = 7000;

        float initialFare = 17.0f;

        float costPerTreansparentDistance = 0.002f;

        float startFarRange = 2000;

        float costPerMaxFactoredRangeMutliplierFactor = 1.6f;

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distance - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        { totalFare = initialFare;
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            // At exactly 2000 m of extra the plain rate still applies; the multiplier starts above
            // it.
            if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }

            totalFare += extraCost;
            totalFare = MathUtilKt.roundToHalf(totalFare);
            return totalFare;
        }



    }

    /**
     * Same as calculateTripTotalPaymentByadForEconomic except that the flat fare is 25.0; for
     * 10000 m that gives 25 + 9.6 = 34.6 before rounding.
     */
    public float calculateTripTotalPaymentByadForEconomicBack(int distance){

        float transparentDistance = 7000;

        float initialFare = 25.0f;

        float costPerTreansparentDistance = 0.002f;

        float startFarRange = 2000;

        float costPerMaxFactoredRangeMutliplierFactor = 1.6f;

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distance - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        { totalFare = initialFare;
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }

            totalFare += extraCost;
            totalFare = MathUtilKt.roundToHalf(totalFare);
            return totalFare;
        }



    }

    /**
     * Middle-class version of the economic fare: 10 flat up to 3500 m, with multipliers of 2.5 for
     * extra 1250 to 5500 m and 1.8 above. Example: 6000 m gives extra 2500, and cost 5.0 times 2.5
     * is 12.5, so 22.5 before rounding.
     */
    public float calculateTripTotalPaymentForMiddle(int distance){

        float transparentDistance = 3500;

        float initialFare = 10f;

        float costPerTreansparentDistance = 0.002f;

        float startMediumRange = 1250;
        float startFarRange = 5500;

        float costPerMediumRangeMutliplierFactor = 2.5f;
        float costPerMaxFactoredRangeMutliplierFactor = 1.8f;

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distance - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        { totalFare = initialFare;
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            if (extraDistanceWithinTicket >= startMediumRange && extraDistanceWithinTicket <= startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMediumRangeMutliplierFactor;
            }
            else if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }




            totalFare += extraCost;
            totalFare = MathUtilKt.roundToHalf(totalFare);
            return totalFare;
        }

    }
    /**
     * 7000 m included at 20.0 flat, with the extra charge multiplied by 1.8 beyond 2000 m of
     * extra. Example: 10000 m gives extra 3000, and 6.0 times 1.8 is 10.8, so 30.8 before
     * rounding.
     */
    public float calculateTripTotalPaymentByadForMiddle(int distance){

        float transparentDistance = 7000;

        float initialFare = 20.0f;

        float costPerTreansparentDistance = 0.002f;

        float startFarRange = 2000;

        float costPerMaxFactoredRangeMutliplierFactor = 1.8f;

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distance - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        { totalFare = initialFare;
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }

            totalFare += extraCost;
            totalFare = MathUtilKt.roundToHalf(totalFare);
            return totalFare;
        }



    }

    /**
     * Same as calculateTripTotalPaymentByadForMiddle with a 30.0 flat fare, so 10000 m comes to
     * 40.8 before rounding.
     */
    public float calculateTripTotalPaymentByadForMiddleBack(int distance){

        float transparentDistance = 7000;

        float initialFare = 30.0f;

        float costPerTreansparentDistance = 0.002f;

        float startFarRange = 2000;

        float costPerMaxFactoredRangeMutliplierFactor = 1.8f;

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distance - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        { totalFare = initialFare;
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }

            totalFare += extraCost;
            totalFare = MathUtilKt.roundToHalf(totalFare);
            return totalFare;
        }



    }


    /**
     * Seven-passenger version: 15 flat up to 3500 m, with multipliers of 2.7 for extra 1250 to
     * 5500 m and 1.9 above. Example: 10000 m gives extra 6500, and 13.0 times 1.9 is 24.7, so 39.7
     * before rounding.
     */
    public float calculateTripTotalPaymentForSevenPassengers(int distance){

        float transparentDistance = 3500;

        float initialFare = 15f;

        float costPerTreansparentDistance = 0.002f;

        float startMediumRange = 1250;
        float startFarRange = 5500;

        float costPerMediumRangeMutliplierFactor = 2.7f;
        float costPerMaxFactoredRangeMutliplierFactor = 1.9f;

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distance - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        { totalFare = initialFare;
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            if (extraDistanceWithinTicket >= startMediumRange && extraDistanceWithinTicket <= startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMediumRangeMutliplierFactor;
            }
            else if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }




            totalFare += extraCost;
            totalFare = MathUtilKt.roundToHalf(totalFare);
            return totalFare;
        }

    }

    /**
     * 30.0 flat for the first 7000 m, with 1.8 applied beyond 2000 m of extra. For 9000 m the
     * extra is 2000, which is not above the band, so the fare is 30 + 4.0 = 34.0 before rounding.
     */
    public float calculateTripTotalPaymentByadForSeven(int distance){

        float transparentDistance = 7000;

        float initialFare = 30.0f;

        float costPerTreansparentDistance = 0.002f;

        float startFarRange = 2000;

        float costPerMaxFactoredRangeMutliplierFactor = 1.8f;

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distance - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        { totalFare = initialFare;
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }

            totalFare += extraCost;
            totalFare = MathUtilKt.roundToHalf(totalFare);
            return totalFare;
        }



    }

    /**
     * Same as calculateTripTotalPaymentByadForSeven with a 35.0 flat fare; 12000 m gives extra
     * 5000, and 10.0 times 1.8 is 18.0, so 53.0 before rounding.
     */
    public float calculateTripTotalPaymentByadForSevenBack(int distance){

        float transparentDistance = 7000;

        float initialFare = 35.0f;

        float costPerTreansparentDistance = 0.002f;

        float startFarRange = 2000;

        float costPerMaxFactoredRangeMutliplierFactor = 1.8f;

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distance - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        { totalFare = initialFare;
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }

            totalFare += extraCost;
            totalFare = MathUtilKt.roundToHalf(totalFare);
            return totalFare;
        }



    }







    /**
     * Builds a fare from caller-supplied rates rather than fixed constants. Unlike the other fare
     * methods, it adds a per-second time charge and rounds with roundToInt on both branches.
     * tripAdditionFactor is added only once the distance reaches transparentDistance.
     */
    public float calculateDynamicTripTotal(float initialFare, float costPerTreansparentDistance, float transparentDistance, float timeOverheadCost, float startFarRange, float costPerMaxFactoredRangeMutliplierFactor, long distanceInMeters, long durationInSecs, float tripAdditionFactor){

        // Actual Calculation of ticket :(
        float totalFare;
        float extraDistanceWithinTicket;

        extraDistanceWithinTicket = distanceInMeters - transparentDistance;

        if (extraDistanceWithinTicket < 0 ) // means total distance is less than transparent distance
        {
            // Short trips pay the flat fare plus time only. Example: initialFare 10 and
            // timeOverheadCost 0.01 over 600 s give 16 before rounding.
            totalFare = initialFare + (timeOverheadCost * durationInSecs);
            totalFare = MathUtilKt.roundToInt(totalFare);
            return totalFare;
        }
        else {   // means total distance is at least the transparent distance
            totalFare = initialFare;

            float costWithoutMultiplier = extraDistanceWithinTicket * costPerTreansparentDistance;

            // gonna come up with a temp that will change ultimately to present the extra cost

            float extraCost = costWithoutMultiplier;

            if (extraDistanceWithinTicket > startFarRange)
            {
                extraCost = costWithoutMultiplier * costPerMaxFactoredRangeMutliplierFactor;
            }

            // Example: initialFare 10, rate 0.002, transparentDistance 3000, startFarRange 2000,
            // factor 1.5, 6000 m and 600 s at 0.01, addition 2. The extra 3000 m costs 6.0, times
            // 1.5 is 9.0, time adds 6.0, and the total is 27.0 before roundToInt.
            totalFare += extraCost + (timeOverheadCost * durationInSecs) + tripAdditionFactor;
            totalFare = MathUtilKt.roundToInt(totalFare);
            return totalFare;
        }

    }

    /**
     * The map icon of the driver's car type, or 0 for an unknown type.
     */
    public static int getCarIcon(String carType) {
        int carIcon = 0;
        // A switch on a String throws NullPointerException when carType is null, so callers must
        // pass a value.
        switch (carType) {
            case "TokTok":
                carIcon = R.drawable.on_economic_car;
                break;
            case "Malaki":
                carIcon = R.drawable.on_middle_car;
                break;
            case "SevenPassengers":
                carIcon = R.drawable.on_seven_car;
                break;

        }
        return carIcon;
    }

    /**
     * Each call asks RetrofitClient for a client for the Maps base URL and creates a fresh
     * IGoogleApi proxy from it.
     */
    public IGoogleApi getGoogleApi() {
        return RetrofitClient.getClient(baseURL).create(IGoogleApi.class);
    }

    /**
     * Same pattern as getGoogleApi, using FCMClient against the FCM base URL.
     */
    public IFCMService getFCMService() {
        return FCMClient.getClient(fcmURL).create(IFCMService.class);
    }

    public Location getmLastlocation() {
        return mLastlocation;
    }

    public void setmLastlocation(Location mLastlocation) {
        this.mLastlocation = mLastlocation;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Requires a non-null user, since its phone is read to start a new WalletBalanceObserver. The
     * user is stored as JSON so restoreFromDB can rebuild it with Gson.
     */
    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
        commonSettings.currentUser = new Gson().toJson(currentUser);
        walletBalanceObserver = new WalletBalanceObserver(currentUser.getPhone());
        walletBalanceObserver.startObserving();
        saveToDB();
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
        commonSettings.number = number;
        saveToDB();
    }

    public boolean isTripInProgress() {
        return isTripInProgress;
    }

    public void setTripInProgress(boolean tripInProgress) {
        this.isTripInProgress = tripInProgress;
        commonSettings.isTripInProgress = tripInProgress;
        saveToDB();
    }

    public Location getmStarttlocation() {
        return mStarttlocation;
    }

    /**
     * Requires a non-null location; only latitude and longitude are persisted, so other Location
     * data such as time or accuracy is not restored.
     */
    public void setmStarttlocation(Location mStarttlocation) {
        this.mStarttlocation = mStarttlocation;
        commonSettings.startLocationLat = mStarttlocation.getLatitude();
        commonSettings.startLocationLng = mStarttlocation.getLongitude();
        saveToDB();
    }

    /**
     * Intents are kept only on the settings entity, with no in-memory copy; clearInfoFromDB sets
     * both to null.
     */
    public Intent getDriverTrackingIntent() {
        return commonSettings.driverTrackingIntent;
    }

    public void setDriverTrackingIntent(Intent driverTrackingIntent) {
        commonSettings.driverTrackingIntent = driverTrackingIntent;
        saveToDB();
    }

    public Intent getTripDetailIntent() {
        return commonSettings.tripDetailIntent;
    }

    public void setTripDetailIntent(Intent tripDetailIntent) {
        commonSettings.tripDetailIntent = tripDetailIntent;
        saveToDB();
    }

    public String getLastTripStatus() {
        return lastTripStatus;
    }

    /**
     * Listeners are notified before the status is persisted, but after the field is set, so a
     * listener that calls getLastTripStatus already sees the new value.
     */
    public void setLastTripStatus(String lastTripStatus) {
        this.lastTripStatus = lastTripStatus;
        emitTripStatusUpdatedEvent(lastTripStatus);
        commonSettings.lastStatus = lastTripStatus;
        saveToDB();
    }

    public long getRiderRequestID() {
        return riderRequestID;
    }

    public void setRiderRequestID(long requestID) {
        this.riderRequestID = requestID;
        commonSettings.requestId = requestID;
        saveToDB();
    }

    /**
     * Zero means no request is held, so while riderRequestID is 0 every ID is rejected, including
     * 0 itself.
     */
    public boolean isValidRequestID(long requestID) {
        return riderRequestID != 0 && riderRequestID == requestID;
    }

    /**
     * Writes the whole entity each time, so every setter rewrites all stored fields, not just the
     * one it changed.
     */
    private void saveToDB() {
        mCommonSettingsBox.put(this.commonSettings);
    }

    /**
     * Only the entity with id 1 is read. On a first run none exists, so a blank entity is created
     * and stored, and the in-memory fields keep their defaults.
     */
    public void restoreFromDB() {
        CommonSettings settings = mCommonSettingsBox.get(1);
        if (settings == null) {
            commonSettings = new CommonSettings();
            saveToDB();
            return;
        }
        commonSettings = settings;
        Log.e("DB FIX", "restoreDB: " + commonSettings.number);
        // The user is restored whether or not a trip is in progress; Gson returns null for a null
        // JSON string, which leaves currentUser null.
        currentUser = new Gson().fromJson(commonSettings.currentUser, User.class);
        isTripInProgress = commonSettings.isTripInProgress;
        // Trip fields are loaded only for an unfinished trip; otherwise they keep their field
        // defaults, even if the entity still holds values.
        if (isTripInProgress) {
            number = commonSettings.number;
            otherRiderNumber = commonSettings.otherRiderNumber;
            newCost = commonSettings.newCost;
            lastTripStatus = commonSettings.lastStatus;
            mStarttlocation = new Location("");
            mStarttlocation.setLatitude(commonSettings.startLocationLat);
            mStarttlocation.setLongitude(commonSettings.startLocationLng);
            riderRequestID = commonSettings.requestId;
            waitTime = commonSettings.waitTime;
            traveledDistance = commonSettings.traveledDistance;
            tripDuration = commonSettings.tripDuration;
            riderAddress = commonSettings.riderAddress;
            destinationAddress = commonSettings.destinationAddress;
            endLatLng = new Gson().fromJson(commonSettings.endLatLng, LatLng.class);
            isInRiderLessTrip = commonSettings.isInRiderLessTrip;

        }
    }

    /**
     * Ends a trip's persisted state by resetting the trip fields in memory and on the entity, then
     * writing the entity. currentUser, riderRequestID and both addresses are left as they are, and
     * number is reset only on the entity.
     */
    public void clearInfoFromDB() {
        Log.e("DB FIX", "Cleared ");
        isTripInProgress = false;
        lastTripStatus = "";
        otherRiderNumber = "";
        newCost = "0";
        waitTime = 0;
        traveledDistance = 0;
        tripDuration = 0;
        endLatLng = null;
        isInRiderLessTrip = false;
        commonSettings.isTripInProgress = false;
        commonSettings.number = "";
        commonSettings.startLocationLat = 0;
        commonSettings.startLocationLng = 0;
        commonSettings.lastStatus = "";
        commonSettings.otherRiderNumber = "";
        commonSettings.newCost = "0";
        commonSettings.waitTime = 0;
        commonSettings.traveledDistance = 0;
        commonSettings.tripDuration = 0;
        commonSettings.driverTrackingIntent = null;
        commonSettings.tripDetailIntent = null;
        commonSettings.endLatLng = "";
        commonSettings.isInRiderLessTrip = false;
        mCommonSettingsBox.put(this.commonSettings);
    }

    /**
     * Points at Drivers/<car type>/<phone>/is_available for the current user, so a current user
     * with a car type and phone must be set before the first call.
     */
    public DatabaseReference getIsAvailableRef() {
        if (isAvailableRef == null) {
            isAvailableRef = FirebaseDatabase.getInstance()
                    .getReference(Common.driver_tbl + "/" + Common.getInstance().getCurrentUser().getCarType())
                    .child(Common.getInstance().getCurrentUser().getPhone())
                    .child(IS_DRIVER_AVAILABLE_KEY);
        }
        return isAvailableRef;
    }

    /**
     * Deletes all stored settings, closes the store and drops the singleton. This instance must
     * not be used afterwards; the next getInstance builds a new store and a blank entity.
     */
    public void fullDbClear() {
        mCommonSettingsBox.removeAll();
        boxStore.close();
        clearInstance();
    }

    private static void clearInstance() {
        commonSingleton = null;
    }

    /**
     * Created by the constructor or by setCurrentUser. It has no initializer, so Java's field
     * setup does not overwrite the constructor's assignment.
     */
    public WalletBalanceObserver walletBalanceObserver;

    public String getOtherRiderNumber() {
        return otherRiderNumber;
    }

    public void setOtherRiderNumber(String otherRiderNumber) {
        this.otherRiderNumber = otherRiderNumber;
        commonSettings.otherRiderNumber = otherRiderNumber;
        saveToDB();
    }

    public String getNewCost() {
        return newCost;
    }

    /**
     * Null or empty input is stored as "0", matching the default that clearInfoFromDB restores.
     */
    public void setNewCost(String newCost) {
        if (newCost == null || newCost.isEmpty()) newCost = "0";
        this.newCost = newCost;
        commonSettings.newCost = newCost;
        saveToDB();
    }

    /**
     * Returns the primitive field boxed as a Long.
     */
    public Long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
        commonSettings.waitTime = waitTime;
        saveToDB();
    }

    public long getTraveledDistance() {
        return traveledDistance;
    }

    public void setTraveledDistance(long traveledDistance) {
        this.traveledDistance = traveledDistance;
        commonSettings.traveledDistance = traveledDistance;
        saveToDB();
    }

    /**
     * Keyed by Activity so each screen can remove its own callback with
     * removeTripStatusUpdateEventListener.
     */
    public void addTripStatusUpdateEventListener(Activity lifecycleOwner, Function<String, Void> lifecycleEventEmittedEvent) {
        this.tripStatusListener.put(lifecycleOwner, lifecycleEventEmittedEvent);
    }

    public void removeTripStatusUpdateEventListener(Activity lifecycleOwner) {
        this.tripStatusListener.remove(lifecycleOwner);
    }

    public void clearTripStatusUpdateEventListener() {
        this.tripStatusListener = null;
    }

    /**
     * Calls every registered callback with the status on the caller's thread; the callbacks'
     * return values are ignored.
     */
    public void emitTripStatusUpdatedEvent(String status) {
        if (this.tripStatusListener == null) return;
        for (Map.Entry<Activity, Function<String, Void>> entry : this.tripStatusListener.entrySet()) {
            entry.getValue().apply(status);
        }
    }

    public String getRiderAddress() {
        return riderAddress;
    }

    public void setRiderAddress(String riderAddress) {
        this.riderAddress = riderAddress;
        commonSettings.riderAddress = riderAddress;
        saveToDB();
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
        commonSettings.destinationAddress = destinationAddress;
        saveToDB();
    }

    public long getTripDuration() {
        return tripDuration;
    }

    public void setTripDuration(long tripDuration) {
        this.tripDuration = tripDuration;
        commonSettings.tripDuration = tripDuration;
        saveToDB();
    }

    public LatLng getEndLatLng() {
        return endLatLng;
    }

    public void setEndLatLng(LatLng endLatLng) {
        this.endLatLng = endLatLng;
        commonSettings.endLatLng = new Gson().toJson(endLatLng);
        saveToDB();
    }

    public SystemSettings getSystemSettings() {
        return systemSettings;
    }

    public boolean isInRiderLessTrip() {
        return isInRiderLessTrip;
    }

    public void setInRiderLessTrip(boolean inRiderLessTrip) {
        isInRiderLessTrip = inRiderLessTrip;
        commonSettings.isInRiderLessTrip = inRiderLessTrip;
        saveToDB();
    }
}
