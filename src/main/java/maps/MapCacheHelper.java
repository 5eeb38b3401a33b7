/*
 * Holds no state; each isExternal call checks the platform version, the storage state and the
 * permission afresh.
 */
package maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

/**
 * Tells where the app keeps its map tiles and data folder: on the shared external storage (the
 * osmdroid defaults) or in the app's own storage (StoragePaths).
 */
public class MapCacheHelper {

    /**
     * True when the shared external storage can be written: before Android 10, mounted, and with
     * the storage permission granted. Otherwise the app's own storage is used.
     */
    public boolean isExternal(Context context) {
        // The && chain stops at the first false test. From Android 10 (Q) on, the result is false
        // without reading the storage state or the permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
