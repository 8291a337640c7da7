/*
 * Opens TripsActivity for driver 0100 twice. With no trip history, it must show the no-trips image
 * and hide the progress bar. With two trips in TripsHistory, one each for drivers 0100 and 0200,
 * its list must hold only the 0100 trip and render that trip's date, places and estimated payout.
 */
package com.taldatec.wassalny_benha_driver;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldatec.wassalny_benha_driver.model.Trip;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TripsTest extends AppTest {

    @Test
    public void listsOnlyTheDriversTripsOrTheEmptyImage() {
        driver("0100", "TokTok");
        TripsActivity empty = Robolectric.setupActivity(TripsActivity.class);
        idle(0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_trips_img).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.trips_prog).getVisibility());

        put("TripsHistory/a", trip("0100", "Benha"));
        put("TripsHistory/b", trip("0200", "Tukh"));
        TripsActivity trips = Robolectric.setupActivity(TripsActivity.class);
        idle(100);
        RecyclerView list = trips.findViewById(R.id.rv_trips_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // A RecyclerView creates no child rows until it is measured and laid out, so the list is
        // given a fixed 480 by 800 size before row 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("2024-05-01", text(row, R.id.txt_trip_date));
        assertEquals("Benha", text(row, R.id.txt_trip_from));
        assertEquals("Qalyub", text(row, R.id.txt_trip_to));
        // The fare text is the estimatedPayout string 25, shown unchanged.
        assertEquals("25", text(row, R.id.txt_trip_fare));
        assertEquals(View.GONE, trips.findViewById(R.id.no_trips_img).getVisibility());
    }

    private static Trip trip(String driver, String from) {
        Trip trip = new Trip();
        trip.setDriver(driver);
        trip.setDate("2024-05-01");
        trip.setFrom(from);
        trip.setTo("Qalyub");
        trip.setEstimatedPayout("25");
        return trip;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
