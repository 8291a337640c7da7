/*
 * A lazily created singleton that builds the FirebaseUI options for the trip list. It queries the
 * trips table for records whose driver child equals the current user's phone, and the options map
 * each match to a Trip.
 */
package com.taldatec.wassalny_benha_driver.Helper;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.taldatec.wassalny_benha_driver.Common.Common;
import com.taldatec.wassalny_benha_driver.model.Trip;

public class FirebaseDatabaseHelper {

    private static FirebaseDatabaseHelper instance;

    private FirebaseDatabaseHelper() {
    }

    /**
     * Not synchronized; the first call creates the instance and later calls return the same one.
     */
    public static FirebaseDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabaseHelper();
        }
        return instance;
    }

    /**
     * The current driver's trips. A current user must be set.
     */
    public FirebaseRecyclerOptions<Trip> getTripsRecyclerOptions() {
        Query query = FirebaseDatabase.getInstance().getReference(Common.trip_detail_tbl)
                .orderByChild("driver")
                .equalTo(Common.getInstance().getCurrentUser().getPhone());
        return new FirebaseRecyclerOptions.Builder<Trip>()
                .setQuery(query, Trip.class)
                .build();
    }
}
