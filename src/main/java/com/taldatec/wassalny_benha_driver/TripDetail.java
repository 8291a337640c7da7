/*
 * Shows the summary of a finished trip passed in the launching intent and settles its payment. The
 * driver types the cash received, and a text watcher enables the confirm button only once that
 * amount covers the total minus the wallet part. Confirming works out the new rider and driver
 * wallet balances and writes the rider balance when there is a rider. It then reads the driver
 * balance and, only inside that read's callbacks, saves the trip under a new TripsHistory key and
 * asks the bound tracking service to send the drop-off notification. Trip values shared through
 * Common are cleared before the activity finishes.
 */
package com.taldatec.wassalny_benha_driver;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.Service.DriverTrackingService;
import com.taldatec.wassalny_benha_driver.model.Trip;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.Locale;

public class TripDetail extends FragmentActivity {

    /**
     * Intent extra keys: the trip is read as a Serializable Trip, and the wallet balance as a
     * float that defaults to 0 when absent.
     */
    public static final String EXTRA_KEY_TRIP = "trip";
    public static final String EXTRA_KEY_WALLET_BALANCE = "wallet_balance";

    DatabaseReference TripDetailref, TripDetailCust;
    private EditText etxtPaidAmount;
    private Button btnConfirmPayment;
    private TextView txtFrom, txtTo, txtDistance, txtTime, txtEstimatedPayout
            , txtNewCost, txtWalletBalance, txtNetTotal, txtDate, txtBaseFare;
    /**
     * Set by mConnection; onDestroy unbinds only while this is true.
     */
    private boolean mBound = false;
    /**
     * Null until onServiceConnected runs, because binding is asynchronous.
     */
    private DriverTrackingService mTrackingService;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale from LocaleHelper is applied first, then ViewPump wraps that context so views
        // inflated by this activity pass through it.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_detai);

        Intent service = new Intent(this, DriverTrackingService.class);
        // BIND_ABOVE_CLIENT tells the system this service matters more than this activity when it
        // decides what to kill.
        bindService(service, mConnection, Context.BIND_ABOVE_CLIENT);

        TripDetailref = FirebaseDatabase.getInstance().getReference("TripsHistory");

        txtDate = findViewById(R.id.txtDate);
        txtNetTotal = findViewById(R.id.txtNetTotal);
        txtNewCost = findViewById(R.id.txtNewcost);
        txtWalletBalance = findViewById(R.id.txtWalletBalance);
        txtTime = findViewById(R.id.txtTime);
        txtDistance = findViewById(R.id.txtDistance);
        txtEstimatedPayout = findViewById(R.id.txtEistimatedPayout);
        txtFrom = findViewById(R.id.txtfrom);
        txtTo = findViewById(R.id.txtTo);
        btnConfirmPayment = findViewById(R.id.btnConfirmPayment);
        etxtPaidAmount = findViewById(R.id.etxtPaidAmount);

        // A trip without a rider has no rider wallet, so that section is hidden;
        // settingInformation also pre-fills and locks the paid amount for this case.
        if (Common.getInstance().isInRiderLessTrip()) {
            findViewById(R.id.walletLayout).setVisibility(View.GONE);
        }

        settingInformation();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back does not leave the screen; the dialog
        // cannot be dismissed by touching outside, and its one button only closes it.
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        mAlertDialog.setTitle(R.string.trip_will_cancelled);
        mAlertDialog.setMessage(R.string.wallet_alert_dialog);
        mAlertDialog.setCancelable(false);
        mAlertDialog.setNegativeButton(R.string.enter_paid_amount_dialog, (dialog, which) -> {
            dialog.cancel();
        });

        AlertDialog mAD = mAlertDialog.create();
        mAD.show();
    }

    private void settingInformation() {

        Intent intent = getIntent();
        // With no intent or no trip extra, the fields stay empty and no click or text listener is
        // attached.
        if (intent == null) return;

        Trip trip = (Trip) intent.getSerializableExtra(EXTRA_KEY_TRIP);
        if (trip == null) return;

        txtDate.setText(trip.getDate());
        txtEstimatedPayout.setText(String.valueOf(trip.getTotalPaymentValue()));
        txtNewCost.setText(String.valueOf(trip.getNewCost()));
        // The wallet part is shown as a deduction, so 15 becomes "-15" followed by the currency
        // text.
        txtWalletBalance.setText(String.format("-%s %s", trip.getWalletPaymentValue(),
                getString(R.string.egp)));

        txtTime.setText(getString(R.string.time_text_S, trip.getWaitTime()));

        if (Common.getInstance().isInRiderLessTrip()) {
            // This text is set before the watcher below is added, so the watcher does not react to
            // it, and the button is enabled here directly.
            etxtPaidAmount.setText(String.format(Locale.ENGLISH, trip.getTotalPaymentValue().toString()));
            etxtPaidAmount.setEnabled(false);
            btnConfirmPayment.setEnabled(true);
        }

        // Values above 1000 use the kilometre string, so 2500 shows as 2.5; 1000 or less,
        // including exactly 1000, uses the metre string unchanged.
        if (trip.getTraveledDistance() > 1000) {
            float km_distance = (trip.getTraveledDistance()) / 1000f;
            txtDistance.setText(getString(R.string.distance_text_KM, km_distance));
        } else {
            txtDistance.setText(getString(R.string.distance_text_M, trip.getTraveledDistance()));
        }

        txtFrom.setText(trip.getFrom());
        // Net amount due in cash is the total minus the wallet part, for example 50 - 15 = 35.
        txtNetTotal.setText(String.valueOf(trip.getTotalPaymentValue()  - trip.getWalletPaymentValue()));
        txtTo.setText(trip.getTo());

        btnConfirmPayment.setOnClickListener(view -> {
            // Disabled at once so a second tap cannot start another payment write before finish.
            btnConfirmPayment.setEnabled(false);
            // The button is only enabled when the text parses; in a riderless trip it is
            // pre-filled with the total.
            float paidAmount = Float.parseFloat(etxtPaidAmount.getText().toString());
            float netRequiredAmount = trip.getTotalPaymentValue() - trip.getWalletPaymentValue();

            trip.setCashPaymentValue(paidAmount);
            trip.setNetPaymentValue(netRequiredAmount);

            float walletBalanceBefore = getIntent().getFloatExtra(EXTRA_KEY_WALLET_BALANCE, 0.0f);
            trip.setWalletBalanceBefore(walletBalanceBefore);

            // Wallet change plus any overpayment, for example balance 20, wallet part 15, net 35,
            // paid 40: (20 - 15) + (40 - 35) = 10.
            float newWalletBalance = (walletBalanceBefore - trip.getWalletPaymentValue()) + (paidAmount - netRequiredAmount);
            trip.setWalletBalanceAfter(newWalletBalance);

            // push() creates the unique key locally before anything is written, so the key is
            // already known for logging and for the notification.
            DatabaseReference newTripRef = FirebaseDatabase.getInstance().getReference("TripsHistory").push();

            // Just a sanity check
            Log.w("TRIPSHIT - ID", newTripRef.getKey());
            Log.w("TRIPSHIT - WaitTime", trip.getWaitTime().toString());
            Log.w("TRIPSHIT - WaitTimeCost", trip.getWaitTimeCost().toString());
            Log.w("TRIPSHIT - TotalTime", trip.getTime());

            // Cleared right away, before the asynchronous writes below complete, so values from
            // this trip do not carry into the next one.
            Common.getInstance().setTraveledDistance(0);
            Common.getInstance().setWaitTime(0);
            Common.getInstance().setTripDuration(0);
            Common.getInstance().setRiderAddress("");
            Common.getInstance().setDestinationAddress("");
            Common.getInstance().setEndLatLng(null);

            // Keyed by the rider number kept in Common; skipped when there is no rider.
            if (!Common.getInstance().isInRiderLessTrip())
                FirebaseDatabase.getInstance().getReference("RidersInformation").child(Common.getInstance().getNumber())
                        .child("walletBalance").setValue(newWalletBalance);

            // One read of the driver balance, followed by a plain setValue of the computed result
            // inside the callback.
            FirebaseDatabase.getInstance().getReference("DriversInformation").child(Common.getInstance().getCurrentUser().getPhone())
                    .child("walletBalance").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot driverWalletRef) {
                    // A missing balance counts as 0.
                    float originalWallet = 0;
                    Float walletValue = driverWalletRef.getValue(Float.class);
                    if (walletValue != null) originalWallet = walletValue;

                    // The cash the driver took is subtracted from their earnings, for example 100
                    // + 30 - 40 = 90.
                    float newDriverValue = originalWallet + trip.getNetIncome() - paidAmount;
                    driverWalletRef.getRef().setValue(newDriverValue);

                    trip.setWalletBalanceDriverBefore(originalWallet);
                    trip.setWalletBalanceDriverAfter(newDriverValue);

                    // Saved only after both driver balances are set on the trip, so the stored
                    // record includes them.
                    newTripRef.setValue(trip);

                    // The request id is stored both as a number and as a string.
                    newTripRef.child("requestId").setValue(Common.getInstance().getRiderRequestID());
                    newTripRef.child("requestIdStr").setValue(String.valueOf(Common.getInstance().getRiderRequestID()));

                    mTrackingService.sendDroppOffNotification(newTripRef.getKey(), netRequiredAmount);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // The driver's wallet can't be read, so it stays as it is; the trip is still
                    // saved and the rider told.
                    newTripRef.setValue(trip);
                    newTripRef.child("requestId").setValue(Common.getInstance().getRiderRequestID());
                    newTripRef.child("requestIdStr").setValue(String.valueOf(Common.getInstance().getRiderRequestID()));
                    mTrackingService.sendDroppOffNotification(newTripRef.getKey(), netRequiredAmount);
                }
            });

            // This and finish run immediately, before the wallet read returns; the callback is
            // registered with Firebase, not with the activity, so it can still fire afterwards.
            Common.getInstance().getIsAvailableRef().setValue(true);
            Log.d("TRIP_ID", newTripRef.getKey());

            finish();
        });

        etxtPaidAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Enabled only for non-empty text at least equal to the net amount: with net 35,
                // "34" keeps it disabled and "35" enables it.
                boolean enoughPaid;
                try {
                    enoughPaid = etxtPaidAmount.getText().toString().length() > 0 && Float.parseFloat(etxtPaidAmount.getText().toString())
                            >= (trip.getTotalPaymentValue() - trip.getWalletPaymentValue());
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
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the tracking service, cast the IBinder and get the service instance
            DriverTrackingService.LocalBinder binder = (DriverTrackingService.LocalBinder) service;
            // The LocalBinder cast assumes the service is local to this process.
            mTrackingService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process is lost unexpectedly, not on unbindService.
            mBound = false;
            mTrackingService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks are cleared before unbinding so the service keeps no reference to this
        // finished activity.
        if(mBound){
            if (mTrackingService != null){
                mTrackingService.setCallbacks(null); // unregister
            }
            unbindService(mConnection);
            mBound = false;
        }
    }


}
