/*
 * Exercises DriverHome with a logged-in TokTok driver. With location permission the home starts
 * and binds HomeService and registers itself as the service's callbacks. The online switch sends
 * START or STOP, the trips button opens TripsActivity, and log out clears the saved phone and
 * password, stops the service, forgets the current user and returns to Driver_Login. Without
 * permission the home asks for it and starts no service, even when switched on again.
 */
package com.taldatec.wassalny_benha_driver;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Service.HomeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Arrays;

import io.paperdb.Paper;

public class HomeTest extends AppTest {

    @Test
    public void onlineOfflineTripsAndLogOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        driver("0100", "TokTok");
        // Saved login values under phone_key and azeema, which log out must remove.
        Paper.book().write("phone_key", "0100");
        Paper.book().write("azeema", "1234");
        shadowApp.grantPermissions(ACCESS_FINE_LOCATION);
        // The service is built ahead of time and its binder registered, so the home's bind
        // connects to this instance and its callbacks can be checked.
        HomeService service = Robolectric.buildService(HomeService.class).create().get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, HomeService.class), service.onBind(null));

        DriverHome home = Robolectric.setupActivity(DriverHome.class);
        idle(0);
        assertService("START", shadowApp.getNextStartedService());
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        // Reads the private field by reflection, so this test breaks if the field is renamed.
        Field callbacks = HomeService.class.getDeclaredField("callbacks"); // the home follows the fixes
        callbacks.setAccessible(true);
        assertSame(home, callbacks.get(service));
        shadowApp.clearStartedServices(); // the bind intent

        ((SwitchCompat) home.findViewById(R.id.switch_online)).setChecked(false);
        // Switching offline sends STOP to the same service.
        assertService("STOP", shadowApp.getNextStartedService());

        home.findViewById(R.id.btn_trips).performClick();
        assertEquals(TripsActivity.class.getName(), nextStarted().getComponent().getClassName());

        home.findViewById(R.id.btn_logout).performClick();
        assertNull(Paper.book().read("phone_key"));
        assertNull(Paper.book().read("azeema"));
        assertEquals(HomeService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(Common.getInstance().getCurrentUser());
        assertEquals(Driver_Login.class.getName(), nextStarted().getComponent().getClassName());
        // The home closes itself after opening the login screen.
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutPermissionAsksAndStartsNothing() {
        driver("0100", "TokTok");
        DriverHome home = Robolectric.setupActivity(DriverHome.class);
        idle(0);
        // Keeps the array from the first request; a later request gives a new array, which is how
        // assertNotSame below detects it.
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(ACCESS_FINE_LOCATION));
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        assertNull(shadowApp.getNextStartedService());

        SwitchCompat online = home.findViewById(R.id.switch_online);
        online.setChecked(false);
        shadowApp.clearStartedServices(); // the STOP
        online.setChecked(true);
        // A new request array means that switching on asked for the permission again.
        assertNotSame(asked, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // Even when switched on, no service starts while the permission is missing.
        assertNull(shadowApp.getNextStartedService());
    }

    /**
     * Checks both the target class and the action, since START and STOP go to the same service.
     */
    private static void assertService(String action, Intent intent) {
        assertEquals(HomeService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }
}
