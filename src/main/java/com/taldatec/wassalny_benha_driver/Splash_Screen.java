/*
 * Entry screen that decides where the driver goes at launch. With an active connection it loads
 * system settings through Common; otherwise it shows a dialog that opens device settings and
 * closes. After a successful load it waits three seconds, switches the locale to Arabic, and
 * requires battery-optimization exemption before reading the saved phone and password from Paper.
 * Missing credentials lead to Driver_Login. Otherwise login() reads the driver's record from
 * Firebase and, on a password match, opens a pending trip-detail or tracking screen held by
 * Common, or DriverHome.
 */
package com.taldatec.wassalny_benha_driver;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.model.User;
import com.taldatec.wassalny_benha_driver.utils.BatteryOptimizationUtil;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.paperdb.Paper;

import java.util.Locale;

public class Splash_Screen extends AppCompatActivity {
    /**
     * Delay in milliseconds before the locale and login steps run.
     */
    private static int SPLASH_TIME_OUT = 3000;


    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper first adjusts the base context's locale, then ViewPump wraps it so view
        // inflation can be intercepted.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash__screen);

        // set up the connectivity manager
        ConnectivityManager cm = (ConnectivityManager)
                this.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null NetworkInfo means there is no active network; both null and not-connected lead to
        // the no-internet dialog.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            // The app moves on only once settings load; a null result shows a toast and closes the
            // splash.
            Common.getInstance().loadSystemSettings(systemSettings -> {
                if(systemSettings != null)
                {
                    onPostDelayed();
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_get_system_settings, Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        } else {// if device is not connected to the internet
            // set up the alert dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(Splash_Screen.this);
            builder.setIcon(R.drawable.disconnect);
            // set the title of the alert dialog
            builder.setTitle("NO INTERNET");
            // set the message for the alert dialog
            builder.setMessage("Please Check Your Internet Connection.");
            // set the positive button
            builder.setPositiveButton("Enable INTERNET", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // take you to the settings application
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                    // The splash finishes as soon as the settings screen opens, so the driver has
                    // to relaunch the app after enabling internet.
                    finish();
                }
            });
            builder.show();
        }
    }

    private void onPostDelayed() {

                /* New Handler to continue to the next screen
                and close this Splash-Screen after some seconds.*/
        new Handler().postDelayed(() -> {
            // Set the Locale to Arabic
            Locale locale = new Locale("ar");
            // Both the JVM default locale and the base context's resources are switched to Arabic
            // before the next screen starts.
            Locale.setDefault(locale);

            // Create a new configuration object
            Configuration configuration = new Configuration();

            // Set the locale to Arabic
            configuration.locale = locale;

            // Update the configuration of the base context
            getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());

            // If the app is not already exempt from battery optimization, the splash closes
            // without routing anywhere. Only an exempt app goes on to the saved-credential check.
            BatteryOptimizationUtil.openDisableBatteryOptimizationSettings(this, (bAlreadyIgnoring) -> {
                if (!bAlreadyIgnoring) {
                    finish();
                    return;
                }
                // Credentials saved by an earlier login under the Paper keys phone_key and azeema.
                String phone = Paper.book().read("phone_key");
                String pwd = Paper.book().read("azeema");

                // If either value is missing, the driver is sent to manual login.
                if (phone == null || pwd == null) {
                    startActivity(new Intent(Splash_Screen.this, Driver_Login.class));
                    finish();
                } else {
                    if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
                        login(phone, pwd);
                    }
                }

            });
        }, SPLASH_TIME_OUT);
    }

    private void login(String phone, String pwd) {
        // Looks up the driver record keyed by phone number with a one-time read.
        final DatabaseReference table_Driver = FirebaseDatabase.getInstance().getReference("DriversInformation").
                child(phone);
        final ProgressDialog mDialog = new ProgressDialog(this);
        mDialog.setMessage("انتظر من فضلك ..");

        table_Driver.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                //check if user exists in DB
                if (dataSnapshot.exists()) {
                    mDialog.dismiss();
                    User user = dataSnapshot.getValue(User.class);
                    user.setPhone(phone);

                    // The saved password must exactly equal the stored one. A mismatch means it
                    // changed since the last login, so the driver is sent to log in again.
                    if (user.getPassword().equals(pwd)) {

                        Intent intent;
                                // Routing priority: a pending trip-detail intent first, then the
                                // tracking intent only while a trip is in progress, and otherwise
                                // the home screen.
                                if (Common.getInstance().getTripDetailIntent() != null)
                        {
                            intent = Common.getInstance().getTripDetailIntent();
                    }
                        else if (Common.getInstance().isTripInProgress() && Common.getInstance().getDriverTrackingIntent() != null) {
                        intent = Common.getInstance().getDriverTrackingIntent();

                    } else {
                            intent = new Intent(Splash_Screen.this, DriverHome.class);
                        }
                        // The user is stored in Common before the next screen starts, so that
                        // screen can read the current driver.
                        Common.getInstance().setCurrentUser(user);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(Splash_Screen.this, getString(R.string.password_changed), Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(Splash_Screen.this, Driver_Login.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    mDialog.dismiss();
                    // With no record under this phone number, the driver is told to create an
                    // account and is sent to login.
                    Toast.makeText(Splash_Screen.this, R.string.create_account_first, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(Splash_Screen.this, Driver_Login.class);
                    startActivity(intent);
                    finish();
                }

            }


            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failed or denied read falls back to the login screen.
                startActivity(new Intent(Splash_Screen.this, Driver_Login.class));
                finish();
            }
        });

    }
}
