/*
 * Measures the volume that holds a path. getStorageInfo walks up to the nearest existing
 * directory, reads its StatFs figures, and formats them with Formatter into a localised "free of
 * total" summary. The result is an immutable StorageInfo whose details keep the path exactly as
 * given.
 */
package storage;

import android.app.Activity;
import android.os.StatFs;
import android.text.format.Formatter;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;

/**
 * Free and total space of the volume that holds a path.
 */
public class StorageInfoProvider {

	/**
	 * Immutable pair. details is the requested path, which may differ from the directory actually
	 * measured.
	 */
	public static class StorageInfo {
		private final String summary;
		private final String details;

		StorageInfo(String summary, String details) {
			this.summary = summary;
			this.details = details;
		}

		public String getSummary() {
			return summary;
		}

		public String getDetails() {
			return details;
		}
	}

	/**
	 * A path that does not exist yet is measured on its nearest existing parent.
	 */
	public StorageInfo getStorageInfo(Activity activity, String path) {
		File dir = new File(path);
		// For a path a/b/c where only a exists, c and b are skipped and a is measured.
		while (dir != null && !dir.exists())
			dir = dir.getParentFile();
		// Reached when no ancestor exists, for example for a relative path; the root directory is
		// measured instead.
		if (dir == null)
			dir = new File(File.separator);
		StatFs stat = new StatFs(dir.getAbsolutePath());
		// Available bytes are those usable by the app, which can be fewer than the free bytes of
		// the volume.
		String free = Formatter.formatFileSize(activity, stat.getAvailableBytes());
		String total = Formatter.formatFileSize(activity, stat.getTotalBytes());
		return new StorageInfo(activity.getString(R.string.storage_free_of_total, free, total), path);
	}
}
