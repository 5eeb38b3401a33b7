/*
 * Builds a popup that lists the active servants as full-width buttons. Each button shows first
 * name and name and uses the drawable of its colour code. Rows are read straight from the servant
 * table and filtered to a nonzero active flag. Tapping a button closes the popup and posts the
 * servant id to the callback through a new Handler on the tapping thread's looper, so the callback
 * runs after the click returns rather than inside it.
 */
package app.reservations.cache;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import popup.PopupBuilder;

/**
 * Servant picker: one button per active servant, in its colour. The callback gets obj = the
 * chosen servant id as a Long.
 */
public abstract class ItemActionMenu {

    public static void show(Activity activity, View anchor, DatabaseHelper database, Handler.Callback callback) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, R.layout.popup_servant_list);
        View contentView = popupBuilder.getContentView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(activity.getString(R.string.servant_select_title));
        LinearLayout list = contentView.findViewById(R.id.servant_list_container);

        String firstNameColumn = activity.getString(R.string.db_column_servant_first_name);
        String nameColumn = activity.getString(R.string.db_column_servant_name);
        String colorColumn = activity.getString(R.string.db_column_servant_color_code);
        String activeColumn = activity.getString(R.string.db_column_servant_active_flag);
        Cursor cursor = database.getReadableDatabase().query(activity.getString(R.string.LOCATION_TABLE_NAME),
                new String[]{"_id", firstNameColumn, nameColumn, colorColumn}, activeColumn + " <> ?", new String[]{"0"}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Kept in a final local for each row, so every button's listener holds its own id.
                final long servantId = cursor.getLong(0);
                Button button = new Button(activity);
                button.setText(cursor.getString(1) + " " + cursor.getString(2));
                button.setTextColor(Color.WHITE);
                button.setBackgroundResource(DefaultValues.getBackgroundRes(activity, cursor.getInt(3)));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        popupWindow.dismiss();
                        Message msg = new Message();
                        // The buttons made here get no id, so arg1 carries View.NO_ID (-1); the
                        // servant id travels in obj.
                        msg.arg1 = clickedView.getId();
                        msg.obj = Long.valueOf(servantId);
                        // The Handler binds to the looper of the thread handling the click, so the
                        // callback is queued there and not run inside onClick.
                        new Handler(callback).sendMessage(msg);
                    }
                });
                list.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            cursor.close();
        }
        popupBuilder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
