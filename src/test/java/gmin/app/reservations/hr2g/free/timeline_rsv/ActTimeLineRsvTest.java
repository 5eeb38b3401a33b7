/*
 * A Robolectric test follows a customer's timeline screen from end to end. It saves two history
 * records for different customers, opens the first from the appointment screen, and starts
 * ActTimeLineRsv from that customer's popup. It then expands a row, opens the record's edit
 * screen, and adds a closing comment. Robolectric does not pass activity results between
 * activities, so each result code is handed back by hand with receiveResult, inner screen first.
 * The idle, save, startNew and today helpers come from HistoryRecordTest.
 */
package gmin.app.reservations.hr2g.free.timeline_rsv;

import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.idle;
import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.save;
import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.startNew;
import static gmin.app.reservations.hr2g.free.history.HistoryRecordTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ReservationDataLoader;
import gmin.app.reservations.hr2g.free.AddAppointmentActivity;
import gmin.app.reservations.hr2g.free.CsAppMl21Activity;
import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.Screens;
import gmin.app.reservations.hr2g.free.history.ActEditHistoryEntry;
import gmin.app.reservations.hr2g.free.history.DlgAddHistClosingComment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActTimeLineRsvTest {

    @Test
    public void customerTimelineListsItsRecordsExpandsOpensAndKeepsThem() {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        // Only the Dentist record's id is kept. It belongs to customer 7, whose timeline is
        // checked; the Haircut record for customer 2 is there only to be left out.
        long dentist = save(startNew(main, today(9), "Dentist", 7L));
        save(startNew(main, today(9), "Haircut", 2L));

        // The customer's popup in the appointment screen starts the timeline.
        AddAppointmentActivity add = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(main, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(dentist))).setup().get();
        ((View) add.findViewById(R.id.customer_scroller).findViewWithTag(7L).getParent()).performClick();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_timeline).performClick();
        idle();
        Intent started = shadowOf(add).getNextStartedActivity();
        assertEquals(ActTimeLineRsv.class.getName(), started.getComponent().getClassName());
        ActTimeLineRsv timeline = Robolectric.buildActivity(ActTimeLineRsv.class, started).setup().get();
        idle();
        RecyclerView list = timeline.findViewById(R.id.act_timeline_list);
        // The single Dentist record gives two items. The one at index 1 is used below as its
        // finish row.
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(list).contains("Dentist"));
        assertFalse(Screens.texts(list).contains("Haircut"));

        // The finish row expands into the record's details, its customer by name.
        list.getChildAt(1).findViewById(R.id.timeline_row_header).performClick();
        idle();
        // The child is fetched again after idle rather than reused, since expanding the row can
        // rebind it.
        View finish = list.getChildAt(1);
        assertEquals(View.VISIBLE, finish.findViewById(R.id.timeline_row_details).getVisibility());
        // The expected summary is built by the same loader the app uses, so the test does not fix
        // its wording.
        assertTrue(Screens.texts(finish).contains(ReservationDataLoader.buildRideSummaryText(main, new DatabaseHelper(main), 7L, 2)));

        // Its edit button opens the record; a closing comment saved there shows on return, and the
        // record, its customers now stored by name, stays in the timeline.
        finish.findViewById(R.id.timeline_row_edit).performClick();
        Intent open = shadowOf(timeline).getNextStartedActivity();
        // The edit button passes the record's id under "id".
        assertEquals(dentist, open.getLongExtra("id", -1));
        ActEditHistoryEntry entry = Robolectric.buildActivity(ActEditHistoryEntry.class, open).setup().get();
        entry.findViewById(R.id.act_edit_history_comment).performClick();
        Intent commentIntent = shadowOf(entry).getNextStartedActivity();
        DlgAddHistClosingComment comment = Robolectric.buildActivity(DlgAddHistClosingComment.class, commentIntent).setup().get();
        ((EditText) comment.findViewById(R.id.dlg_add_hist_closing_comment_edittext)).setText("Went well");
        comment.findViewById(R.id.dlg_add_hist_closing_comment_button_si).performClick();
        // The dialog's result code is delivered to the entry screen by hand, with no data intent.
        shadowOf(entry).receiveResult(commentIntent, shadowOf(comment).getResultCode(), null);
        entry.findViewById(R.id.btnClose).performClick();
        // The entry screen's result goes back to the timeline in the same way, and the timeline is
        // then expected to reload.
        shadowOf(timeline).receiveResult(open, shadowOf(entry).getResultCode(), null);
        idle();

        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(list).contains("Went well"));
    }
}
