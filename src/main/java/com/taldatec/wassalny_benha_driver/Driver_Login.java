/*
 * Signs a driver in by reading the record for the typed phone number under DriversInformation and
 * comparing its stored password with the typed one. On a match it saves phone and password to
 * Paper storage, sets the current user in Common, clears the task and opens DriverHome; any
 * mismatch or unknown phone shows the same error. The sign-up button opens DriverRegister.
 */
package com.taldatec.wassalny_benha_driver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.model.User;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.paperdb.Paper;

public class Driver_Login extends AppCompatActivity {

    Button btnSignIn, btnSignUp;
    EditText edtphone, edtpasswoed;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver__login);
        // Paper must be initialised before the book writes made after a successful login.
        Paper.init(this);


        //Firebase
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Reconnects the database in case it was put offline before, so the lookup below can reach
        // the server.
        database.goOnline();


        edtpasswoed = findViewById(R.id.driver_pass);
        edtphone = findViewById(R.id.driver_phone);


        btnSignIn = findViewById(R.id.login);

        btnSignUp = findViewById(R.id.register_driver);


        DatabaseReference table_user = FirebaseDatabase.getInstance().getReference("DriversInformation");
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                final ProgressDialog mDialog = new ProgressDialog(Driver_Login.this);
                mDialog.setMessage(getString(R.string.please_wait));
                mDialog.show();

                // The typed phone text is the child key as entered; a single-value read gives one
                // answer per tap.
                table_user.child(edtphone.getText().toString()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        //Check if user exists in database
                        if (dataSnapshot.exists()) {
                            //Get user info
                            mDialog.dismiss();
                            User user = dataSnapshot.getValue(User.class);
                            // The phone is taken from the input, since the record is keyed by
                            // phone number.
                            user.setPhone(edtphone.getText().toString());

                            // A null stored password counts as a mismatch, and the message is the
                            // same as for an unknown phone.
                            if(user.getPassword() == null || !user.getPassword().equals(edtpasswoed.getText().toString())) {
                                mDialog.dismiss();
                                Toast.makeText(Driver_Login.this, getString(R.string.wrong_pass_phone), Toast.LENGTH_LONG).show();
                            } else {

                                // Writes the typed phone and password to Paper's default book
                                // under these two keys.
                                Paper.book().write("phone_key", edtphone.getText().toString());
                                Paper.book().write("azeema", edtpasswoed.getText().toString());

                                Common.getInstance().setCurrentUser(user);
                                //Login
                                finish();
                                // finishAffinity removes every activity in the task, so back from
                                // the home screen cannot return here.
                                finishAffinity();
                                Intent signin = new Intent(Driver_Login.this, DriverHome.class);
                                startActivity(signin);
                                table_user.removeEventListener(this);
                            }
                        } else {
                            mDialog.dismiss();
                            Toast.makeText(Driver_Login.this, getString(R.string.wrong_pass_phone), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On a failed read the dialog is dismissed with no message to the user.
                        mDialog.dismiss();
                    }
                });


            }

        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signUp = new Intent(Driver_Login.this, DriverRegister.class);
                startActivity(signUp);
            }
        });


    }
}
