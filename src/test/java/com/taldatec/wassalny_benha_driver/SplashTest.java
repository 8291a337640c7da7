/*
 * Runs the splash screen against a stored login and checks each way it can leave. splash sets the
 * battery exemption, optionally the pricing setting, the account's password, and a stored phone
 * and password. It then advances 2900 ms to prove nothing starts early, and 100 ms more to reach
 * the 3 s mark. A matching stored password opens DriverHome. A changed one opens Driver_Login with
 * the password_changed toast. A missing exemption opens the system request instead, and missing
 * settings close the screen. Without a network, a dialog offers the settings.
 */
package com.taldatec.wassalny_benha_driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.taldatec.wassalny_benha_driver.Common.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

public class SplashTest extends AppTest {

    /** Driver 0100 (password 1234) logged in earlier with storedPwd; the splash run for 3 s. */
    static Splash_Screen splash(boolean settings, boolean exempt, String storedPwd) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
        if (settings) put("SystemSettings/pricingSettings/TokTok/initialTripCost", 10);
        put("DriversInformation/0100/password", "1234");
        Paper.book().write("phone_key", "0100");
        Paper.book().write("azeema", storedPwd);
        Splash_Screen splash = Robolectric.setupActivity(Splash_Screen.class);
        idle(2900);
        assertNull(nextStarted());
        idle(100);
        return splash;
    }

    @Test
    public void storedLoginOpensHome() {
        Splash_Screen splash = splash(true, true, "1234");
        assertEquals(DriverHome.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("0100", Common.getInstance().getCurrentUser().getPhone());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void notExemptAsksForExemptionAndCloses() {
        Splash_Screen splash = splash(true, false, "1234");
        Intent request = nextStarted();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + splash.getPackageName(), request.getDataString());
        // The screen finishes as it asks for the exemption. A further second confirms that no
        // delayed start follows and no user is set.
        assertTrue(splash.isFinishing());
        idle(1000);
        assertNull(nextStarted());
        assertNull(Common.getInstance().getCurrentUser());
    }

    @Test
    public void changedPasswordOpensLogin() {
        Splash_Screen splash = splash(true, true, "4321");
        assertEquals(splash.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(Driver_Login.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(Common.getInstance().getCurrentUser());
    }

    @Test
    public void noSystemSettingsCloses() {
        Splash_Screen splash = splash(false, true, "1234");
        assertEquals(splash.getString(R.string.unable_to_get_system_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void offlineOffersSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device offline, and the positive button of the NO
        // INTERNET dialog must open the system settings.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.setupActivity(Splash_Screen.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NO INTERNET", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
    }
}
