/*
 * Builds an AlertDialog around a single-line EditText and reports the pressed button to the
 * callback, which is called directly from the click listener.
 */
package app.reservations.cache;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import gmin.app.reservations.hr2g.free.R;

/**
 * Asks for one line of text. The callback gets arg1 = R.id.btnActionAccept and obj = the typed
 * text on OK, or arg1 = R.id.btnBack on cancel.
 */
public class InputDialog {

	public static void show(Activity activity, View anchor, String title, String initialText, final Handler.Callback callback) {
		final EditText input = new EditText(activity);
		input.setSingleLine(true);
		if (initialText != null) {
			input.setText(initialText);
			// Puts the cursor after the preset text, so typing appends to it.
			input.setSelection(initialText.length());
		}
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = Message.obtain();
						msg.arg1 = R.id.btnActionAccept;
						// The text is passed on as typed, without trimming; FileMenuDialog trims
						// it itself.
						msg.obj = input.getText().toString();
						callback.handleMessage(msg);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = Message.obtain();
						msg.arg1 = R.id.btnBack;
						callback.handleMessage(msg);
					}
				})
				.show();
	}
}
