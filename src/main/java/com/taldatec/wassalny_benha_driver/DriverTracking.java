/*
 * Shows the driver's live trip on a map while a bound tracking service does the trip work, and
 * moves the trip from pickup to drop-off through one button. On create it leaves at once if the
 * last trip status in Common is terminated, canceled or timeout; otherwise it stops the home
 * service, starts the tracking service if it is not already running, and requests the map. Once
 * the map is ready it binds to the service, and the connection callback registers this activity
 * for callbacks, opens the bottom sheet and draws the rider's pickup area. The service then
 * reports location updates, arrival, messages and trip end through the callback methods. The
 * button's text decides whether a tap starts the trip or asks to end it, and last location, trip
 * status and current user are read from the Common singleton.
 */
package com.taldatec.wassalny_benha_driver;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.Service.DriverTrackingService;
import com.taldatec.wassalny_benha_driver.Service.HomeService;
import com.taldatec.wassalny_benha_driver.model.User;
import com.taldatec.wassalny_benha_driver.utils.MapCameraDebounce;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Map screen for a running trip; it is both the map-ready callback and the callback target the
 * tracking service calls once bound.
 */
public class DriverTracking extends FragmentActivity implements OnMapReadyCallback, DriverTrackingService.DriverTrackingCallbacks {


    private GoogleMap mMap;
    /**
     * Despite the names these are circles of 200 m radius: blue around the rider's pickup point,
     * red around the destination.
     */
    private Circle riderMarker, destMarker;
    private Marker driverMarker;

    /**
     * Created only in onMapReady, so the lifecycle methods null-check it before use.
     */
    private MapCameraDebounce mapCameraDebounce;
    private SupportMapFragment mapFragment;

    /**
     * Bundle keys written in onSaveInstanceState to carry screen state across recreation.
     */
    private static final String BOTTOM_SHEET_SHOWN_EXTRA = "bottom_sheet";
    private static final String BUTTON_TEXT_EXTRA = "Button_TExt_Extra";
    private static final String READY_BOTTON_ENABLE_EXTRA = "ready_button";


    MyBottomSheetDialog myBottomSheetDialog;


    Button btnStartTrip;
    /**
     * isDailogShown is restored from saved state so a recreated activity does not reopen the
     * sheet; isReadyButtonEnabled is set when the service reports arrival.
     */
    private boolean isDailogShown, isReadyButtonEnabled;


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BOTTOM_SHEET_SHOWN_EXTRA, isDailogShown);
        outState.putString(BUTTON_TEXT_EXTRA, btnStartTrip.getText().toString());
        outState.putBoolean(READY_BOTTON_ENABLE_EXTRA, isReadyButtonEnabled);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e("DB FIX", "onStop ");
    }

    /**
     * Extra key used to pass a terminal trip status to the tracking service as a start command.
     */
    public static final String ONGONIG_TRIP_STATUS_EXTRA = "trip_status";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any layout or service work, so a trip already ended elsewhere never shows
        // this screen; the return after finish also skips the listener, service start and map
        // setup below.
        String status = Common.getInstance().getLastTripStatus();

        if (status != null && (status.equals("terminated") || status.equals("canceled") || status.equals("timeout"))) {
            Toast.makeText(this, "تم إلغاء الرحلة بواسطة الراكب أو قبول الطلب من كابتن آخر", Toast.LENGTH_LONG).show();
            Log.w("LATECAP", "DriverTracking");
            finish();
            return;
        }
        // Listener is keyed on this activity and removed in onDestroy.
        Common.getInstance().addTripStatusUpdateEventListener(this, action -> {
            // Acts only while the tracking service runs and the action is terminal; the status
            // goes to the service as a start command, then this screen closes and opens the home
            // screen.
            if (isTrackingServiceRunning() && action != null && (action.equals("terminated") || action.equals("canceled") || action.equals("timeout"))) {
                Intent intent = new Intent(this, DriverTrackingService.class);
                intent.putExtra(ONGONIG_TRIP_STATUS_EXTRA, action);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(intent);
                else
                    startService(intent);
                onTripFinished();
            }

            return null;
        });


        setContentView(R.layout.activity_driver_tracking);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sends STOP to the home service; from Android O on, startForegroundService is required to
        // start a service from this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, HomeService.class);
            intent.setAction("STOP");
            startForegroundService(intent);
        } else {
            Intent intent = new Intent(this, HomeService.class);
            intent.setAction("STOP");
            startService(intent);
        }
        // Runs after the home service stop, and only starts the tracking service when none is
        // running, so a recreated activity does not restart it with the launch extras.
        startServiceIfNotRunning();

        // Map
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Binding to the service waits for onMapReady, which makes mMap set before
        // onServiceConnected draws on it.
        mapFragment.getMapAsync(this);


        btnStartTrip = findViewById(R.id.btnStartTrip);

        if (savedInstanceState == null) {
            isDailogShown = false;
        } else {
            isDailogShown = savedInstanceState.getBoolean(BOTTOM_SHEET_SHOWN_EXTRA);
        }
        btnStartTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("ON CLICK", btnStartTrip.getText().toString());

                // The button text works as the trip state: start_trip goes to drop_off_trip here,
                // and drop_off_trip opens the end-trip confirmation.
                if (btnStartTrip.getText().equals(getString(R.string.start_trip))) {
                    // The trip's start location is taken as the driver's latest known location at
                    // the moment of the tap.
                    Common.getInstance().setmStarttlocation(Common.getInstance().getmLastlocation());

                    mTrackingService.sendTripStartedNotification();

                    if (myBottomSheetDialog != null)
                        myBottomSheetDialog.uiTransactionFromRiderToDestinationAddress();

                    // Destination is read from the bound service and drawn as a 200 m red circle
                    // plus an icon marker.
                    destMarker = mMap.addCircle(new CircleOptions()
                            .center(new LatLng(mTrackingService.getDestLat(), mTrackingService.getDestLng()))
                            .radius(200)
                            .strokeColor(Color.RED)
                            .fillColor(0x220000FF)
                            .strokeWidth(5.0f));
                    mMap.addMarker(new MarkerOptions().position(new LatLng(mTrackingService.getDestLat(), mTrackingService.getDestLng()))
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.ic_destination_rider)).title(getString(R.string.user_destination)));
                    btnStartTrip.setText(getString(R.string.drop_off_trip));

                } else if (btnStartTrip.getText().equals(getString(R.string.drop_off_trip))) {

                    // Confirm ending the trip
                    AlertDialog.Builder builder = new AlertDialog.Builder(DriverTracking.this);
                    builder.setTitle(R.string.trip_dialog_end);
                    builder.setMessage(R.string.are_you_sure_end);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.cancel());

                    builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                        // Disabled so repeated taps cannot trigger more fare calculations;
                        // showMessage enables it again.
                        btnStartTrip.setEnabled(false);
                        mTrackingService.calculateCashFee();
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks are cleared before unbinding so the service stops calling into this destroyed
        // activity.
        if (mBound) {
            if (mTrackingService != null)
                mTrackingService.setCallbacks(null);
            unbindService(mConnection);
            mBound = false;
        }
        myBottomSheetDialog = null;
        Common.getInstance().removeTripStatusUpdateEventListener(this);
        if (mapCameraDebounce != null)
            mapCameraDebounce.destroy();
        mapCameraDebounce = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapFragment.onResume();
        if (mapCameraDebounce != null)
            mapCameraDebounce.start();
        // Reloads system settings on every resume; the result is ignored here.
        Common.getInstance().loadSystemSettings(setting -> {
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapFragment.onPause();
        if (mapCameraDebounce != null)
            mapCameraDebounce.stop();
    }


    /**
     * First call adds the driver marker with an icon chosen from the user's car type and zooms to
     * Common.CAMERA_ZOOM_LEVEL; later calls only move the marker and pan, keeping the current
     * zoom. Nothing happens until a last location exists.
     */
    private void displayLocation() {
        if (Common.getInstance().getmLastlocation() != null) {

            double latitude = Common.getInstance().getmLastlocation().getLatitude();
            double longitude = Common.getInstance().getmLastlocation().getLongitude();
            String carType = Common.getInstance().getCurrentUser().getCarType();
            int carIcon = Common.getCarIcon(carType);

            if (driverMarker == null) {

                driverMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title(getString(R.string.you))
                        .icon(BitmapDescriptorFactory.fromResource(carIcon)));
                mMap.moveCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(latitude, longitude), Common.CAMERA_ZOOM_LEVEL));

            } else {
                driverMarker.setPosition(new LatLng(latitude, longitude));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
            }

        }

    }


    /**
     * Connection made in onMapReady; the service callbacks are registered here, so updates only
     * arrive once the map exists.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            DriverTrackingService.LocalBinder binder = (DriverTrackingService.LocalBinder) service;
            mTrackingService = binder.getService();
            mBound = true;
            mTrackingService.setCallbacks(DriverTracking.this); // register

            // The sheet is opened only if saved state did not mark it as shown.
            if (!isDailogShown) {
                ViewBotomsheet();
            }

            // Restores the button from the last trip status: started shows the drop-off text and
            // enables it, arrived only enables it with its current text.
            if ("started".equals(Common.getInstance().getLastTripStatus())) {
                btnStartTrip.setText(getString(R.string.drop_off_trip));
                btnStartTrip.setEnabled(true);
            } else if ("arrived".equals(Common.getInstance().getLastTripStatus())) {
                btnStartTrip.setEnabled(true);
            }

            riderMarker = mMap.addCircle(new CircleOptions()
                    .center(new LatLng(mTrackingService.getRiderLat(), mTrackingService.getRiderLng()))
                    .radius(200)
                    .strokeColor(Color.BLUE)
                    .fillColor(0x220000FF)
                    .strokeWidth(5.0f));

            // The cast assumes the drawable is a BitmapDrawable; the scaled copy is half size by
            // integer division, e.g. 97x97 becomes 48x48.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_map_marker_with_a_person_shape);
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);

            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(mTrackingService.getRiderLat(), mTrackingService.getRiderLng()))
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .title(getString(R.string.user_location)));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mTrackingService.setCallbacks(null); // unregister
            mTrackingService = null;
        }
    };
    private boolean mBound = false;
    private DriverTrackingService mTrackingService;

    /**
     * Builds and shows a sheet at once, then reads the rider record under RidersInformation keyed
     * by Common's number, and on arrival replaces the sheet with one holding the rider's name and
     * avatar.
     */
    public void ViewBotomsheet() {
        LinearLayout layoutBottomsheet = findViewById(R.id.layout_bottomsheet);

        myBottomSheetDialog = new MyBottomSheetDialog(layoutBottomsheet, mTrackingService);
        if (!isDailogShown) {
            myBottomSheetDialog.show();
        }

        // One-time read; failures reach the empty onCancelled, so the first sheet stays as it is.
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("RidersInformation").child(Common.getInstance().getNumber());

        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                User rider = snapshot.getValue(User.class);

                myBottomSheetDialog = new MyBottomSheetDialog(layoutBottomsheet, mTrackingService);

                myBottomSheetDialog.setTvTitle(rider.getFirst_Name());
                myBottomSheetDialog.setIvAvatar(rider.getImage_url());

                myBottomSheetDialog.onRiderInfoLoaded();


                myBottomSheetDialog.show();

            }


            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // BIND_ABOVE_CLIENT ranks the service above this activity; a failed bind closes the
        // screen, and a successful one sets mBound so onDestroy unbinds.
        if (!bindService(new Intent(this, DriverTrackingService.class), mConnection, BIND_ABOVE_CLIENT)) {
            Toast.makeText(this, "Service is not running, Try Again", Toast.LENGTH_LONG).show();
            finish();
        } else mBound = true;
        // Camera debouncing starts only once the map exists; onResume and onPause start and stop
        // it after that.
        mapCameraDebounce = new MapCameraDebounce(mMap);
        mapCameraDebounce.start();
        displayLocation();
    }

    @Override
    public void onUpdateLocation() {
        displayLocation();
    }

    @Override
    public void onArrivedToRider() {
        // The service reports arrival at the pickup point, which enables the start-trip button.
        btnStartTrip.setEnabled(true);
        isReadyButtonEnabled = true;
    }

    /**
     * Closes this screen and opens the home screen; also used by the terminal-status listener in
     * onCreate.
     */
    @Override
    public void onTripFinished() {
        finish();
        startActivity(new Intent(DriverTracking.this, DriverHome.class));
    }

    @Override
    public void showMessage(String msg) {
        // Messages appear anchored to the button, and the button is enabled again after the
        // disable set by the end-trip confirmation.
        Snackbar.make(btnStartTrip, msg, Snackbar.LENGTH_LONG).show();
        btnStartTrip.setEnabled(true);
    }

    /**
     * Empty override swallows back presses, so the back key cannot leave the trip screen.
     */
    @Override
    public void onBackPressed() {

    }

    private void startServiceIfNotRunning() {
        if (isTrackingServiceRunning()) return;
        // Launch extras default to -0.1 for any coordinate that is missing and are passed to the
        // service unchanged.
        double lat = getIntent().getDoubleExtra("lat", -0.1);
        double lng = getIntent().getDoubleExtra("lng", -0.1);

        double dLat = getIntent().getDoubleExtra("dlat", -0.1);
        double dLng = getIntent().getDoubleExtra("dlng", -0.1);

        String customerId = getIntent().getStringExtra("customerId");

        Intent serviceIntent = new Intent(this, DriverTrackingService.class);
        serviceIntent.putExtra("lat", lat);
        serviceIntent.putExtra("lng", lng);
        serviceIntent.putExtra("dlat", dLat);
        serviceIntent.putExtra("dlng", dLng);
        serviceIntent.putExtra("customerId", customerId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(serviceIntent);
        else
            startService(serviceIntent);
    }

    /**
     * Scans the running services through ActivityManager and matches by the tracking service's
     * class name.
     */
    private boolean isTrackingServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DriverTrackingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
