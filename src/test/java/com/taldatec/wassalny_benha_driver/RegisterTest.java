/*
 * Fills the driver registration form and checks what the send button writes. send always enters
 * phone 0100, password 1234 and the Malaki car type, and takes only the name, so an empty name is
 * the one missing field under test. A complete form must produce an application under
 * DriverApplications/0100 holding the entered values, show application_sent and finish the screen.
 * An empty field must show fill_all_fields, write nothing under DriverApplications and keep the
 * screen open.
 */
package com.taldatec.wassalny_benha_driver;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class RegisterTest extends AppTest {

    static DriverRegister send(String name) {
        DriverRegister register = Robolectric.setupActivity(DriverRegister.class);
        ((EditText) register.findViewById(R.id.edt_name)).setText(name);
        ((EditText) register.findViewById(R.id.edt_phone)).setText("0100");
        ((EditText) register.findViewById(R.id.edt_password)).setText("1234");
        register.findViewById(R.id.rb_malaki).performClick();
        register.findViewById(R.id.btn_send).performClick();
        return register;
    }

    @Test
    public void applicationIsWritten() {
        DriverRegister register = send("Karim");
        Map<?, ?> application = (Map<?, ?>) get("DriverApplications/0100");
        assertEquals("Karim", application.get("first_Name"));
        assertEquals("0100", application.get("phone"));
        assertEquals("1234", application.get("password"));
        assertEquals("Malaki", application.get("carType"));
        assertEquals(register.getString(R.string.application_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(register.isFinishing());
    }

    @Test
    public void emptyFieldWritesNothing() {
        DriverRegister register = send("");
        assertEquals(register.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast());
        assertNull(get("DriverApplications"));
        assertFalse(register.isFinishing());
    }
}
