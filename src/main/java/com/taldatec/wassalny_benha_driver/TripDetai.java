/*
 * Payment screen shown after a trip ends. It reads a Trip and the rider's prior wallet balance
 * from the intent, then fills the summary and drops a marker at the drop-off once the map is
 * ready. The driver types the cash received, and a text watcher enables confirmation only when
 * that amount covers the total minus the wallet share. Confirming saves the trip under a new
 * TripsHistory key, writes the rider's new wallet balance to RidersInformation, and sends a
 * drop-off notification through the bound DriverTrackingService. onCreate also binds that service
 * and starts HomeService, and onDestroy unbinds.
 */
package com.taldatec.wassalny_benha_driver;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.Service.DriverTrackingService;
import com.taldatec.wassalny_benha_driver.Service.HomeService;
import com.taldatec.wassalny_benha_driver.model.Trip;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TripDetai extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Extra keys: the serializable Trip, and the rider's wallet balance before the trip as a
     * float.
     */
    public static final String EXTRA_KEY_TRIP = "trip";
    public static final String EXTRA_KEY_WALLET_BALANCE = "wallet_balance";
    private GoogleMap mMap;
    private TextView txtDate, txtNetTotal, txtWalletBalance, txtTime, txtDistance, txtEstimatedPayout, txtFrom, txtTo;

    private Button btnConfirmPayment;

    private EditText etxtPaidAmount;

    DatabaseReference TripDetailref,TripDetailCust;

    private DriverTrackingService mTrackingService;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or unbinding; it
     * guards unbindService in onDestroy.
     */
    private boolean mBound = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detai);

        // Bind to DriverTrackingService
        Intent intent = new Intent(this, DriverTrackingService.class);
        // BIND_ABOVE_CLIENT ranks the service above this activity for process priority. Without
        // BIND_AUTO_CREATE the bind does not create the service, so mConnection connects only
        // while the service is running.
        bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Trip fields and the confirm handler are set up in onMapReady, so the screen stays empty
        // until the map is ready.
        mapFragment.getMapAsync(this);

        //Firebase
        TripDetailref = FirebaseDatabase.getInstance().getReference("TripsHistory");

        txtDate = findViewById(R.id.txtDate);
        txtNetTotal = findViewById(R.id.txtNetTotal);
        txtWalletBalance = findViewById(R.id.txtWalletBalance);
        txtTime = findViewById(R.id.txtTime);
        txtDistance = findViewById(R.id.txtDistance);
        txtEstimatedPayout = findViewById(R.id.txtEistimatedPayout);
        txtFrom = findViewById(R.id.txtfrom);
        txtTo = findViewById(R.id.txtTo);

        btnConfirmPayment = findViewById(R.id.btnConfirmPayment);
        etxtPaidAmount = findViewById(R.id.etxtPaidAmount);

        // Check if the version is Oreo and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent serviceIntent = new Intent(TripDetai.this, HomeService.class);
            serviceIntent.setAction("START");
            // From Android O onward, a service started from here must be started as a foreground
            // service.
            startForegroundService(serviceIntent);
        }
        else
        {
            Intent serviceIntent = new Intent(TripDetai.this, HomeService.class);
            serviceIntent.setAction("START");
            startService(serviceIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly. The negative button only dismisses the dialog, and the
        // positive one leaves for DriverHome without saving the trip or payment.
        AlertDialog.Builder builder = new AlertDialog.Builder(TripDetai.this);
        builder.setTitle(R.string.trip_will_cancelled);
        builder.setMessage(R.string.wallet_alert_dialog);

        builder.setCancelable(true);
        builder.setNegativeButton(R.string.enter_paid_amount_dialog, (dialog, which) -> dialog.cancel());
        builder.setPositiveButton(R.string.cancel_trip,
                (dialog, which) -> {
                    startActivity(new Intent(TripDetai.this, DriverHome.class));
                    finish();
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        settingInformation();

    }

    /**
     * Returns early when there is no intent or no trip extra, leaving the views blank and the
     * confirm button without a handler.
     */
    private void settingInformation() {

        Intent intent = getIntent();
        if(intent == null) return;

        Trip trip = (Trip) intent.getSerializableExtra(EXTRA_KEY_TRIP);
        if(trip == null) return;

        txtDate.setText(trip.getDate());
        txtEstimatedPayout.setText(String.valueOf(trip.getEstimatedPayout()));
        // Example: a wallet payment of 10 shows "-10.0" followed by the currency string.
        txtWalletBalance.setText(String.format("-%s %s", trip.getWalletPaymentValue(),getString(R.string.egp)));
        txtTime.setText(trip.getTime());
        txtDistance.setText(trip.getDistance());
        txtFrom.setText(trip.getFrom());
        // The net total is the total minus the wallet share, so 50 and 10 give 40.0.
        txtNetTotal.setText(String.valueOf(trip.getTotalPaymentValue()-trip.getWalletPaymentValue()));
        txtTo.setText(trip.getTo());

        btnConfirmPayment.setOnClickListener(view -> {

                    btnConfirmPayment.setEnabled(false); //so the driver don't enter twice.

                    // The text watcher enables the button only for a parseable amount at least
                    // equal to the net cost, so parsing here relies on that check. The cash and
                    // the net cost are both stored on the trip before saving.
                    float newCash = Float.parseFloat(etxtPaidAmount.getText().toString());
                    float actualTripCost = trip.getTotalPaymentValue()-trip.getWalletPaymentValue();

                    trip.setCashPaymentValue(newCash);
                    trip.setNetPaymentValue(actualTripCost);

                    //save trip to firebase on confirm payment click
                    DatabaseReference tripDetailKey = FirebaseDatabase.getInstance().getReference("TripsHistory").push();
                    // push() creates a new unique key. The trip is written there, and the same key
                    // is later sent with the drop-off notification.
                    tripDetailKey.setValue(trip);

                    //calculate wallet new value and update
                    float walletBalance = getIntent().getFloatExtra(EXTRA_KEY_WALLET_BALANCE, 0);

                    //deduct wallet payment, add cash if difference wasn't zero, or deduct if it was negative
                    float walletBalanceAfterTrip = walletBalance - trip.getWalletPaymentValue() + (newCash-actualTripCost);

                    // Example: balance 20, wallet payment 10, net cost 40 and cash 45 give 20 - 10
                    // + (45 - 40) = 15 as the rider's new walletBalance. A missing balance extra
                    // counts as 0.
                    DatabaseReference RidersInformationTable = FirebaseDatabase.getInstance().getReference("RidersInformation");

                    // The rider record is keyed by Common's getNumber().
                    RidersInformationTable.child(Common.getInstance().getNumber())
                            .child("walletBalance")
                            .setValue(walletBalanceAfterTrip);

                    // Uses the bound tracking service, so mConnection must have connected before
                    // the driver confirms.
                    mTrackingService.sendDroppOffNotification(tripDetailKey.getKey(),actualTripCost);
                    Log.d("TRIP_ID",tripDetailKey.getKey());
                    finish();
                }
        );

        etxtPaidAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean enoughPaid;
                try {
                    // Example: a total of 50 with a wallet share of 10 needs at least 40. "39.5"
                    // keeps the button disabled, "40" enables it, and an empty field disables it.
                    enoughPaid = etxtPaidAmount.getText().toString().length() > 0 && Float.parseFloat(etxtPaidAmount.getText().toString())
                            >= trip.getTotalPaymentValue()-trip.getWalletPaymentValue();
                } catch (NumberFormatException e) {
                    // partial input such as "." is not a number yet
                    enoughPaid = false;
                }
                if (enoughPaid) {
                    btnConfirmPayment.setEnabled(true);
                } else {
                    btnConfirmPayment.setEnabled(false);
                }
            }
        });

        // The end location must be a "lat,lng" string; anything else makes the split or the
        // parsing throw.
        String[] latlng = trip.getEndLocation().split(",");
        LatLng endLocation = new LatLng(Double.parseDouble(latlng[0]),Double.parseDouble(latlng[1]));

        // Blue marker at the drop-off point.
        mMap.addMarker(new MarkerOptions()
                .position(endLocation)
                .title(getString(R.string.drop_off_trip))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));

        // zoom the map to the drop-off location
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(endLocation, Common.CAMERA_ZOOM_LEVEL));

    }

    /**
     * The binding callbacks keep mTrackingService and mBound in step.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to DriverTrackingService, cast the IBinder and get the service instance
            DriverTrackingService.LocalBinder binder = (DriverTrackingService.LocalBinder) service;
            // LocalBinder hands out the running service instance, which works only within this
            // process.
            mTrackingService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mTrackingService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbind from DriverTrackingService
        if (mBound) {
            if(mTrackingService != null)
            {
                // The service's callbacks are set to null before unbinding.
                mTrackingService.setCallbacks(null);
            }
            // Called only while bound, since unbindService throws IllegalArgumentException for a
            // connection that is not registered.
            unbindService(mConnection);
            mBound = false;
        }
    }

}
