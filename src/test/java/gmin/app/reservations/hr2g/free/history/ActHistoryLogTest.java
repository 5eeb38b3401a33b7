/*
 * Tests the history screen opened by the main screen's menu item 4, using HistoryRecordTest's
 * helpers to create and save records. The first test saves records from today, two months ago and
 * two years ago, then steps the period button and the search field and checks which titles the
 * RecyclerView shows. The second test long presses a row, deletes its record and checks the
 * records table. It then taps the remaining row to open ActEditHistoryEntry with that record's id
 * and checks the texts and the map intent there. titles reads only the list's child views, which
 * is why the tall screen matters.
 */
package gmin.app.reservations.hr2g.free.history;

import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.idle;
import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.save;
import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.saveWithPlace;
import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.startNew;
import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ReservationDataLoader;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.Screens;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Tall enough for every row to be laid out.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class ActHistoryLogTest {

    @Test
    public void listsTheRecordsOfThePeriodAndTheSearchText() {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        // Every record starts at 10:00 today, moved by the given amount of the given field.
        saveAt(main, Calendar.MONTH, 0, "Today visit");
        saveAt(main, Calendar.MONTH, -2, "Spring visit");
        saveAt(main, Calendar.YEAR, -2, "Old visit");
        ActHistoryLog history = open(main);

        // The period button steps from a month (the default) to a year, all, and today.
        assertEquals("Today visit", titles(history));
        // The first press widens the period from a month to a year, so the record from two months
        // ago appears but the one from two years ago does not.
        history.findViewById(R.id.act_list_log_period).performClick();
        // Lets the list reload before its rows are read.
        idle();
        assertEquals("Today visit,Spring visit", titles(history));
        history.findViewById(R.id.act_list_log_period).performClick();
        idle();
        assertEquals("Today visit,Spring visit,Old visit", titles(history));
        ((EditText) history.findViewById(R.id.act_list_log_search_text)).setText("OLD");
        // "OLD" matches "Old visit", so the search ignores case.
        idle();
        assertEquals("Old visit", titles(history));
        ((EditText) history.findViewById(R.id.act_list_log_search_text)).setText("");
        // With the search cleared, a third press moves to today, which leaves only today's record.
        history.findViewById(R.id.act_list_log_period).performClick();
        idle();
        assertEquals("Today visit", titles(history));
    }

    @Test
    public void longPressSelectsForDeleteAndATapOpensTheFilledEntry() throws Exception {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        // The dentist record is saved at 10:00 today with 7L, and the same 7L is passed to
        // buildRideSummaryText below to build the expected summary.
        long dentist = saveWithPlace(main, today(10), "Dentist", 7L);
        // Five hours before 10:00 makes the haircut older, so its rows come after the dentist's.
        saveAt(main, Calendar.HOUR_OF_DAY, -5, "Haircut");
        ActHistoryLog history = open(main);
        RecyclerView list = history.findViewById(R.id.act_list_log_list);
        assertEquals("Dentist,Haircut", titles(history));

        // Rows are newest first: the dentist's finish and start, then the haircut's.
        touch(list.getChildAt(2), 800);
        // Holding row 2, the haircut's finish row, for 800 ms selects it. The search row is hidden
        // while a row is selected, and Delete removes the haircut record.
        assertEquals(View.GONE, history.findViewById(R.id.list_row_search).getVisibility());
        history.findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals("Dentist", titles(history));
        // Only the dentist record is left in the records table.
        assertEquals(1, Screens.count(main, R.string.db_table_records, null));

        // A press with no hold on row 0, the dentist's finish row, counts as a tap and starts the
        // entry screen.
        touch(list.getChildAt(0), 0);
        Intent opened = shadowOf(history).getNextStartedActivity();
        // The "id" extra is the record id that saveWithPlace returned.
        assertEquals(dentist, opened.getLongExtra("id", -1));
        ActEditHistoryEntry entry = Robolectric.buildActivity(ActEditHistoryEntry.class, opened).setup().get();
        String texts = Screens.texts(entry.getWindow().getDecorView());
        // The entry screen must show the title, the note, the address and the ride summary built
        // for 7L.
        for (String shown : new String[]{"Dentist", "Bring the file", "Main St 1", ReservationDataLoader.buildRideSummaryText(main, new DatabaseHelper(main), 7L, 2)})
            assertTrue(texts, texts.contains(shown));
        // The location button starts MapItemLocationAct with the place's coordinates as extras.
        entry.findViewById(R.id.btnShowLocl).performClick();
        Intent map = shadowOf(entry).getNextStartedActivity();
        assertEquals(MapItemLocationAct.class.getName(), map.getComponent().getClassName());
        // A delta of 0 requires the exact stored value.
        assertEquals(45.5, map.getDoubleExtra("lat", 0), 0);
        assertEquals(9.25, map.getDoubleExtra("lng", 0), 0);
    }

    private static void saveAt(Activity main, int field, int amount, String title) {
        Calendar start = today(10);
        // A negative amount moves the start back, for example MONTH -2 gives 10:00 two months ago.
        start.add(field, amount);
        save(startNew(main, start, title, 2L));
    }

    /** The history screen, as the main screen's menu starts it. */
    private static ActHistoryLog open(CsAppMl21Activity main) {
        // Menu item 4 starts the history screen, and its intent is taken from the main activity's
        // shadow.
        shadowOf(main).clickMenuItem(4);
        ActHistoryLog history = Robolectric.buildActivity(ActHistoryLog.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the list load its rows before it is returned.
        idle();
        return history;
    }

    /** The titles the rows show, each once, in row order. */
    private static String titles(ActHistoryLog history) {
        RecyclerView list = history.findViewById(R.id.act_list_log_list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = ((TextView) list.getChildAt(i).findViewById(R.id.row_desc)).getText().toString();
            // Each record fills two rows, so titles are deduplicated. Wrapping in commas matches
            // whole titles only, so "Dentist" is skipped once added, but a shorter title such as
            // "Den" would not match it.
            if (!("," + titles + ",").contains("," + title + ","))
                titles.append(titles.length() == 0 ? "" : ",").append(title);
        }
        return titles.toString();
    }

    /** A press on a row held for the given time. */
    private static void touch(View row, long millis) throws InterruptedException {
        // Both events carry time 0, so how long the row was held can only come from the real time
        // slept between them.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Thread.sleep(millis);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs work posted by the release, such as starting a screen or refreshing the list.
        idle();
    }
}
