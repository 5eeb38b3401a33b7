/*
 * All listing goes through reload. It reads the filter mode from shared preferences and turns it
 * into a start time. It then walks every reservation from ReservationRepository, keeps those
 * matching the search text, and makes up to two entries per reservation. Finally it sorts newest
 * first and notifies the HistoryAdapter, which shares the items list. The period button, typing,
 * deleting and a RESULT_OK from ActEditHistoryEntry all call reload. The filter icon doubles as a
 * button that swaps the selection.
 */
package gmin.app.reservations.hr2g.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ReservationRepository;
import app.reservations.cache.ThemeUtils;
import app.reservations.ui.HistoryAdapter;
import app.reservations.ui.ReservationEntry;

import gmin.app.reservations.hr2g.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * History log: one row per started reservation and one per finished one, newest first, limited
 * to the period of the filter mode (1 today, 2 a week, 3 a month, 4 a year, 5 all) and to the
 * search text. A tap opens the entry; a long press selects it for deleting.
 */
public class ActHistoryLog extends Activity {

	/**
	 * This code is matched in onActivityResult to reload after an entry was changed.
	 */
	static final int REQUEST_EDIT_ENTRY = 9301;

	private final Activity activity = this;
	private DatabaseHelper dbHelper;
	/**
	 * The adapter holds this same list, so it is only cleared and refilled in place, never
	 * replaced.
	 */
	private final ArrayList<ReservationEntry> items = new ArrayList<ReservationEntry>();
	private HistoryAdapter adapter;

	/**
	 * Mode 3, one month, applies until the period button has stored a value.
	 */
	private int getFilterMode() {
		return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
				.getInt(getString(R.string.preference_filter_mode), 3);
	}

	private static String textOf(ContentValues values, String column) {
		String text = values.getAsString(column);
		return text == null ? "" : text;
	}

	/** Start of the period the filter mode shows, or -1 for no limit. */
	private long periodStart(int filterMode) {
		// Every period starts at midnight. Mode 1 keeps today's midnight unchanged.
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		switch (filterMode) {
			case 1:
				break;
			case 2:
				// On the 10th at any hour, this gives midnight of the 3rd.
				from.add(Calendar.DAY_OF_MONTH, -7);
				break;
			case 3:
				from.add(Calendar.MONTH, -1);
				break;
			case 4:
				from.add(Calendar.YEAR, -1);
				break;
			default:
				// Mode 5 and any unknown value mean no lower limit.
				return -1L;
		}
		return from.getTimeInMillis();
	}

	/**
	 * Icon colour per mode: 1 red, 2 yellow, 4 blue, 5 violet, and 3 or anything else green.
	 */
	private void showFilterIcon() {
		int attr;
		switch (getFilterMode()) {
			case 1: attr = R.attr.reservations_red; break;
			case 2: attr = R.attr.reservations_yellow; break;
			case 4: attr = R.attr.reservations_blue; break;
			case 5: attr = R.attr.reservations_violett; break;
			default: attr = R.attr.reservations_green;
		}
		ImageView filter = findViewById(R.id.act_list_log_filter);
		filter.setImageResource(ThemeUtils.resolveResourceId(activity, attr));
		filter.setBackgroundResource(ThemeUtils.resolveResourceId(activity, R.attr.rectangle_fill_empty));
		// While the icon shows the filter, clicks are turned off, so the selection-swap listener
		// set in onCreate does not fire.
		filter.setClickable(false);
	}

	void reload() {
		long from = periodStart(getFilterMode());
		// The text is trimmed and lower-cased. Empty text matches every reservation.
		String query = ((EditText) findViewById(R.id.act_list_log_search_text)).getText().toString().trim().toLowerCase();
		items.clear();
		ArrayList<Long> records = ReservationRepository.listIds(activity, dbHelper);
		if (records != null) {
			for (long id : records) {
				ContentValues values = ReservationRepository.getValues(id, activity, dbHelper);
				if (values == null)
					continue;
				String title = textOf(values, getString(R.string.RReservation_name));
				String subtitle = textOf(values, getString(R.string.RReservation_address1));
				// A reservation is kept when the text occurs, ignoring case, in either its name or
				// its first address line.
				if (!query.isEmpty() && !title.toLowerCase().contains(query) && !subtitle.toLowerCase().contains(query))
					continue;
				long start = ReservationRepository.timeOf(values, getString(R.string.RAction_start_time));
				long finish = ReservationRepository.timeOf(values, getString(R.string.RAction_finish_time));
				// Each time is checked against the period on its own. A reservation started last
				// year and finished today shows only its finish row under mode 1. The start row
				// passes 0 where the finish row passes the id.
				if (start != -1 && (from == -1 || start >= from))
					items.add(new ReservationEntry(id, 0, start, title, subtitle));
				if (finish != -1 && (from == -1 || finish >= from))
					items.add(new ReservationEntry(id, id, finish, title, subtitle));
			}
		}
		Collections.sort(items, new Comparator<ReservationEntry>() {
			@Override
			public int compare(ReservationEntry a, ReservationEntry b) {
				// Comparing b to a sorts newest first. Long.compare avoids the overflow that
				// subtracting the times could cause.
				return Long.compare(b.timeMillis, a.timeMillis);
			}
		});
		// The adapter must be notified after every refill, or it keeps showing stale rows.
		adapter.notifyDataSetChanged();
		findViewById(R.id.list_row_search).setVisibility(View.VISIBLE);
		showFilterIcon();
	}

	/** Opens the entry with its details and closing comment. */
	public void openEntry(long reservationId) {
		Intent intent = new Intent(activity, ActEditHistoryEntry.class);
		intent.putExtra("id", reservationId);
		startActivityForResult(intent, REQUEST_EDIT_ENTRY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_history_log);

		dbHelper = new DatabaseHelper(getApplicationContext());
		RecyclerView list = findViewById(R.id.act_list_log_list);
		list.setLayoutManager(new LinearLayoutManager(activity));
		adapter = new HistoryAdapter(this, dbHelper, items);
		list.setAdapter(adapter);

		// Clickable only while entries are selected: swaps the selection.
		findViewById(R.id.act_list_log_filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (ReservationEntry item : items)
					item.selected = !item.selected;
				adapter.notifyDataSetChanged();
				// If the swap leaves nothing selected, for example when everything was selected,
				// the icon goes back to showing the filter.
				if (!adapter.hasSelection())
					showFilterIcon();
			}
		});
		findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each selected id is deleted with its own statement from the records table before
				// the list is rebuilt.
				ArrayList selected = adapter.getSelectedIds();
				if (selected.isEmpty())
					return;
				for (Object id : selected)
					dbHelper.getWritableDatabase().delete(getString(R.string.db_table_records), "_id = ?", new String[]{"" + id});
				reload();
			}
		});
		findViewById(R.id.act_list_log_period).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles through the modes: 3 % 5 + 1 = 4, and 5 % 5 + 1 = 1.
				int next = getFilterMode() % 5 + 1;
				getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
						.putInt(getString(R.string.preference_filter_mode), next).apply();
				reload();
			}
		});
		((EditText) findViewById(R.id.act_list_log_search_text)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit of the search text re-reads all reservations.
				reload();
			}
		});
		// The first load comes last because reload needs adapter to be set.
		reload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a saved comment, reported as RESULT_OK, triggers a reload.
		if (requestCode == REQUEST_EDIT_ENTRY && resultCode == RESULT_OK)
			reload();
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}
}
