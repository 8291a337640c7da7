package com.taldatec.wassalny_benha_driver.utils;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.taldatec.wassalny_benha_driver.Common.Common;

/**
 * While started, brings the camera back to the driver's last location once
 * Common.CAMERA_ZOOM_RESET_DELAY ms have passed since the user last moved the map.
 */
public class MapCameraDebounce {

    private GoogleMap map;
    private boolean started = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable resetCamera = new Runnable() {
        @Override
        public void run() {
            Location lastLocation = Common.getInstance().getmLastlocation();
            if (map == null || lastLocation == null) return;
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), Common.CAMERA_ZOOM_LEVEL));
        }
    };

    public MapCameraDebounce(GoogleMap map) {
        this.map = map;
        map.setOnCameraMoveStartedListener(reason -> {
            if (started && reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                // Each new gesture restarts the wait.
                handler.removeCallbacks(resetCamera);
                handler.postDelayed(resetCamera, Common.CAMERA_ZOOM_RESET_DELAY);
            }
        });
    }

    public void start() {
        started = true;
    }

    /**
     * Cancels a pending reset and ignores gestures until start() is called again.
     */
    public void stop() {
        started = false;
        handler.removeCallbacks(resetCamera);
    }

    public void destroy() {
        stop();
        map.setOnCameraMoveStartedListener(null);
        map = null;
    }
}
