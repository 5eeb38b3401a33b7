package app.reservations.cache;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.WindowManager;

public abstract class OrientationHelper {

    /**
     * Pins the activity to its current orientation, and any exception is swallowed. A
     * natural-landscape device maps ROTATION_0 to landscape (0), 90 to reverse portrait (9), 180
     * to reverse landscape (8) and 270 to portrait (1).
     */
    public static void lockCurrentOrientation(Activity activity) {
        try {
            Configuration configuration;
            int rotation;

            WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService("window");
            configuration = activity.getResources().getConfiguration();
            rotation = windowManager.getDefaultDisplay().getRotation();
            int orientation = configuration.orientation;
            // Device whose natural orientation is landscape
            if ((orientation == 2 && (rotation == 0 || rotation == 2)) || (orientation == 1 && (rotation == 1 || rotation == 3))) {
                if (rotation == 0) {
                    activity.setRequestedOrientation(0);
                } else if (rotation == 1) {
                    activity.setRequestedOrientation(9);
                } else if (rotation == 2) {
                    activity.setRequestedOrientation(8);
                } else if (rotation == 3) {
                    activity.setRequestedOrientation(1);
                }
            } else if (rotation == 0) {
                activity.setRequestedOrientation(1);
            } else if (rotation == 1) {
                activity.setRequestedOrientation(0);
            } else if (rotation == 2) {
                activity.setRequestedOrientation(9);
            } else if (rotation == 3) {
                activity.setRequestedOrientation(8);
            }
        } catch (Exception ignored) {
        }
    }

    public static void unlockOrientation(Activity activity) {
        try {
            // -1 is SCREEN_ORIENTATION_UNSPECIFIED, which gives orientation back to the system.
            activity.setRequestedOrientation(-1);
        } catch (Exception ignored) {
        }
    }
}
