/*
 * Runs as a foreground service that tracks the driver's position and publishes it through GeoFire
 * under a node named after the current user's car type, keyed by phone. onCreate posts the
 * persistent notification, an intent with action "START" registers location requests through
 * setUpLocation, and "STOP" ends the service, whose onDestroy unregisters the listener, removes
 * the GeoFire entry and cancels any pending one-shot fix. Every fix goes through onLocationUpdate,
 * which stores it in Common, notifies a bound client via DriverHomeCallback, writes the position
 * and sets the availability flag. Clients bind to get the instance from LocalBinder and register
 * their callback with setCallbacks.
 */
package com.taldatec.wassalny_benha_driver.Service;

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
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.DriverHome;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.R;

public class HomeService extends Service {
    /**
     * Hands the enclosing service instance to a client bound in the same process, so it can call
     * setCallbacks directly.
     */
    public class LocalBinder extends Binder {
        public HomeService getService() {
            return HomeService.this;
        }
    }
    private final IBinder mbinder=new LocalBinder();
    private LocationManager mLocationManager;
    /**
     * Stays null until a bound client registers; onLocationUpdate skips the callback while it is
     * null.
     */
    private DriverHomeCallback callbacks;
    /**
     * Created in setUpLocation and cancelled in onDestroy so a one-shot getCurrentLocation request
     * still pending does not deliver after the service is gone.
     */
    private CancellationSignal locationRequestCancellationSignal;
    private static final int UPDATE_INTERVAL = 5000;
    private static final int FATEST_INTERVAL = 3000;
    private static final int DISPLACEMENT = 20;
    DatabaseReference drivers;
    GeoFire geoFire;
    String phone;

    public HomeService() {
        // Common's current user is read at construction, so a user must be set before the service
        // is instantiated; the node and phone then stay fixed for the service's lifetime.
        drivers = FirebaseDatabase.getInstance().getReference("Drivers/" + Common.getInstance().getCurrentUser().getCarType());
        geoFire = new GeoFire(drivers);
        phone = Common.getInstance().getCurrentUser().getPhone();
    }

    private double tempDistance = 0;


    //Updates the location
    private final LocationListener locationListener=new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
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
    @Override
    protected void attachBaseContext(Context newBase) {//Language sent to this method in order to show new language

        super.attachBaseContext(LocaleHelper.onAttach(newBase));

    }
    @Override
    public IBinder onBind(Intent intent) {
        return mbinder;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        //Start Foreground Service and  show a notification
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationManager notifmanager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel=new NotificationChannel("HomeService","Driver Tracking", NotificationManager.IMPORTANCE_HIGH);
            notifmanager.createNotificationChannel(notificationChannel);
        }
        Intent notificationIntent=new Intent(this,DriverHome.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // allow Activity to be in foreground if tapped notification
        // Request code 404 with FLAG_UPDATE_CURRENT makes a recreated service reuse the same
        // PendingIntent rather than add another.
        PendingIntent pendingIntent=PendingIntent.getActivity(this,404,notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel id matches the channel created above on O and later; older versions ignore
        // it.
        Notification notification=new NotificationCompat.Builder(this,"HomeService")
                .setSmallIcon(R.drawable.wasalni_trans) // my logo
                .setContentTitle(getString(R.string.trip_waiting))
                .setContentText(getString(R.string.online_now))
                .setContentIntent(pendingIntent)
                .build();
        startForeground(72,notification); //72 is unique to notification
        //End Foreground Service
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the exact actions "START" and "STOP" do anything; any other action just returns the
        // restart mode.
        if(intent.getAction().equals("START")){ //Start Action
            setUpLocation();

        }else if (intent.getAction().equals("STOP")){ //Stop Action
            // stopSelf leads to onDestroy, which does the location and GeoFire cleanup.
            stopForeground(true);
            stopSelf();
        }
        // If the system kills the service it is restarted with the last intent redelivered, so a
        // "START" runs setUpLocation again.
        return START_REDELIVER_INTENT;
    }
    @Override
    public void onDestroy() {
        Log.d("KILL ME","onDestroy");
        if (mLocationManager!=null){
            mLocationManager.removeUpdates(locationListener);
        }
        // Removes this driver's entry from the car-type node so the last position does not linger
        // after tracking stops.
        // The phone is the one the service was created with: a log out clears Common's user first.
        geoFire.removeLocation(phone);
        if(locationRequestCancellationSignal!=null){
            locationRequestCancellationSignal.cancel();
        }
        super.onDestroy();
    }



    @Override
    public void onLowMemory() {
        Log.d("KILL ME","onLowMemory");
        super.onLowMemory();
    }

    private void setUpLocation() {
        // The null check makes a repeated "START" a no-op, so listeners are never registered
        // twice.
        if(mLocationManager==null) {
            mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationRequestCancellationSignal = new CancellationSignal();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On R and later one network fix is requested and delivered on the main thread
                // straight to onLocationUpdate, giving a quick first position before GPS reports.
                mLocationManager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, locationRequestCancellationSignal, this.getMainExecutor(),
                        this::onLocationUpdate);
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
                // With a null looper the single update is delivered on the calling thread's
                // looper.
                mLocationManager.requestSingleUpdate(criteria, locationListener, null);
            }
            //Periodic GPS updates
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    10000, 15.0f, locationListener);
        }
    }





    public void onLocationUpdate(Location location){
        // getCurrentLocation may deliver null when no fix is available, so nothing is written
        // then.
        if (location==null)return;
        // Stored before the callback runs so the client reads the new location from Common.
        Common.getInstance().setmLastlocation(location);
        if(callbacks != null) {callbacks.onUpdateLocation();}
        //update location to server realtime
        geoFire.setLocation(Common.getInstance().getCurrentUser().getPhone(),
                                new GeoLocation(location.getLatitude(),
                                location.getLongitude()) );
       // Availability is rewritten on every fix: true only while no trip is in progress.
       Common.getInstance().getIsAvailableRef().setValue(!Common.getInstance().isTripInProgress());
    }
    public interface DriverHomeCallback{
        void onUpdateLocation();
    }
    public void setCallbacks(DriverHomeCallback callbacks) {
        this.callbacks = callbacks;
    }

}
