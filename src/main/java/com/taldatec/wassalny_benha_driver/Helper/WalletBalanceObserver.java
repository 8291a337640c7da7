/*
 * Attaches a persistent listener to the driver's walletBalance child and copies each new value
 * into the User held by Common. Each call to startObserving adds another listener, and nothing
 * here removes one.
 */
package com.taldatec.wassalny_benha_driver.Helper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.model.User;

/**
 * Keeps the current user's wallet balance in step with the driver's record in the database.
 */
public class WalletBalanceObserver {

    private final String phone;

    public WalletBalanceObserver(String phone) {
        this.phone = phone;
    }

    public void startObserving() {
        FirebaseDatabase.getInstance().getReference(Common.usr_driver_tbl).child(phone).child("walletBalance")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing child gives null and is skipped, as is the case with no
                        // current user, so the old balance stays.
                        Float walletBalance = dataSnapshot.getValue(Float.class);
                        User currentUser = Common.getInstance().getCurrentUser();
                        if (currentUser != null && walletBalance != null) {
                            currentUser.setWalletBalance(walletBalance);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
}
