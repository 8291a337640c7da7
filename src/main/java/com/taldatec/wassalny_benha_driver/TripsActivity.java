/*
 * Shows the driver's trip history from Firebase through a TripsAdapter built on options from
 * FirebaseDatabaseHelper. The adapter listens only between onStart and onStop. The progress bar
 * shows while it is listening, until the adapter's data callback hides it and, when nothing came
 * back, shows the empty-state image.
 */
package com.taldatec.wassalny_benha_driver;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.taldatec.wassalny_benha_driver.Adapters.TripsAdapter;
import com.taldatec.wassalny_benha_driver.Helper.FirebaseDatabaseHelper;
import com.taldatec.wassalny_benha_driver.Helper.LocaleHelper;
import com.taldatec.wassalny_benha_driver.model.Trip;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class TripsActivity extends AppCompatActivity {

    RecyclerView tripsRecyclerView;
    TripsAdapter tripsAdapter;
    ProgressBar progressBar;
    ImageView noTripsImg;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(LocaleHelper.onAttach(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips);

        Toolbar toolbar = findViewById(R.id.toolbar_trips);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.trip_history_toolbar));

        tripsRecyclerView = findViewById(R.id.rv_trips_list);
        progressBar = findViewById(R.id.trips_prog);
        noTripsImg = findViewById(R.id.no_trips_img);

        FirebaseRecyclerOptions<Trip> tripsOptions = FirebaseDatabaseHelper.getInstance().getTripsRecyclerOptions();
        tripsAdapter = new TripsAdapter(TripsActivity.this, tripsOptions);

        // The lambda returns null because the callback type expects a return value.
        tripsAdapter.setOnDataRetrieved(isAvailable -> {
            progressBar.setVisibility(View.GONE);
            // The image is never hidden again here, so it stays visible even if trips arrive later
            // in the same session.
            if (!isAvailable || tripsAdapter.getItemCount() == 0)
                noTripsImg.setVisibility(View.VISIBLE);
            return null;
        });

        tripsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout draws the last adapter item at the top, and stack-from-end starts the
        // list scrolled to that item.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        tripsRecyclerView.setLayoutManager(layoutManager);
        tripsRecyclerView.setAdapter(tripsAdapter);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // startListening attaches the database listeners; without this call the list gets no data.
        tripsAdapter.startListening();
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching here stops updates while the screen is not visible.
        tripsAdapter.stopListening();
        progressBar.setVisibility(View.GONE);
    }
}
