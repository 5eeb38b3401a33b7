/*
 * Fills a reservation's detail screen from the values ReservationRepository returns for one id. A
 * finish time of -1 selects the first layout, which shows the start date, memo and two address
 * lines in the details view. Any other finish time selects the second, which fills name,
 * temperature, notes, rides, tags, addresses and a map button, and shows the warnings panel
 * instead. Most text fields are set and shown when non-empty, else cleared and hidden, so repeated
 * calls on the same screen leave no stale text in them.
 */
package app.reservations.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.ReservationRepository;
import app.reservations.cache.ReservationDataLoader;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.util.Calendar;

/**
 * Fills the detail screen for a specific reservation id.
 */
public class ReservationDetailFiller {

	/**
	 * Returns with the screen unchanged when the repository gives null.
	 */
	public void populate(final Activity activity, final DatabaseHelper store, long reservationId) {
		ContentValues values = ReservationRepository.getValues(reservationId, activity, store);
		if (values == null) {
			return;
		}

		Calendar c = Calendar.getInstance();
		// The calendar starts at the reservation time and is then overwritten by the start or
		// finish time of the chosen branch.
		c.setTimeInMillis(values.getAsLong(activity.getString(R.string.RReservation_rsvtn_time)));

		// A finish time of -1 picks the first layout; any other value picks the second.
		if (values.getAsLong(activity.getString(R.string.RAction_finish_time)) == -1) {
			// A start time of -1 leaves the date field as it was, neither filled nor hidden.
			if (values.getAsLong(activity.getString(R.string.RAction_start_time)) != -1) {
				c.setTimeInMillis(values.getAsLong(activity.getString(R.string.RAction_start_time)));
				String dateStr = DateFormatter.formatDateTime(activity, c);
				if (dateStr != null && !dateStr.isEmpty()) {
					((TextView)activity.findViewById(R.id.details_reservation_date)).setText(dateStr);
					((TextView)activity.findViewById(R.id.details_reservation_date)).setVisibility(View.VISIBLE);
				} else {
					((TextView)activity.findViewById(R.id.details_reservation_date)).setText("");
					((TextView)activity.findViewById(R.id.details_reservation_date)).setVisibility(View.GONE);
				}
			}

			// In this layout the memo goes into the third address field; the other layout puts it
			// in the notes field.
			String memo = values.getAsString(activity.getString(R.string.RReservation_memo));
			if (memo != null && !memo.isEmpty()) {
				((TextView)activity.findViewById(R.id.details_reservation_address3)).setText(memo);
				((TextView)activity.findViewById(R.id.details_reservation_address3)).setVisibility(View.VISIBLE);
			} else {
				((TextView)activity.findViewById(R.id.details_reservation_address3)).setText("");
				((TextView)activity.findViewById(R.id.details_reservation_address3)).setVisibility(View.GONE);
			}

			String address1 = values.getAsString(activity.getString(R.string.RReservation_address1));
			if (address1 != null && !address1.isEmpty()) {
				((TextView)activity.findViewById(R.id.details_reservation_address)).setText(address1);
				((TextView)activity.findViewById(R.id.details_reservation_address)).setVisibility(View.VISIBLE);
			} else {
				((TextView)activity.findViewById(R.id.details_reservation_address)).setText("");
				((TextView)activity.findViewById(R.id.details_reservation_address)).setVisibility(View.GONE);
			}

			String address2 = values.getAsString(activity.getString(R.string.RReservation_address2));
			if (address2 != null && !address2.isEmpty()) {
				((TextView)activity.findViewById(R.id.details_reservation_second_address)).setText(address2);
				((TextView)activity.findViewById(R.id.details_reservation_second_address)).setVisibility(View.VISIBLE);
			} else {
				((TextView)activity.findViewById(R.id.details_reservation_second_address)).setText("");
				((TextView)activity.findViewById(R.id.details_reservation_second_address)).setVisibility(View.GONE);
			}

			// This branch shows the details view and hides the warnings panel, and the other
			// branch does the reverse, so exactly one of them is visible after each call.
			activity.findViewById(R.id.details_reservation_warnings).setVisibility(View.GONE);
			activity.findViewById(R.id.details_reservation_view).setVisibility(View.VISIBLE);

		} else {
			String name = values.getAsString(activity.getString(R.string.RReservation_name));
			((TextView)activity.findViewById(R.id.details_reservation_name)).setText(name);

			c.setTimeInMillis(values.getAsLong(activity.getString(R.string.RAction_finish_time)));

			// Temperature is made visible even when null or empty, unlike the optional fields
			// around it.
			String temperature = values.getAsString(activity.getString(
					R.string.RReservation_temperature));
			((TextView)activity
					.findViewById(R.id.details_reservation_temperature))
					.setText(temperature);
			((TextView) activity
					.findViewById(R.id.details_reservation_temperature)).setVisibility(View.VISIBLE);

			String notes = values.getAsString(activity.getString(R.string.RReservation_memo));
			if (notes != null && !notes.isEmpty()) {
				((TextView)activity.findViewById(R.id.details_reservation_notes)).setText(notes);
				((TextView)activity.findViewById(R.id.details_reservation_notes)).setVisibility(View.VISIBLE);
			} else {
				((TextView)activity.findViewById(R.id.details_reservation_notes)).setText("");
				((TextView)activity.findViewById(R.id.details_reservation_notes)).setVisibility(View.GONE);
			}


			String rideIds = values.getAsString(activity.getString(R.string.RReservation_rides_rs));
			// The pattern accepts only digits and commas with an optional leading minus, such as
			// "12,15" or "-3". Such values are converted to ride names and written back, so a
			// later call that reads names skips the conversion. A stored value like "Bike, Kayak"
			// fails the pattern and is shown as stored.
			if (rideIds != null && rideIds.matches("-[0-9]+|-[0-9,]+|[0-9]+|[0-9,]+")) {
				// ids stored instead of names: convert them and save the names
				rideIds = ReservationDataLoader.buildRideSummaryList(activity, store,
						rideIds);
				ContentValues updatedEntries = new ContentValues();
				updatedEntries.put(activity.getString(R.string.RReservation_rides_rs), rideIds);
				ReservationRepository.updateValues(
						reservationId, updatedEntries, activity, store);
			}

			// The text shown is the converted names when conversion ran, else the stored string.
			if (rideIds != null && !rideIds.isEmpty()) {
				((TextView)activity.findViewById(R.id.details_reservation_rides))
						.setText(rideIds);
				activity.findViewById(R.id.details_reservation_rides).setVisibility(View.VISIBLE);
			} else {
				((TextView)activity
						.findViewById(R.id.details_reservation_rides)).setText("");
				activity.findViewById(R.id.details_reservation_rides).setVisibility(View.GONE);
			}

			String tags = values.getAsString(activity.getString(R.string.RReservation_tagsstr));
			if (tags != null && !tags.isEmpty()) {
				((TextView)activity.findViewById(R.id.details_reservation_tags)).setText(tags);
				activity.findViewById(R.id.details_reservation_tags).setVisibility(View.VISIBLE);
			} else {
				((TextView)activity
						.findViewById(R.id.details_reservation_tags)).setText("");
				activity.findViewById(R.id.details_reservation_tags).setVisibility(View.GONE);
			}

			String address1 = values.getAsString(activity.getString(R.string.RReservation_address1));
			if (address1 != null && !address1.isEmpty()) {
				((TextView)activity.findViewById(R.id.details_reservation_address1))
						.setText(address1);
				activity.findViewById(R.id.details_reservation_address1).setVisibility(View.VISIBLE);
			} else {
				((TextView)activity.findViewById(
						R.id.details_reservation_address1)).setText("");
				activity.findViewById(R.id.details_reservation_address1).setVisibility(View.GONE);
			}

			String address2 = values.getAsString(activity.getString(R.string.RReservation_address2));
			if (address2 != null && !address2.isEmpty()) {
				((TextView)activity.findViewById(R.id.details_reservation_address2))
						.setText(address2);
				activity.findViewById(R.id.details_reservation_address2).setVisibility(View.VISIBLE);
			} else {
				((TextView)activity.findViewById(
						R.id.details_reservation_address2)).setText("");
				activity.findViewById(R.id.details_reservation_address2).setVisibility(View.GONE);
			}

			// location button only when coordinates are set
			if (values.getAsDouble(activity.getString(R.string.P_LATITUDE)) != null
					&& values.getAsDouble(activity.getString(R.string.P_LONGITUDE)) != null
					&& (values.getAsDouble(activity.getString(R.string.P_LATITUDE)) != -1.0
					|| values.getAsDouble(activity.getString(R.string.P_LONGITUDE)) != -1.0)) {
				// Reached when both coordinates exist and not both are -1.0: latitude -1.0 with
				// longitude 20.5 shows the button, while -1.0 with -1.0 hides it.
				activity.findViewById(R.id.btnShowLocl).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The coordinates come from the values loaded in this call and are read
						// when the button is tapped; 9084 is the request code the result comes
						// back with.
						Intent showLocIntent = new Intent(activity, MapItemLocationAct.class);
						showLocIntent.putExtra("lat",
								values.getAsDouble(activity.getString(R.string.P_LATITUDE)));
						showLocIntent.putExtra("lng",
								values.getAsDouble(activity.getString(R.string.P_LONGITUDE)));
						activity.startActivityForResult(showLocIntent, 9084);
					}});

				activity.findViewById(R.id.btnShowLocl).setVisibility(View.VISIBLE);
			} else {
				activity.findViewById(R.id.btnShowLocl).setVisibility(View.GONE);
			}

			activity.findViewById(R.id.details_reservation_warnings).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.details_reservation_view).setVisibility(View.GONE);
		}
	}

}
