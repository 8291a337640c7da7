/*
 * Drives the driver login screen under Robolectric. login seeds the account, fills the phone and
 * password fields, clicks login and drains the queued work, and each test then checks where the
 * app went. A right pair must start DriverHome, keep the phone and password in Paper under
 * phone_key and azeema, set Common's current user and finish the screen. A wrong pair must show
 * the wrong_pass_phone toast, start nothing and stay open. The register button must open
 * DriverRegister.
 */
package com.taldatec.wassalny_benha_driver;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.taldatec.wassalny_benha_driver.Common.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

public class LoginTest extends AppTest {

    /** Driver 0100 with password 1234 in the database; logs in with the given phone and password. */
    static Driver_Login login(String phone, String pwd) {
        put("DriversInformation/0100/password", "1234");
        Driver_Login login = Robolectric.setupActivity(Driver_Login.class);
        ((EditText) login.findViewById(R.id.driver_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.driver_pass)).setText(pwd);
        login.findViewById(R.id.login).performClick();
        idle(0);
        return login;
    }

    @Test
    public void rightPasswordOpensHome() {
        Driver_Login login = login("0100", "1234");
        assertEquals(DriverHome.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("0100", Paper.book().read("phone_key"));
        assertEquals("1234", Paper.book().read("azeema"));
        assertEquals("0100", Common.getInstance().getCurrentUser().getPhone());
        assertTrue(login.isFinishing());
    }

    @Test
    public void wrongPasswordOrUnknownPhoneShowToast() {
        // Both failing attempts run in one test, so the checks after the loop prove that neither
        // attempt stored a phone or set a current user. The toast is reset first, so each attempt
        // reads only its own toast.
        for (String[] attempt : new String[][]{{"0100", "4321"}, {"0199", "1234"}}) {
            ShadowToast.reset();
            Driver_Login login = login(attempt[0], attempt[1]);
            assertEquals(login.getString(R.string.wrong_pass_phone), ShadowToast.getTextOfLatestToast());
            assertNull(nextStarted());
            assertFalse(login.isFinishing());
        }
        assertNull(Paper.book().read("phone_key"));
        assertNull(Common.getInstance().getCurrentUser());
    }

    @Test
    public void registerOpensApplication() {
        Robolectric.setupActivity(Driver_Login.class).findViewById(R.id.register_driver).performClick();
        assertEquals(DriverRegister.class.getName(), nextStarted().getComponent().getClassName());
    }
}
