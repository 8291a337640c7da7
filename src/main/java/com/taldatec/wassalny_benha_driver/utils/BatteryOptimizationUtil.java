package com.taldatec.wassalny_benha_driver.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.util.Consumer;

public final class BatteryOptimizationUtil {

    private BatteryOptimizationUtil() {
    }

    /**
     * Passes true to the callback when the app is already exempt from battery optimization (always
     * below Android M). Otherwise it first asks the user for the exemption and passes false.
     */
    public static void openDisableBatteryOptimizationSettings(Activity activity, Consumer<Boolean> callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.accept(true);
            return;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        boolean exempt = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName());
        if (!exempt) {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
        callback.accept(exempt);
    }
}
