/*
 * Activity that shows a rider's first name, phone and photo in a bottom sheet that starts
 * collapsed. The data comes from one read of the Firebase Realtime Database node
 * "RidersInformation", keyed by the number held in Common. Because the listener is a single-value
 * read, later changes to that rider record do not update the sheet.
 */
package com.taldatec.wassalny_benha_driver;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class BottomSheet extends AppCompatActivity {

    CircleImageView riderimage;

    @Override
    protected void attachBaseContext(Context newBase) {
        // LocaleHelper is applied to the base context first, and its result is then wrapped by
        // ViewPump, so both the locale and the view inflation hooks reach this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }
    private BottomSheetBehavior bottomSheetBehavior;
    private TextView txtName,txtphone;
    String key;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_sheet_layout);
        // BottomSheetBehavior.from throws if the bottomsheet view has no BottomSheetBehavior in
        // its layout params, so the layout must set one.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomsheet));
        txtName = findViewById(R.id.txtname);
        txtphone = findViewById(R.id.txtphone);
        riderimage = findViewById(R.id.ivAvatar);
        // Collapsed at start, so only the peek part of the sheet shows until the user drags it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // The child key is the number stored in Common, so it must be set before this activity
        // starts.
        FirebaseDatabase.getInstance().getReference("RidersInformation").child(Common.getInstance().getNumber()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                User user = dataSnapshot.getValue(User.class);
                // If no record exists, getValue returns null and the views keep the text from the
                // layout.
                if (user == null) return;
                 txtName.setText(user.getFirst_Name());
                 txtphone.setText(user.getPhone());
                // Picasso loads the image in the background and then sets it on the avatar view.
                Picasso.with(BottomSheet.this).load(user.getImage_url()).into(riderimage);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
