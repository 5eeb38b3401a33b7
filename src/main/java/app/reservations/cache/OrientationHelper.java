/*
 * Pins an activity to whichever of the four fixed orientations it currently shows, and later
 * releases that pin. lockCurrentOrientation compares the configuration's portrait or landscape
 * value with the display rotation to tell devices whose natural orientation is landscape from
 * ordinary ones, then maps the rotation to a requested orientation. unlockOrientation hands
 * control back to the system. Any exception in either method is swallowed, leaving the orientation
 * as it was.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public abstract class OrientationHelper {

    public static void lockCurrentOrientation(Activity activity) {
        try {
            Configuration configuration;
            int rotation;

            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            configuration = activity.getResources().getConfiguration();
            rotation = windowManager.getDefaultDisplay().getRotation();
            int orientation = configuration.orientation;
            // Device whose natural orientation is landscape
            if ((orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
                if (rotation == Surface.ROTATION_0) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (rotation == Surface.ROTATION_90) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else if (rotation == Surface.ROTATION_180) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else if (rotation == Surface.ROTATION_270) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else if (rotation == Surface.ROTATION_0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (rotation == Surface.ROTATION_90) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (rotation == Surface.ROTATION_180) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (rotation == Surface.ROTATION_270) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Pairs with lockCurrentOrientation; it clears any requested orientation, whether it was set
     * here or elsewhere.
     */
    public static void unlockOrientation(Activity activity) {
        try {
            // SCREEN_ORIENTATION_UNSPECIFIED gives orientation back to the system.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception ignored) {
        }
    }
}
