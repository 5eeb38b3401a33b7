package cache;

import android.app.Activity;

import gmin.app.reservations.hr2g.free.R;

/**
 * Theme and resource helpers shared by the screens.
 */
public abstract class ResourceHelper {

    /** Gives a screen the app's dialog look; call before setContentView. */
    public static void applyDialogTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme_Dialog);
    }
}
