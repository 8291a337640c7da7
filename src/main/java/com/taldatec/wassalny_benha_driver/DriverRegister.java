/*
 * Collects a name, phone, password and car type and writes them as a User under the driver
 * applications table, keyed by phone. The only check is that the three text fields are non-empty.
 * The write is not awaited, so the confirmation toast and finish happen at once, whether or not
 * the write succeeds.
 */
package com.taldatec.wassalny_benha_driver;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.FirebaseDatabase;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.model.User;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * A driver's application to join, written under DriverApplications/<phone> for review.
 */
public class DriverRegister extends AppCompatActivity {

    EditText edtName, edtPhone, edtPassword;
    RadioGroup rgCarType;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_register);

        edtName = findViewById(R.id.edt_name);
        edtPhone = findViewById(R.id.edt_phone);
        edtPassword = findViewById(R.id.edt_password);
        rgCarType = findViewById(R.id.rg_car_type);

        findViewById(R.id.btn_send).setOnClickListener(v -> sendApplication());
    }

    private void sendApplication() {
        String name = edtName.getText().toString();
        String phone = edtPhone.getText().toString();
        String password = edtPassword.getText().toString();
        // Any empty field stops here with a toast, and nothing is written.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.fill_all_fields, Toast.LENGTH_LONG).show();
            return;
        }

        int carType = rgCarType.getCheckedRadioButtonId();
        User user = new User();
        user.setFirst_Name(name);
        user.setPhone(phone);
        user.setPassword(password);
        // Malaki and SevenPassengers come from their radio buttons; any other id, including -1
        // when none is checked, gives TokTok.
        user.setCarType(carType == R.id.rb_malaki ? "Malaki" : carType == R.id.rb_seven ? "SevenPassengers" : "TokTok");
        // The phone is the key, so a second application with the same phone replaces the first.
        FirebaseDatabase.getInstance().getReference(Common.driver_applications_tbl).child(phone).setValue(user);

        Toast.makeText(this, R.string.application_sent, Toast.LENGTH_LONG).show();
        finish();
    }
}
