/*
 * Shows the driver's position on a map and keeps the driver online through HomeService, which is
 * started with START or STOP actions and also bound so it can report location updates back.
 * onCreate asks for the map and starts going online. Going online needs fine location permission,
 * which is requested first if missing; once granted, it sends START and binds. Once bound, the
 * service gets this activity as its callback and calls onUpdateLocation, which reads the last
 * location kept in Common and moves the marker and camera. onDestroy clears that callback and
 * unbinds.
 */
package com.taldatec.wassalny_benha_driver;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.Service.HomeService;
import com.taldatec.wassalny_benha_driver.utils.MapCameraDebounce;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.paperdb.Paper;

/**
 * The driver's home: the map and position, going online and offline through HomeService, the trip
 * history and log out.
 */
public class DriverHome extends AppCompatActivity implements OnMapReadyCallback, HomeService.DriverHomeCallback {

    /**
     * Request code checked in onRequestPermissionsResult; any value unique within this activity
     * works.
     */
    private static final int REQUEST_PERMISSIONS = 1;

    /**
     * Null until onMapReady, and onUpdateLocation returns early while it is null.
     */
    private GoogleMap mMap;
    /**
     * Created on the first location update and only moved after that.
     */
    private Marker driverMarker;
    private MapCameraDebounce mapCameraDebounce;
    private HomeService mHomeService;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean mBound = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale context is built first and ViewPump wraps the result, so inflated views see
        // the chosen language.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_home);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        SwitchCompat switchOnline = findViewById(R.id.switch_online);
        // Turning the switch on goes through the permission check again; turning it off sends STOP
        // without any check.
        switchOnline.setOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) goOnlineOrAsk();
            else sendToHomeService("STOP");
        });
        findViewById(R.id.btn_trips).setOnClickListener(v -> startActivity(new Intent(this, TripsActivity.class)));
        findViewById(R.id.btn_logout).setOnClickListener(v -> logOut());

        // Tries to go online on every create, before the switch is touched.
        goOnlineOrAsk();
    }

    private void goOnlineOrAsk() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            goOnline();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked again instead of reading grantResults, so a grant of coarse
        // location alone does not go online.
        if (requestCode == REQUEST_PERMISSIONS && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            goOnline();
        }
    }

    /**
     * The binding does not create the service, so a STOP still ends it and its onDestroy removes
     * the driver's node.
     */
    private void goOnline() {
        sendToHomeService("START");
        // Flag 0 binds without BIND_AUTO_CREATE, so the START sent just before is what creates the
        // service.
        mBound = bindService(new Intent(this, HomeService.class), mConnection, 0);
    }

    private void sendToHomeService(String action) {
        Intent intent = new Intent(this, HomeService.class);
        intent.setAction(action);
        // From Android O a started service must be started as a foreground service and call
        // startForeground shortly after, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    private void logOut() {
        // The service is stopped before the stored login keys and Common's data are cleared, and
        // the login screen then replaces this one.
        stopService(new Intent(this, HomeService.class));
        Paper.book().delete("phone_key");
        Paper.book().delete("azeema");
        Common.getInstance().fullDbClear();
        startActivity(new Intent(this, Driver_Login.class));
        finish();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mHomeService = ((HomeService.LocalBinder) service).getService();
            // Hands this activity to the service so that its location updates reach
            // onUpdateLocation.
            mHomeService.setCallbacks(DriverHome.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mHomeService = null;
        }
    };

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The debounce helper needs the map, so it is made here and not in onCreate; onResume,
        // onPause and onDestroy check it for null for that reason.
        mapCameraDebounce = new MapCameraDebounce(mMap);
        mapCameraDebounce.start();
        // Draws any location already known before the map became ready.
        onUpdateLocation();
    }

    @Override
    public void onUpdateLocation() {
        // Nothing is drawn until both the map and a first location exist.
        if (mMap == null || Common.getInstance().getmLastlocation() == null) return;
        LatLng position = new LatLng(Common.getInstance().getmLastlocation().getLatitude(),
                Common.getInstance().getmLastlocation().getLongitude());
        if (driverMarker == null) {
            driverMarker = mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(getString(R.string.you))
                    .icon(BitmapDescriptorFactory.fromResource(Common.getCarIcon(Common.getInstance().getCurrentUser().getCarType()))));
            // The first fix zooms to Common.CAMERA_ZOOM_LEVEL; later fixes only pan, keeping
            // whatever zoom the driver chose.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, Common.CAMERA_ZOOM_LEVEL));
        } else {
            driverMarker.setPosition(position);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapCameraDebounce != null)
            mapCameraDebounce.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapCameraDebounce != null)
            mapCameraDebounce.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBound) {
            // The service can disconnect while the binding stays, which leaves mHomeService null.
            if (mHomeService != null)
                mHomeService.setCallbacks(null);
            unbindService(mConnection);
            mBound = false;
        }
        if (mapCameraDebounce != null)
            mapCameraDebounce.destroy();
    }
}
