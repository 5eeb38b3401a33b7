/*
 * Shows a confirmation dialog and, only on OK, hands the URL to an app that can view it.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Asks whether to open a web page, and opens it in the browser on OK.
 */
public class LinkOpener {

	public static void open(final Activity activity, String title, String message, final String url) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Uri.parse does not validate, so a bad URL shows up here as an
							// exception from startActivity and is ignored.
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
							// no browser installed
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
