/*
 * Lets the user view and edit the closing comment of one reservation, whose id comes from the "id"
 * intent extra, and writes it back to the store. onCreate reads the extras, applies the theme
 * chosen by "md", inflates the layout and wires the button, or finishes with RESULT_CANCELED when
 * no id was passed. onStart then fills the views from the stored reservation. A click saves the
 * text field into the finished-comment column and finishes with RESULT_OK, and the DatabaseHelper
 * opened in onCreate is closed in onDestroy.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.ReservationRepository;
import app.reservations.cache.ThemeUtils;

import gmin.app.reservations.hr2g.free.R;

import java.util.Calendar;

public class DlgAddHistClosingComment extends Activity {

	private Activity activity = this;
	DatabaseHelper dbHelper = null;
	Handler handler = null;
	/**
	 * -1 marks "no reservation"; onCreate uses it as the default for a missing extra and refuses
	 * to continue with it.
	 */
	long reservationId = -1;
	/**
	 * Selects the dark or light theme in onCreate; light is used when the extra is absent.
	 */
	int mode = DlgAddHistClosingComment.MODE_LIGHT;
	
	static final int MODE_DARK = 0;
	static final int MODE_LIGHT = 1;
	
    /**
     * Acts only when the focused view is an EditText, so it does nothing while focus is elsewhere
     * or absent.
     */
    private void hideKeyboard() { 
    	if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText)
    		((InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).
    		hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
    
	/**
	 * The switch has only a default branch, so a click from any view id saves the comment.
	 */
	private void saveComment(int clickedViewId) {
		
		switch (clickedViewId) {
		default:
			// SAVE
			ContentValues values = new ContentValues();
			String comment = ((EditText)findViewById(R.id.dlg_add_hist_closing_comment_edittext)).getText().toString();
			if (comment == null) comment = "";
			values.put(activity.getString(R.string.data_column_rez_finished_comment),comment);
			// Only the finished-comment column is put in values, so no other column of the
			// reservation is touched.
			ReservationRepository.updateValues(reservationId, values, activity, dbHelper);
			hideKeyboard();
			setResult(RESULT_OK);
			finish();
			break;
		}
		
	}
	
	/**
	 * Leaves every view as inflated when the repository returns null for this id.
	 */
	private void loadComment() {
		
		ContentValues values = ReservationRepository.getValues(reservationId, activity, dbHelper);
		if (values == null) return;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(values.getAsLong(getString(R.string.data_column_rez_date)));
		((TextView)findViewById(R.id.dlg_add_hist_closing_comment_date_reservation)).
		setText(DateFormatter.formatDateTime(activity, calendar));

		// code stays empty when the column is null or empty, and in that case the requester view
		// is hidden instead of filled.
		String code = "";
		if (values.getAsString(activity.getString(R.string.data_column_rez_code)) != null)
			if (!values.getAsString(activity.getString(R.string.data_column_rez_code)).isEmpty())
				code =
						values.getAsString(activity.getString(R.string.data_column_rez_code));		

		if (!code.isEmpty())
			((TextView)findViewById(R.id.dlg_add_hist_closing_comment_richiedente)).setText(code);
		else
			findViewById(R.id.dlg_add_hist_closing_comment_richiedente).setVisibility(View.GONE);
		
		((EditText)findViewById(R.id.dlg_add_hist_closing_comment_edittext)).setText(
				values.getAsString(activity.getString(R.string.data_column_rez_finished_comment)));
		
		hideKeyboard();
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		reservationId = getIntent().getLongExtra("id", -1);
		mode = getIntent().getIntExtra("md", DlgAddHistClosingComment.MODE_LIGHT);

		if (mode == DlgAddHistClosingComment.MODE_DARK)
			ThemeUtils.applyDarkTheme(activity);
		else
			ThemeUtils.applyLightTheme(activity);

		// Has to come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_add_hist_closing_comment);
		if (reservationId == -1) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		dbHelper = new DatabaseHelper(getApplicationContext());
		handler = new Handler();

		// The whole requester row is hidden, whatever loadComment later does to the requester text
		// view inside it.
		findViewById(R.id.dlg_add_hist_closing_comment_richiedente_tr).setVisibility(View.GONE);
		((EditText)findViewById(R.id.dlg_add_hist_closing_comment_edittext)).setMinLines(4);
		
		findViewById(R.id.dlg_add_hist_closing_comment_button_si).setOnClickListener(
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveComment(v.getId());
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// dbHelper is still null when onCreate finished early for a missing id, hence the check.
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so the text field is reloaded from the database and unsaved edits
		// are replaced.
		loadComment();
	}

}
