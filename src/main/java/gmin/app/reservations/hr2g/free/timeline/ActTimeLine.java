/*
 * Lists, newest first, every appointment whose customer id list contains the customer given by the
 * "pi" extra, under a title made of two ride summaries of that customer. onCreate opens a
 * DatabaseHelper and reads every appointment except row 0 in descending date and time order. It
 * keeps only the rows whose parsed id list holds the customer, formats each as date, time and an
 * optional title line, and hands the strings to a simple ListView. The cancel button finishes the
 * screen, and onDestroy closes the helper that onCreate opened.
 */
package gmin.app.reservations.hr2g.free.timeline;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.ReservationDataLoader;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Timeline of customer "pi": the appointments that list that customer, newest first.
 */
public class ActTimeLine extends Activity {
    /**
     * Created in onCreate and closed in onDestroy, so it is valid for the whole life of the
     * screen.
     */
    private DatabaseHelper database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers_list);
        database = new DatabaseHelper(getApplicationContext());
        // -1 when the extra is absent; the same value goes both to the title summaries and to the
        // row filter below.
        long customerId = getIntent().getLongExtra("pi", -1);

        ((TextView) findViewById(R.id.cl_title)).setText(ReservationDataLoader.buildRideSummaryText(this, database, customerId, 0) + " "
                + ReservationDataLoader.buildRideSummaryText(this, database, customerId, 1));

        String yearColumn = getString(R.string.db_column_appointment_year);
        String monthColumn = getString(R.string.db_column_appointment_month);
        String dayColumn = getString(R.string.db_column_appointment_day);
        String hourColumn = getString(R.string.db_column_appointment_start_hour);
        String minuteColumn = getString(R.string.db_column_appointment_start_minutes);
        // The customer ids are stored as one list string per row, so SQL cannot filter on them and
        // every row is fetched. Sorting on year, then month, day, hour and minute, each
        // descending, yields newest first. The "_id <> ?" clause with "0" leaves out row 0.
        Cursor cursor = database.getReadableDatabase().query(getString(R.string.db_table_appointment),
                new String[]{yearColumn, monthColumn, dayColumn, hourColumn, minuteColumn,
                        getString(R.string.db_column_appointment_title), getString(R.string.db_column_appointment_customer_ids)},
                "_id <> ?", new String[]{"0"}, null, null,
                yearColumn + " DESC, " + monthColumn + " DESC, " + dayColumn + " DESC, " + hourColumn + " DESC, " + minuteColumn + " DESC");

        ArrayList<String> entries = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Index 6 is the customer id column because of its place in the projection above;
                // indexes 0 to 5 follow the same order, so changing the projection means changing
                // every index in this loop.
                if (!ReservationDb.parseIdList(cursor.getString(6)).contains(customerId))
                    continue;
                Calendar cal = Calendar.getInstance();
                // The stored month goes straight into Calendar.set, whose months are 0-based, so
                // the table's month column is read as 0-based. Seconds are zeroed; only the date
                // part of cal is formatted.
                cal.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4), 0);
                String title = cursor.getString(5);
                // The time is formatted from the raw hour and minute columns rather than from cal.
                // A null or empty title adds nothing, and any other title adds a second line.
                entries.add(DateFormatter.formatDate(this, cal) + "  " + DateFormatter.formatTime(this, cursor.getInt(3), cursor.getInt(4))
                        + (title == null || title.isEmpty() ? "" : "\n" + title));
            }
            // Closed once all rows are read; entries already holds the formatted strings, so the
            // list no longer needs the cursor.
            cursor.close();
        }
        ((ListView) findViewById(R.id.cl_list)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));

        findViewById(R.id.cl_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the helper that onCreate opened.
        database.close();
    }
}
