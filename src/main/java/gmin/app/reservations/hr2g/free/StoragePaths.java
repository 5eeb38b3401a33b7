/*
 * Static helpers that resolve where the app keeps its files. getBasePath gives the single folder
 * in use, and getStorageList gives the candidate volumes a user could choose from. Both read
 * ContextCompat.getExternalFilesDirs, whose entries are null for volumes that are not available.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import app.reservations.cache.DatabaseInitializer;

/**
 * Paths of the app's own storage.
 */
public abstract class StoragePaths {

    /**
     * The app's data folder (map tiles go to its "tiles" subfolder): the path stored in the
     * settings, else the STORAGE_DIR folder in the first app-specific external files directory,
     * else in the internal files directory.
     */
    public static String getBasePath(Activity activity) {
        // A stored path is returned exactly as saved, untrimmed and without STORAGE_DIR appended.
        // A blank value counts as unset.
        String stored = DatabaseInitializer.getValue(activity, activity.getString(R.string.SETTINGS_KEY_STORAGE_PATH));
        if (stored != null && !stored.trim().isEmpty()) {
            return stored;
        }
        // Entry 0 is the primary external volume. It is null when that volume is unavailable,
        // which leads to the internal fallback.
        File home = ContextCompat.getExternalFilesDirs(activity, null)[0];
        if (home == null) {
            home = activity.getFilesDir();
        }
        return home.getAbsolutePath() + File.separator + activity.getString(R.string.STORAGE_DIR);
    }

    /**
     * The storage volumes the app can write to: volume name mapped to the app's folder on it and
     * its free space.
     */
    public static Map getStorageList(Activity activity) {
        Map<String, String> storages = new LinkedHashMap<>();
        StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
        File[] dirs = ContextCompat.getExternalFilesDirs(activity, null);
        for (int i = 0; i < dirs.length; i++) {
            File dir = dirs[i];
            // Skipped entries still advance i, so fallback names keep matching positions in the
            // array.
            if (dir == null) continue;
            String name = null;
            if (storageManager != null) {
                StorageVolume volume = storageManager.getStorageVolume(dir);
                if (volume != null) name = volume.getDescription(activity);
            }
            // With no description, a volume is named by its 1-based position, e.g. "#2". A second
            // volume with the same description at index 2 becomes "SD card #3".
            if (name == null || name.isEmpty()) name = "#" + (i + 1);
            if (storages.containsKey(name)) name = name + " #" + (i + 1);
            // The value pairs the path with readable free space, such as "…/files (1.2 GB)".
            storages.put(name, dir.getAbsolutePath() + " (" + Formatter.formatFileSize(activity, dir.getUsableSpace()) + ")");
        }
        return storages;
    }
}
