/*
 * Full-screen incoming trip request for the driver. It turns the screen on and shows over the lock
 * screen, rings in a loop unless the trip is riderless, and reads the pickup and destination from
 * intent extras. Both points are reverse-geocoded off the UI thread, and Accept is re-enabled once
 * both results are back. Accept stores the trip state in Common, starts DriverTracking and sends
 * an "accept" FCM message to the rider's token, while Cancel sends "Cancel". A trip-status
 * listener registered with Common closes the screen once the status leaves the active set, and
 * onDestroy removes that listener.
 */
package com.taldatec.wassalny_benha_driver;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.Helper.MapUtils;
import com.taldatec.wassalny_benha_driver.Remote.IFCMService;
import com.taldatec.wassalny_benha_driver.Remote.IGoogleApi;
import com.taldatec.wassalny_benha_driver.model.FCMResponse;
import com.taldatec.wassalny_benha_driver.model.NotificationData;
import com.taldatec.wassalny_benha_driver.model.Sender;
import com.taldatec.wassalny_benha_driver.model.Token;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.StringTokenizer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Customercall extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    /**
     * Pickup coordinates, passed to DriverTracking as the "lat" and "lng" extras.
     */
    double lat, lng;
    /**
     * Destination coordinates. They stay 0 when the intent has no destination.
     */
    double dLat, dLng;
    TextView txtTime, txtAddress, txtDistance, txtDistination;
    /**
     * Taken from the "riderToken" extra and used as the FCM target token in both accept and
     * cancel.
     */
    String customerId;
    IGoogleApi mService;
    IFCMService mFCMService;
    MediaPlayer mediaPlayer;

    //Declare view
    Button cancelBtn, accebtBtn;
    /**
     * tripStatus is a snapshot of Common's last status taken on accept. mNumber is the rider
     * number parsed from locationInfo.
     */
    String name, tripStatus, mNumber;
    String otherRiderPhone = "";
    /**
     * The defaults are replaced in onCreate by getStringExtra, which returns null when the extra
     * is missing.
     */
    String newCost = "0";



    /**
     * Both flags are set only inside geocode callbacks, which run on the UI thread, so reading
     * them there needs no locking.
     */
    private boolean geocodeRiderAddressDone = false;
    private boolean geocodeDestinationAddressDone = false;
    /**
     * Read once in onCreate and never changed, so onStart and onStop always see the same value.
     */
    private boolean isRiderLessTrip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // On API 28 and above the activity methods replace the window flags. KEEP_SCREEN_ON is
        // added only on the older path.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            );
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
        // Read before the layout is set because the dim overlay and the ringtone both depend on
        // it.
        isRiderLessTrip = getIntent().getBooleanExtra("riderless", false);

        setContentView(R.layout.activity_customercall);

        if (isRiderLessTrip) {
            View dimOverlay = findViewById(R.id.dimOverlay);
            dimOverlay.setVisibility(View.VISIBLE);
        }

        // The callback may run off the UI thread, which is why checkIfTripIsTerminated posts its
        // UI work with runOnUiThread. Returning null satisfies the listener's return type.
        Common.getInstance().addTripStatusUpdateEventListener(this, tripStatus -> {
            checkIfTripIsTerminated(tripStatus);
            return null;
        });

        mService = Common.getInstance().getGoogleApi();
        mFCMService = Common.getInstance().getFCMService();

        //View
        txtTime = findViewById(R.id.txtTime);
        txtAddress = findViewById(R.id.txtAddress);
        txtDistination = findViewById(R.id.txtDestination);

        cancelBtn = findViewById(R.id.canelBtn);
        accebtBtn = findViewById(R.id.acceptBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every notification from this app, not only the one that opened this
                // screen.
                notificationManager.cancelAll();
                if (!TextUtils.isEmpty(customerId))
                    cancelBooking(customerId);
            }
        });

        accebtBtn.setOnClickListener(v ->  {
            // Disabled at once so a second tap cannot start DriverTracking or send accept twice.
            accebtBtn.setEnabled(false);
            notificationManager.cancelAll();
            // For a terminal status the check has already scheduled finish and a toast. Returning
            // leaves the button disabled.
            if (checkIfTripIsTerminated(Common.getInstance().getLastTripStatus())) {
                return;
            }
            // Riderless trips go ahead even with an empty customerId.
            if (!TextUtils.isEmpty(customerId) || isRiderLessTrip) {
                Intent intent = new Intent(Customercall.this, DriverTracking.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                intent.putExtra("dlat", dLat);
                intent.putExtra("dlng", dLng);
                intent.putExtra("customerId", customerId);
                // NEW_TASK with CLEAR_TASK makes DriverTracking the root of a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The status is read before clearInfoFromDB runs, and acceptBoking later writes
                // this snapshot back into Common.
                tripStatus = Common.getInstance().getLastTripStatus();

                Common.getInstance().clearInfoFromDB();
                Common.getInstance().setDriverTrackingIntent(intent);
                startActivity(intent);
                acceptBoking(customerId);
            }

            // Runs whether or not the accept branch ran, so the screen closes after every tap that
            // gets past the terminated check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finishAffinity();
            }
        });

        if (getIntent() != null) {
            String locationInfo = getIntent().getStringExtra("locationInfo");
            String destinationInfo = getIntent().getStringExtra("destinationInfo");
            customerId = getIntent().getStringExtra("riderToken");
            otherRiderPhone = getIntent().getStringExtra("otherRiderPhone");
            newCost = getIntent().getStringExtra("newCost");
            Log.e("dododo","onCreate: '"+newCost);
            // locationInfo holds the rider's LatLng JSON followed by the rider's number
            StringTokenizer st = new StringTokenizer(locationInfo, "}");
            // Example: locationInfo {"latitude":30.1,"longitude":31.2}0123 splits into
            // {"latitude":30.1,"longitude":31.2 and 0123. The "}" is added back before parsing. If
            // nothing follows the "}", the second nextToken throws NoSuchElementException.
            String riderLocationJson = st.nextToken();
            Log.e("String1",riderLocationJson);
            String riderNumber = st.nextToken();
            Log.e("String2",riderNumber);
            mNumber = riderNumber;
            Gson gson = new Gson();

            LatLng riderLatLng = gson.fromJson(riderLocationJson + "}", LatLng.class);
            // Gson returns null for a null destinationInfo string, which is why there is a null
            // check below.
            LatLng riderDestination = gson.fromJson(destinationInfo, LatLng.class);

            lat = riderLatLng.latitude;
            lng = riderLatLng.longitude;

            // For a riderless trip, Accept is clicked automatically here. The click disables the
            // button, and it is re-enabled only if the destination geocode has already finished.
            geocodeAddress(riderLatLng.latitude, riderLatLng.longitude, riderAddress -> {
                txtAddress.setText(riderAddress);
                Common.getInstance().setRiderAddress(riderAddress);
                if (isRiderLessTrip) {
                    accebtBtn.performClick();
                }
                geocodeRiderAddressDone = true;
                if (geocodeDestinationAddressDone)
                    accebtBtn.setEnabled(true);
            });

            if (riderDestination != null) {
                // When riderDestination is null this callback never runs, so the destination flag
                // stays false and neither callback re-enables Accept.
                geocodeAddress(riderDestination.latitude, riderDestination.longitude, address -> {
                    Common.getInstance().setDestinationAddress(address);
                    geocodeDestinationAddressDone = true;
                    if (geocodeRiderAddressDone)
                        accebtBtn.setEnabled(true);
                });

                dLat = riderDestination.latitude;
                dLng = riderDestination.longitude;
            }
        }
    }

    /**
     * Returns false for null, "pending", "arrived", "started" or "ontheway". Any other value, for
     * example "canceled", schedules listener removal, finish and a toast on the UI thread, then
     * returns true at once without waiting for them.
     */
    private boolean checkIfTripIsTerminated(String tripStatus) {
        if (tripStatus == null || tripStatus.equals("pending")
                || tripStatus.equals("arrived")
                || tripStatus.equals("started")
                || tripStatus.equals("ontheway")) {
            return false;
        }
        runOnUiThread(() -> {
            Common.getInstance().removeTripStatusUpdateEventListener(Customercall.this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finishAffinity();
            }
            Toast.makeText(Customercall.this, "\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0631\u062d\u0644\u0629 \u0628\u0648\u0627\u0633\u0637\u0629 \u0627\u0644\u0631\u0627\u0643\u0628 \u0623\u0648 \u0631\u0628\u0645\u0627 \u0630\u0647\u0628 \u0627\u0644\u0637\u0644\u0628 \u0644 \u0643\u0627\u0628\u062a\u0646 \u0622\u062e\u0631", Toast.LENGTH_LONG).show();
            Log.w("LATECAP", "CALL");
        });
        return true;
    }

    /**
     * The addresses in Common are cleared before the message is sent. The screen closes only when
     * FCM reports success == 1. On a failed or unsuccessful send it stays open.
     */
    private void cancelBooking(String customerId) {
        Common.getInstance().setRiderAddress("");
        Common.getInstance().setDestinationAddress("");
        Token token = new Token(customerId);
        NotificationData notification = new NotificationData("Cancel", Common.getInstance().getCurrentUser().getPhone());
        Sender sender = new Sender(token.getToken(), notification);
        mFCMService.sendMessage(sender)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        if (response.body() != null && response.body().success == 1) {
                            Toast.makeText(Customercall.this, getString(R.string.cancel_trip_toast), Toast.LENGTH_LONG).show();
                            finish();
                        }

                    }

                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {

                    }
                });
    }

    /**
     * Trip state is written into Common and the driver is marked unavailable before the accept
     * message is sent. If the rider doesn't get it, the trip ends as a canceled one.
     */
    private void acceptBoking(String customerId) {
        Common.getInstance().setTripInProgress(true);
        Common.getInstance().setLastTripStatus(tripStatus);
        Common.getInstance().setNumber(mNumber);
        Common.getInstance().setOtherRiderNumber(otherRiderPhone);
        Common.getInstance().setNewCost(newCost);
        // Marks the driver unavailable before the send result is known, and onFailure sets it back
        // to true.
        Common.getInstance().getIsAvailableRef().setValue(false);
        Common.getInstance().setInRiderLessTrip(isRiderLessTrip);
        Token token = new Token(customerId);
        NotificationData notification = new NotificationData("accept", Common.getInstance().getCurrentUser().getPhone());
        Sender sender = new Sender(token.getToken(), notification);
        mFCMService.sendMessage(sender)
                .enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, Response<FCMResponse> response) {
                        // Non-success responses go through onFailure with a null Throwable, so
                        // both failure paths share the same rollback.
                        if (response.body() == null || response.body().success != 1)
                            onFailure(call, null);
                    }

                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                        // Riderless trips keep the accepted state even when the rider message
                        // fails.
                        if (isRiderLessTrip) return;
                        Common.getInstance().getIsAvailableRef().setValue(true);
                        Common.getInstance().clearInfoFromDB();
                        Common.getInstance().setLastTripStatus("canceled");
                    }
                });
    }

    /**
     * AsyncTask.execute runs the geocode on AsyncTask's shared serial executor, so the two calls
     * from onCreate run one after another. The consumer is always called on the UI thread.
     */
    public void geocodeAddress(double lat, double lng, Consumer<String> consumer) {
        LatLng latLng = new LatLng(lat, lng);

        MapUtils mapUtils = new MapUtils();
        AsyncTask.execute(() -> {
            String address = mapUtils.geocodeToAddress(this, latLng);
            runOnUiThread(() -> consumer.accept(address));
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isRiderLessTrip) {
            // The ringtone loops from onStart until onStop releases it, so each return to the
            // foreground creates a new player.
            mediaPlayer = MediaPlayer.create(this, R.raw.ringtone);
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }
    }

    @Override
    protected void onStop() {
        // Guarded by the same flag as onStart, so release is called only when a player was
        // created.
        if (!isRiderLessTrip)
            mediaPlayer.release();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. The terminated path may already have removed
        // the listener.
        Common.getInstance().removeTripStatusUpdateEventListener(this);
    }
}
