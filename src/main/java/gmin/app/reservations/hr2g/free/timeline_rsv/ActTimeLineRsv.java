/*
 * Shows a time-ordered timeline of reservations in a RecyclerView, optionally limited to the
 * customer in the "pi" extra. reload reads every reservation id through ReservationRepository and
 * loads each record's values. A record that passes the customer filter adds one TimelineItem for
 * its start and one for its finish when those times are set. The items are then sorted ascending
 * by time and the adapter is notified. The items list is shared with TimelineAdapter and is
 * refilled in place, so onCreate must create the adapter before the first reload. A
 * REQUEST_EDIT_ENTRY result of RESULT_OK runs reload again.
 */
package gmin.app.reservations.hr2g.free.timeline_rsv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.ReservationDataLoader;
import app.reservations.cache.ReservationRepository;
import app.reservations.cache.ThemeUtils;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

import timeline.TimelineAdapter;
import timeline.TimelineItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Timeline of the reservations: a start row and, once finished, a detailed finish row each, in
 * time order. With "pi" (customer id) only reservations listing that customer are shown.
 */
public class ActTimeLineRsv extends Activity {

	/**
	 * Matched in onActivityResult, where this code together with RESULT_OK refreshes the list.
	 */
	static final int REQUEST_EDIT_ENTRY = 9301;

	private final Activity activity = this;
	private DatabaseHelper dbHelper;
	/**
	 * Passed by reference to the adapter and never reassigned; reload only clears and refills it.
	 */
	private final ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
	private TimelineAdapter adapter;

	void reload() {
		long customerId = getIntent().getLongExtra("pi", -1);
		// Mode 2 text of the customer, compared below against the newline-separated lines of each
		// record's rides value.
		String customerName = ReservationDataLoader.buildRideSummaryText(activity, dbHelper, customerId, 2);
		items.clear();
		ArrayList<Long> records = ReservationRepository.listIds(activity, dbHelper);
		if (records != null) {
			for (long id : records) {
				ContentValues values = ReservationRepository.getValues(id, activity, dbHelper);
				if (values == null)
					continue;
				// An opened record holds its customers' names, a line each, instead of their ids.
				String rides = values.getAsString(getString(R.string.RReservation_rides_rs));
				// A record is kept when no customer was given (-1), when its rides value parses to
				// an id list holding the customer, or when one of its lines equals customerName
				// exactly. An empty customerName turns the name match off. For example, rides
				// "Anna Adams\nBen Brown" with customerName "Ben Brown" is kept through the name
				// match.
				if (customerId != -1 && !ReservationDb.parseIdList(rides).contains(customerId)
						&& (customerName.isEmpty() || !Arrays.asList(rides.split("\n")).contains(customerName)))
					continue;
				// -1 marks an unset time; a record with neither time adds no rows.
				long start = ReservationRepository.timeOf(values, getString(R.string.RAction_start_time));
				long finish = ReservationRepository.timeOf(values, getString(R.string.RAction_finish_time));
				if (start != -1)
					items.add(new TimelineItem(id, start, false));
				if (finish != -1)
					items.add(new TimelineItem(id, finish, true));
			}
		}
		// Collections.sort is stable, so equal times keep the order they were added in. A record
		// whose start and finish are equal therefore shows its start row first.
		Collections.sort(items, new Comparator<TimelineItem>() {
			@Override
			public int compare(TimelineItem a, TimelineItem b) {
				return Long.compare(a.timeMillis, b.timeMillis);
			}
		});
		// Relies on adapter being set; onCreate assigns it before its first call to reload.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_timeline_rsv);

		dbHelper = new DatabaseHelper(getApplicationContext());
		RecyclerView list = findViewById(R.id.act_timeline_list);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// The adapter receives the same list object, so a later reload shows up after
		// notifyDataSetChanged without a new adapter.
		adapter = new TimelineAdapter(this, dbHelper, items);
		list.setAdapter(adapter);
		reload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT_ENTRY && resultCode == RESULT_OK)
			reload();
	}

	@Override
	protected void onDestroy() {
		// Guards against onDestroy running when onCreate never reached the assignment.
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}
}
