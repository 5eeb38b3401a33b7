/*
 * Shows one history entry and opens DlgAddHistClosingComment to edit its closing comment. The
 * details are filled in onStart, so they refresh when the dialog closes and show the saved
 * comment. A RESULT_OK from the dialog is passed on to this screen's caller, which uses it to
 * reload.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ThemeUtils;
import app.reservations.ui.ReservationDetailFiller;

import gmin.app.reservations.hr2g.free.R;

/**
 * Shows one history entry ("id") and lets its closing comment be edited. Returns RESULT_OK once
 * the comment was saved.
 */
public class ActEditHistoryEntry extends Activity {

	/**
	 * This code is matched in onActivityResult to recognise the comment dialog's answer.
	 */
	static final int REQUEST_COMMENT = 9302;

	private final Activity activity = this;
	private DatabaseHelper dbHelper;
	private long reservationId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_edit_history_entry);

		reservationId = getIntent().getLongExtra("id", -1);
		// With no id the screen ends before dbHelper is created, which is why onStart and
		// onDestroy check dbHelper for null.
		if (reservationId == -1) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		dbHelper = new DatabaseHelper(getApplicationContext());

		findViewById(R.id.act_edit_history_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, DlgAddHistClosingComment.class);
				intent.putExtra("id", reservationId);
				// The current theme mode is passed so the dialog can match it.
				intent.putExtra("md", ThemeUtils.getThemeMode(activity));
				startActivityForResult(intent, REQUEST_COMMENT);
			}
		});
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again after the comment dialog returns, so the details are re-read here.
		if (dbHelper != null)
			new ReservationDetailFiller().populate(activity, dbHelper, reservationId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This only records the result; the screen stays open. A dialog cancelled later does not
		// clear an earlier RESULT_OK.
		if (requestCode == REQUEST_COMMENT && resultCode == RESULT_OK)
			setResult(RESULT_OK);
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}
}
