/*
 * Opens the map type chooser by passing its two arrays to MenuDialog.showEntries, which builds the
 * list dialog and reports the tapped entry's id to the callback. The class holds only static data
 * and one static method; being abstract, it cannot be instantiated directly.
 */
package maps;

import android.app.Activity;
import android.os.Handler;

import gmin.app.reservations.hr2g.free.R;

/**
 * Map type chooser: the four map types and the brightness panel. The chosen entry is sent to the
 * callback as a Message whose arg1 is the entry's id.
 */
public abstract class ActionDialog {

    /**
     * Parallel with ENTRY_LABELS: the label at index i is shown for the id at index i, so both
     * arrays must keep the same length and order.
     */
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

    public static void show(Activity activity, Handler.Callback callback) {
        MenuDialog.showEntries(activity, ENTRY_IDS, ENTRY_LABELS, callback);
    }
}
