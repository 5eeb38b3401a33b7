/*
 * Reads the appointment row's resource id list on a new thread, looks up each servant's first name
 * and name, and posts the joined text back through the given handler. Each refresh takes a new
 * number from generation. The posted runnable applies the text only if no later refresh or stop
 * has raised the counter, so the results of slower, older runs are dropped. The constructor starts
 * the first run at once.
 */
package app.reservations.cache;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

/**
 * Background task that fills a TextView with the names of the servants assigned to an
 * appointment row (the ids ResourcePicker stores in the row's resource column). A newer refresh
 * or stop() drops the result of a run still going.
 */
public class LocationTask {

    /** Counts the runs; a run posts its text only while it is the latest one. */
    private volatile int generation = 0;

    public LocationTask(Activity activity, DatabaseHelper db, Handler handler, Handler.Callback onDone, TextView target, long rowId, boolean keepVisible) {
        refresh(activity, db, handler, onDone, target, rowId, keepVisible);
    }

    /**
     * Loads the names again for rowId and shows them in target. With keepVisible false the view
     * is hidden when the row has no servants. onDone (may be null) is called after the text is set.
     */
    public void refresh(final Activity activity, final DatabaseHelper db, final Handler handler, final Handler.Callback onDone,
                        final TextView target, final long rowId, final boolean keepVisible) {
        // The run number is taken on the calling thread before the thread starts; for example, two
        // quick refreshes take 1 and 2, and only run 2 updates target.
        final int run = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database is read on the worker thread. The text is applied on the handler's
                // thread, which must be the one that owns target.
                final String names = loadNames(activity, db, rowId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The check runs on the handler's thread just before applying, so a stop()
                        // made there earlier still cancels this result.
                        if (run != generation || target == null) return;
                        target.setText(names);
                        // With keepVisible true, visibility is left as it is, even for empty text.
                        if (!keepVisible) target.setVisibility(names.isEmpty() ? View.GONE : View.VISIBLE);
                        if (onDone != null) onDone.handleMessage(Message.obtain());
                    }
                });
            }
        }).start();
    }

    /** Drops the result of the run still going. */
    public void stop() {
        generation++;
    }

    private static String loadNames(Activity activity, DatabaseHelper db, long rowId) {
        SQLiteDatabase database = db.getReadableDatabase();
        ArrayList<Long> ids = new ArrayList<>();
        Cursor row = database.query(activity.getString(R.string.db_table_appointment),
                new String[]{activity.getString(R.string.db_column_appointment_resource_ids)},
                "_id = ?", new String[]{"" + rowId}, null, null, null);
        if (row != null) {
            // A missing appointment row leaves ids empty, and the result is an empty string.
            if (row.moveToFirst()) ids.addAll(ReservationDb.parseIdList(row.getString(0)));
            row.close();
        }
        StringBuilder names = new StringBuilder();
        for (Long id : ids) {
            Cursor servant = database.query(activity.getString(R.string.LOCATION_TABLE_NAME),
                    new String[]{activity.getString(R.string.db_column_servant_first_name), activity.getString(R.string.db_column_servant_name)},
                    "_id = ?", new String[]{"" + id}, null, null, null);
            // An id with no servant row adds nothing, not even a separator.
            if (servant == null) continue;
            if (servant.moveToFirst()) {
                // The separator goes before every name except the first; for example, two found
                // servants give "A B, C D".
                if (names.length() > 0) names.append(", ");
                names.append(servant.getString(0)).append(" ").append(servant.getString(1));
            }
            servant.close();
        }
        // trim removes outer spaces, such as the one left when the first servant has an empty
        // first name.
        return names.toString().trim();
    }
}
