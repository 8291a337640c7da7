/*
 * Binds the current driver's trip records from a Firebase query to list rows and reports the load
 * outcome through a callback. FirebaseRecyclerAdapter listens to the query in the options and
 * calls onBindViewHolder once per trip. After the data changes it calls onDataChanged, and after a
 * failure it calls onError; each forwards true or false to the function given to
 * setOnDataRetrieved. That function must be set before the adapter starts listening, because
 * neither hook checks it for null.
 */
package com.taldatec.wassalny_benha_driver.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DatabaseError;
import com.taldatec.wassalny_benha_driver.R;
import com.taldatec.wassalny_benha_driver.model.Trip;

/**
 * The driver's trip history, one row per trip.
 */
public class TripsAdapter extends FirebaseRecyclerAdapter<Trip, TripsAdapter.TripViewHolder> {

    /**
     * Used only to get the LayoutInflater for the row views.
     */
    private final Context context;
    /**
     * Called with true once the data is loaded, and with false when loading fails.
     */
    private Function<Boolean, Void> onDataRetrieved;

    public TripsAdapter(Context context, FirebaseRecyclerOptions<Trip> options) {
        super(options);
        this.context = context;
    }

    public void setOnDataRetrieved(Function<Boolean, Void> callback) {
        this.onDataRetrieved = callback;
    }

    @NonNull
    @Override
    public TripViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_trip, parent, false);
        return new TripViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TripViewHolder holder, int position, @NonNull Trip model) {
        holder.txtDate.setText(model.getDate());
        holder.txtFrom.setText(model.getFrom());
        holder.txtTo.setText(model.getTo());
        // The fare column shows estimatedPayout exactly as stored, a string, so no number
        // formatting happens here.
        holder.txtFare.setText(model.getEstimatedPayout());
    }

    @Override
    public void onDataChanged() {
        // Runs again whenever the query's data changes, not only on the first load, so the
        // callback can receive true many times.
        onDataRetrieved.apply(true);
    }

    @Override
    public void onError(@NonNull DatabaseError error) {
        onDataRetrieved.apply(false);
    }

    public static class TripViewHolder extends RecyclerView.ViewHolder {
        TextView txtDate, txtFrom, txtTo, txtFare;

        TripViewHolder(@NonNull View itemView) {
            super(itemView);
            txtDate = itemView.findViewById(R.id.txt_trip_date);
            txtFrom = itemView.findViewById(R.id.txt_trip_from);
            txtTo = itemView.findViewById(R.id.txt_trip_to);
            txtFare = itemView.findViewById(R.id.txt_trip_fare);
        }
    }
}
