/*
 * Builds a popup of checkboxes, one per active servant, for choosing which servants an appointment
 * row also uses. The row's current id list is read once into a list that every checkbox listener
 * shares. Each tick or untick edits that list, rewrites the whole comma-separated string into the
 * row, and then posts the onChanged callback to handler. Nothing is saved when the popup closes,
 * because the database already matches the boxes after every click.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

import popup.PopupBuilder;

import java.util.ArrayList;

/**
 * Lets the user tick the servants working on an appointment row besides its own servant. The
 * ticked ids are stored comma-separated in that row's resource column; every change is written
 * at once and reported through the callback.
 */
public class ResourcePicker {

    public void pick(Activity activity, View anchor, DatabaseHelper database, Handler handler, Handler.Callback onChanged, long ownerRowId) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, R.layout.popup_servant_list);
        View contentView = popupBuilder.getContentView();
        popupBuilder.setTitle(activity.getString(R.string.resource_select_title));
        LinearLayout list = contentView.findViewById(R.id.servant_list_container);

        // Read once and captured by every listener, so all writes go to this same column of the
        // row ownerRowId.
        final String resourceColumn = activity.getString(R.string.db_column_appointment_resource_ids);
        final ArrayList<Long> selected = new ArrayList<>();
        // Only the row whose _id is ownerRowId is read; if there is none, selected stays empty and
        // every box starts unticked.
        Cursor row = database.getReadableDatabase().query(activity.getString(R.string.db_table_appointment),
                new String[]{resourceColumn}, "_id = ?", new String[]{"" + ownerRowId}, null, null, null);
        if (row != null) {
            if (row.moveToFirst())
                selected.addAll(ReservationDb.parseIdList(row.getString(0)));
            row.close();
        }

        // Servants whose active flag is stored as 0 get no checkbox; any other value counts as
        // active.
        String activeColumn = activity.getString(R.string.db_column_servant_active_flag);
        Cursor cursor = database.getReadableDatabase().query(activity.getString(R.string.LOCATION_TABLE_NAME),
                new String[]{"_id", activity.getString(R.string.db_column_servant_first_name), activity.getString(R.string.db_column_servant_name)},
                activeColumn + " <> ?", new String[]{"0"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Boxed as a Long so that selected.remove below removes this id as an object
                // rather than by list index.
                final Long servantId = Long.valueOf(cursor.getLong(0));
                CheckBox box = new CheckBox(activity);
                box.setText(cursor.getString(1) + " " + cursor.getString(2));
                // Set before the listener is attached, so this initial state causes no database
                // write.
                box.setChecked(selected.contains(servantId));
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Removing first and adding back only when ticked moves a re-ticked id to
                        // the end: with [3, 7], unticking 3 gives [7] and ticking it again gives
                        // [7, 3], stored as "7,3".
                        selected.remove(servantId);
                        if (checked)
                            selected.add(servantId);
                        // Joins the ids with commas and no trailing separator; an empty selection
                        // is stored as an empty string.
                        String ids = "";
                        for (Long id : selected)
                            ids = ids.isEmpty() ? "" + id : ids + "," + id;
                        ContentValues values = new ContentValues();
                        values.put(resourceColumn, ids);
                        ReservationDb.updateById(ownerRowId, values, activity, database);
                        // The callback runs later on handler's thread, after the write above has
                        // finished, with an empty Message.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onChanged.handleMessage(new Message());
                            }
                        });
                    }
                });
                list.addView(box);
            }
            cursor.close();
        }
        popupBuilder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
