/*
 * Maps a permission kind to the Android permissions it needs, requests only those not yet granted,
 * and reads the result the activity receives. Request codes are the base plus the kind, so
 * handleResult recognises a contacts request by code 3889. Kinds other than 1, 2, 3 and 6 map to
 * no permissions, so requesting them returns false at once.
 */
package app.reservations.cache;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import gmin.app.reservations.hr2g.free.R;

/**
 * Runtime permissions by kind: 1 contacts, 2 location, 3 camera, 6 notifications. The request code
 * of a kind is 3888 + kind (notifications: 3894).
 */
public abstract class PermissionHelper {

    private static final int REQUEST_CODE_BASE = 3888;

    private static String[] permissionsOf(int kind) {
        switch (kind) {
            case 1: return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            case 2: return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            case 3: return new String[]{Manifest.permission.CAMERA};
            // Notifications need a runtime grant only from API 33 on. Below that the list is
            // empty, so requestPermission reports everything as granted.
            case 6: return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[]{Manifest.permission.POST_NOTIFICATIONS} : new String[0];
        }
        return new String[0];
    }

    /**
     * Asks for the permissions of kind that are not granted yet. True when the request dialog
     * was raised (the answer comes to the activity's onRequestPermissionsResult), false when all
     * are granted already.
     */
    public static boolean requestPermission(Activity activity, Handler handler, int kind) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissionsOf(kind))
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        // A kind that is partly granted asks only for the rest; for example, fine location granted
        // and coarse not asks for coarse alone.
        if (missing.isEmpty()) return false;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE_BASE + kind);
        return true;
    }

    /**
     * 0 when every asked permission was granted, else 1 (and the user is told it was refused). A
     * granted contacts request stores "Y" under SETTINGS_KEY_ACCESS_CONTACTS, which shows call and SMS.
     */
    public static int handleResult(final Activity activity, Handler handler, int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        // The setting is stored only on a full grant with request code 3889, the contacts kind.
        if (granted && requestCode == REQUEST_CODE_BASE + 1)
            DatabaseInitializer.setValue(activity, activity.getString(R.string.SETTINGS_KEY_ACCESS_CONTACTS), "Y");
        if (granted) return 0;
        // The toast is posted through the handler instead of being shown inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.permission_refused), Toast.LENGTH_LONG).show();
            }
        });
        return 1;
    }
}
