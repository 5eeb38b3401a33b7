package maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

/**
 * Map type chooser: the four map types and the brightness panel. The chosen entry is sent to the
 * callback as a Message whose arg1 is the entry's id.
 */
public abstract class ActionDialog {

    private static final int[] ENTRY_IDS = {
            R.id.AlrertDialogButtonMapTypeDrawn,
            R.id.AlrertDialogButtonMapTypeCycled,
            R.id.AlrertDialogButtonMapTypeTransport,
            R.id.AlrertDialogButtonMapTypeReference,
            R.id.AlrertDialogButtonMapBrightnessMenu
    };

    private static final int[] ENTRY_LABELS = {
            R.string.mapTypeDrawn,
            R.string.mapTypeCycled,
            R.string.mapTypeTransport,
            R.string.mapTypeReference,
            R.string.mapBrightness
    };

    public static void show(Activity activity, final Handler.Callback callback) {
        CharSequence[] labels = new CharSequence[ENTRY_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = activity.getString(ENTRY_LABELS[i]);
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Message message = new Message();
                        message.arg1 = ENTRY_IDS[which];
                        new Handler(callback).sendMessage(message);
                    }
                })
                .show();
    }
}
