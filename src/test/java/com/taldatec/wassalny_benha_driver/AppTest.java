/*
 * Base for the app's Robolectric tests. Before each test it drops the cached FirebaseDatabase
 * instance so the next getInstance call builds a fresh one, and after each test it clears Common's
 * stored data. Helpers write and read database paths, create a logged-in driver, advance the main
 * looper's clock and open activities the app has started. A read depends on idle so that its
 * listener runs before the value is returned.
 */
package com.taldatec.wassalny_benha_driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Each test starts on an empty database stand-in and an empty settings store, with the
 * application created by Robolectric from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetDatabase() throws Exception {
        // Uses reflection on the private static field named instance; if that field is absent,
        // getDeclaredField throws and every test fails in setup.
        setStatic(FirebaseDatabase.class, "instance", null);
    }

    @After
    public void closeStore() {
        Common.getInstance().fullDbClear();
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    static Object get(String path) {
        // A one-slot array, because the anonymous listener cannot assign a local variable; the
        // slot stays null if the listener has not run by the time of return.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Object.class);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        // Running the main looper delivers the single-value callback before the slot is read.
        idle(0);
        return value[0];
    }

    /** A driver in the database, logged in as Common's current user. */
    static User driver(String phone, String carType) {
        User user = new User();
        user.setPhone(phone);
        user.setPassword("1234");
        user.setCarType(carType);
        put(Common.usr_driver_tbl + "/" + phone, user);
        Common.getInstance().setCurrentUser(user);
        return user;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Opens the next activity the app started, as the system would. */
    static Activity openNext() throws ClassNotFoundException {
        Intent intent = nextStarted();
        // The started intent's component name gives the activity class; with no started activity,
        // nextStarted returns null and this line throws.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
