package com.taldatec.wassalny_benha_driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the launcher on the seed data, as a phone with a network
 * and the battery exemption would, and prints each screen it reaches.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Activity screen = Robolectric.setupActivity(Splash_Screen.class);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (int i = 0; i < 10; i++) {
            idle(4000);
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            screen = openNext();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
        }
    }
}
