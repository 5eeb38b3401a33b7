/*
 * Shows a two-item menu for a file or folder. Item 0 asks for a new name through InputDialog and
 * renames the entry inside its own parent folder. Item 1 asks for confirmation, then deletes the
 * entry and everything under it. The caller's callback is called directly, on the dialog's thread,
 * only after a rename that succeeded or after a confirmed delete.
 */
package app.reservations.cache;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.hr2g.free.R;

import java.io.File;

/**
 * Rename or delete one file or folder. The callback gets arg1 = 1 after the entry was changed.
 */
public class FileMenuDialog {

	public static void show(final Activity activity, final File entry, final Handler.Callback callback) {
		String[] items = {activity.getString(R.string.file_menu_rename), activity.getString(R.string.file_menu_delete)};
		new AlertDialog.Builder(activity)
				.setTitle(entry.getName())
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							rename(activity, entry, callback);
						else
							confirmDelete(activity, entry, callback);
					}
				})
				.show();
	}

	private static void rename(Activity activity, final File entry, final Handler.Callback callback) {
		InputDialog.show(activity, null, activity.getString(R.string.file_menu_rename), entry.getName(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Only an OK press with text goes on. Cancel arrives with arg1 = R.id.btnBack and
				// no obj.
				if (msg.arg1 != R.id.btnActionAccept || !(msg.obj instanceof String))
					return false;
				String name = ((String) msg.obj).trim();
				// Blank names and the unchanged name are ignored and fire no callback; for
				// example, " a.txt " on entry a.txt trims to a.txt and stops here.
				if (name.isEmpty() || name.equals(entry.getName()))
					return false;
				// The new file stays in the same parent folder. If renameTo returns false, the
				// callback is not called.
				if (entry.renameTo(new File(entry.getParentFile(), name)))
					changed(callback);
				return false;
			}
		});
	}

	private static void confirmDelete(Activity activity, final File entry, final Handler.Callback callback) {
		new AlertDialog.Builder(activity)
				.setTitle(entry.getName())
				.setMessage(activity.getString(R.string.file_menu_delete) + " ?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The callback fires after the walk whether or not every file was removed,
						// because the delete results are not read.
						deleteTree(entry);
						changed(callback);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Works depth first, so children go before their folder, which must be empty to delete.
	 * listFiles returns null for a plain file, and that ends the recursion.
	 */
	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		f.delete();
	}

	private static void changed(Handler.Callback callback) {
		Message msg = Message.obtain();
		msg.arg1 = 1;
		callback.handleMessage(msg);
	}
}
