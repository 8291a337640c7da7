/*
 * Writes a rider under RidersInformation, selects that rider by number in Common, and checks that
 * the BottomSheet screen shows the rider's first name and phone.
 */
package com.taldatec.wassalny_benha_driver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BottomSheetTest extends AppTest {

    @Test
    public void showsTheCurrentRider() {
        User rider = new User();
        rider.setFirst_Name("Sara");
        rider.setPhone("0111");
        put("RidersInformation/0111", rider);
        Common.getInstance().setNumber("0111");
        Activity sheet = Robolectric.setupActivity(BottomSheet.class);
        // Idling the main looper lets the screen's database read deliver before the text views are
        // checked.
        idle(0);
        assertEquals("Sara", ((TextView) sheet.findViewById(R.id.txtname)).getText().toString());
        assertEquals("0111", ((TextView) sheet.findViewById(R.id.txtphone)).getText().toString());
    }
}
