/*
 * Builds list dialogs from parallel arrays of resource ids. show passes the map menu's own arrays,
 * and ActionDialog reuses the static showEntries with the map type arrays. The tapped row's index
 * selects an id, which is sent in a Message through a new Handler. The callback therefore runs on
 * a later pass of the clicking thread's looper, after the click listener has returned.
 */
package maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

/**
 * The map screens' menu. The chosen entry is sent to the callback as a Message whose arg1 is the
 * entry's id.
 */
public class MenuDialog {

    /**
     * Parallel with ENTRY_LABELS by index; the row at index i reports ENTRY_IDS[i].
     */
    private static final int[] ENTRY_IDS = {
            R.id.menuItemMapType,
            R.id.menuItemZoom13,
            R.id.menuItemZoom15,
            R.id.menuItemZoom18,
            R.id.topActivityLinearLayoutResolution,
            R.id.menuItemShareLocation
    };

    private static final int[] ENTRY_LABELS = {
            R.string.mapMenuMapType,
            R.string.mapMenuZoom13,
            R.string.mapMenuZoom15,
            R.string.mapMenuZoom18,
            R.string.mapMenuScale,
            R.string.mapMenuShare
    };

    public void show(Activity activity, Handler.Callback callback) {
        showEntries(activity, ENTRY_IDS, ENTRY_LABELS, callback);
    }

    /** A list dialog of the labels; the chosen entry's id goes to the callback as arg1. */
    static void showEntries(Activity activity, final int[] entryIds, int[] entryLabels, final Handler.Callback callback) {
        // The dialog's length comes from entryLabels; entryIds must be at least as long, since the
        // tapped index reads it.
        CharSequence[] labels = new CharSequence[entryLabels.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = activity.getString(entryLabels[i]);
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed before the message is sent, so the callback never
                        // runs with it still open.
                        dialog.dismiss();
                        // Only arg1 is set, so callbacks tell entries apart by arg1 alone. Tapping
                        // the third row of the map menu sends R.id.menuItemZoom15.
                        Message message = new Message();
                        message.arg1 = entryIds[which];
                        // A Handler built without a Looper binds to the current thread's looper,
                        // so handleMessage runs later, not inside onClick.
                        new Handler(callback).sendMessage(message);
                    }
                })
                .show();
    }
}
