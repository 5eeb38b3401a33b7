/*
 * Runs in one of two modes, chosen by whether the "cid" extra is present. Customer mode hides the
 * search bar and searches once at once. Text mode waits for the search key, the button or the
 * options popup. Every path goes through runSearch, which refills the shared results list. The
 * adapter draws each row with describe, which loads that booking's row for its title. A RESULT_OK
 * back from the editor runs the search again.
 */
package gmin.app.reservations.hr2g.free.srch2;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Calendar;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.FilterOptionsPopup;
import app.reservations.cache.SearchMode;
import booking.Booking;
import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

/**
 * Reservation search. With the extra "cid" (long customer id) it lists that customer's
 * reservations; without it, it is the text search over reservation titles and notes. Tapping a
 * hit opens the reservation for editing.
 */
public class SearchRsv_v2 extends ComponentActivity {

    private DatabaseHelper database;
    private final ArrayList<Booking> results = new ArrayList<>();
    private ArrayAdapter<Booking> adapter;
    /**
     * The -1 default is never searched with, because customer mode is chosen by the presence of
     * "cid", not by its value.
     */
    private long customerId = -1;
    /**
     * This holds the last submitted text, not the live field. A rerun from the popup searches with
     * it.
     */
    private String searchText = "";
    /** The popup's range button last tapped: from the first date (the default) or from today. */
    private int rangeOption = R.id.search_option_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_reservations);
        database = new DatabaseHelper(this);

        adapter = new ArrayAdapter<Booking>(this, android.R.layout.simple_list_item_1, results) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Booking booking = getItem(position);
                row.setText(describe(booking));
                // The group colour, faded so the text stays readable.
                row.setBackgroundColor((booking.color & 0x00FFFFFF) | 0x40000000);
                return row;
            }
        };
        ListView list = findViewById(R.id.searchResults);
        list.setAdapter(adapter);
        list.setEmptyView(findViewById(R.id.searchEmpty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchRsv_v2.this, AddAppointmentActivity.class);
                intent.putExtra("appointment_db_id", Long.valueOf(results.get(position).id));
                // onActivityResult does not check this request code; only the result code matters.
                startActivityForResult(intent, getResources().getInteger(R.integer.CodeAddApp));
            }
        });

        customerId = getIntent().getLongExtra("cid", -1);
        // Because the test is on presence, a caller passing -1 as "cid" still gets customer mode.
        if (getIntent().hasExtra("cid")) {
            findViewById(R.id.searchBar).setVisibility(View.GONE);
            runSearch();
            return;
        }

        final EditText input = findViewById(R.id.searchText);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false and get the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
                searchText = input.getText().toString().trim();
                runSearch();
                return true;
            }
        });
        findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText = input.getText().toString().trim();
                runSearch();
            }
        });
        // The popup's search options (in titles, in notes) are read by the text search; its two
        // range buttons send their own id, a checkbox change keeps the range.
        findViewById(R.id.searchOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FilterOptionsPopup().showOptionsPopup(SearchRsv_v2.this, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Any other message, such as a checkbox change, keeps rangeOption but
                        // still reruns the search.
                        if (msg.arg1 == R.id.search_option_1 || msg.arg1 == R.id.search_option_2) rangeOption = msg.arg1;
                        runSearch();
                        return true;
                    }
                }, null, null, true);
            }
        });
    }

    /**
     * Searches up to the last date the app handles (2100), from its first (1971) or, after "From
     * today", from today. The text search needs some text; its % and _ are escaped so they match
     * themselves.
     */
    private void runSearch() {
        Calendar from = Calendar.getInstance();
        // Under any other option, from keeps the current date and time of day.
        if (rangeOption == R.id.search_option_1) from.set(1971, Calendar.JANUARY, 1, 0, 0, 0);
        Calendar to = Calendar.getInstance();
        // Calendar.set with fields leaves MILLISECOND unchanged, so both ends carry the current
        // instant's milliseconds.
        to.set(2100, Calendar.DECEMBER, 31, 23, 59, 0);

        ArrayList found;
        if (getIntent().hasExtra("cid")) {
            found = ReservationDb.search(this, database, SearchMode.BY_USER, null, customerId, from.getTimeInMillis(), to.getTimeInMillis());
        } else if (searchText.isEmpty()) {
            // Empty text gives no hits, which also clears any earlier results.
            found = new ArrayList();
        } else {
            // Backslashes are doubled first so the escapes added next are not doubled again:
            // 50%_a\b becomes 50\%\_a\\b.
            String pattern = searchText.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            found = ReservationDb.search(this, database, SearchMode.BY_TEXT, pattern, -1, from.getTimeInMillis(), to.getTimeInMillis());
        }
        results.clear();
        for (Object booking : found) {
            // ReservationDb.search returns a raw list, and each element is cast to Booking.
            results.add((Booking) booking);
        }
        adapter.notifyDataSetChanged();
    }

    private String describe(Booking booking) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(booking.startMillis);
        String text = DateFormatter.formatDateTime(this, start);
        // Every row drawn triggers its own database read for the title.
        ContentValues row = ReservationDb.loadById(booking.id, this, database);
        if (row != null) {
            String title = row.getAsString(getString(R.string.TABLE_BOOKING_COLUMN_TITLE));
            // A blank title leaves the row showing only the date and time.
            if (title != null && !title.trim().isEmpty()) text += "\n" + title.trim();
        }
        return text;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An edited or deleted reservation may no longer match.
        if (resultCode == RESULT_OK) runSearch();
    }

    @Override
    protected void onDestroy() {
        // The helper is closed when the screen is destroyed.
        if (database != null) database.close();
        super.onDestroy();
    }
}
