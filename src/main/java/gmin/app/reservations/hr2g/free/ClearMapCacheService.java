package gmin.app.reservations.hr2g.free;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.Formatter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

/**
 * Measures ("AGS") or erases ("AER") the map tile cache folder given in "FD", and stops on "AST".
 * Progress goes out as local broadcasts on "<package>.dc": "ds" the size text when measured, "ci"
 * the total bytes before erasing, "dc" the bytes erased so far, "df" when erasing is done.
 */
public class ClearMapCacheService extends Service {

	private volatile boolean stopped = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getAction() == null)
			return START_NOT_STICKY;
		if (intent.getAction().equals("AST")) {
			stopped = true;
			stopSelf();
			return START_NOT_STICKY;
		}
		final String path = intent.getStringExtra("FD");
		if (path == null || path.isEmpty())
			return START_NOT_STICKY;
		stopped = false;
		if (intent.getAction().equals("AGS")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					long size = sizeOf(new File(path));
					if (!stopped)
						send("ds", Formatter.formatFileSize(getApplicationContext(), size));
				}
			}).start();
		} else if (intent.getAction().equals("AER")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					File dir = new File(path);
					long total = sizeOf(dir);
					Intent start = new Intent(getPackageName() + ".dc");
					start.putExtra("ci", total);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(start);
					long[] done = {0L, 0L};
					File[] children = dir.listFiles();
					if (children != null)
						for (File child : children)
							erase(child, total, done);
					if (!stopped) {
						Intent finished = new Intent(getPackageName() + ".dc");
						finished.putExtra("df", true);
						LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(finished);
					}
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	private long sizeOf(File f) {
		if (stopped)
			return 0L;
		if (f.isFile())
			return f.length();
		long size = 0L;
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				size += sizeOf(child);
		return size;
	}

	/**
	 * done[0] counts the bytes erased, done[1] the count last reported; a report goes out at each
	 * further percent.
	 */
	private void erase(File f, long total, long[] done) {
		if (stopped)
			return;
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				erase(child, total, done);
		long length = f.isFile() ? f.length() : 0L;
		if (f.delete())
			done[0] += length;
		if (total > 0 && done[0] - done[1] >= total / 100) {
			done[1] = done[0];
			Intent progress = new Intent(getPackageName() + ".dc");
			progress.putExtra("dc", done[0]);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(progress);
		}
	}

	private void send(String key, String value) {
		Intent intent = new Intent(getPackageName() + ".dc");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
	}
}
