/*
 * Binds a list of ReservationEntry items to RecyclerView rows for the history log screen and turns
 * touches on those rows into opening or selecting entries. For each row, bindRow loads the
 * reservation's stored values through ReservationRepository and fills one of two layouts, then
 * sets colors and a touch listener. The finish layout, for linkedId above zero, shows date-time,
 * ride names and title. The start layout shows the date and title. A short tap opens the entry
 * through the activity. A press of 700 ms or more toggles the entry's selected flag, recolors the
 * row and switches the activity's filter button between a swap action and the current filter
 * color, while hasSelection and getSelectedIds read those flags back.
 */
package app.reservations.ui;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DateFormatter;
import app.reservations.cache.ThemeUtils;
import app.reservations.cache.ReservationRepository;
import app.reservations.cache.ReservationDataLoader;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;
import gmin.app.reservations.hr2g.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryAdapter extends RecyclerView.Adapter {
	private ActHistoryLog activity;
	private DatabaseHelper store;
	/**
	 * Static, so every instance reads the list given to the most recent constructor; the selected
	 * flags on its entries are the only selection state, read by hasSelection and getSelectedIds.
	 */
	private static ArrayList items;
	/**
	 * True after the last release was a long press; decides whether that release ends in
	 * filter-button updates or in opening the entry.
	 */
	private boolean selectionMode = false;

	// Holds the row layout of one history entry
	public static class RowHolder extends RecyclerView.ViewHolder {
		public LinearLayout rowView;

		public RowHolder(LinearLayout v) {
			super(v);
			rowView = v;
		}
	}

	// Provide a suitable constructor (depends on the kind of dataset)
	public HistoryAdapter(ActHistoryLog activity, DatabaseHelper store, ArrayList items) {
		this.activity = activity;
		this.store = store;
		this.items = items;
	}

	// Create new views (invoked by the layout manager)
	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent,
	                                    int viewType) {

		// create a new view
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// attachToRoot is false because RecyclerView adds the row to its parent itself; the
		// layout's root must be a LinearLayout for this cast and for RowHolder.
		LinearLayout v = (LinearLayout) inflater.inflate(R.layout.list_row, parent, false);

		return new RowHolder(v);
	}

	/**
	 * Unselected rows get the theme's separate color for each text field; selected rows get one
	 * shared selected color on every text field and a different background.
	 */
	private void applyRowColors(RowHolder holder, final int position) {
		if (((ReservationEntry) items.get(position)).selected == false) {
			((LinearLayout) holder.rowView).setBackgroundColor(0x112233);
			((TextView) holder.rowView.findViewById(R.id.row_info)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.value_text_color));
			((TextView) holder.rowView.findViewById(R.id.row_desc)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.title_text_color));
			((TextView) holder.rowView.findViewById(R.id.row_item2)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.value_text_color));
			((TextView) holder.rowView.findViewById(R.id.row_item3)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.date_text_color));
			((TextView) holder.rowView.findViewById(R.id.row_item4)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.date_text_color));
			((TextView) holder.rowView.findViewById(R.id.row_item2_2)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.rides_text_color));
			((TextView) holder.rowView.findViewById(R.id.row_city)).setTextColor(ThemeUtils.resolveColor(activity, R.attr.desc_text_color));
		} else {
			((LinearLayout) holder.rowView).setBackgroundColor(0x50B0B0B0);

			int []ids = new int[]{R.id.row_info, R.id.row_desc,
					R.id.row_city, R.id.row_item2, R.id.row_item3, R.id.row_item4, R.id.row_item2_2};
			for (int k = 0; k < ids.length; k++) {
				((TextView) holder.rowView.findViewById(ids[k])).setTextColor(ThemeUtils.resolveColor(activity, R.attr.selected_text_color));
			}
		}
	}

	/**
	 * Scans every entry and stops at the first selected one; an empty list gives false.
	 */
	public boolean hasSelection() {
		boolean selected = false;
		for (ReservationEntry item : (ArrayList<ReservationEntry>) items) {
			if (item.selected == true) {
				selected = true;
				break;
			}
		}
		return selected;
	}

	/**
	 * Shows the color of the saved filter mode on the filter button; an unset preference reads as
	 * 3, which picks the green attribute, and modes outside 1 to 5 give -1.
	 */
	private void updateFilterIcon() {
		int filterMode = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
				.getInt(activity.getString(R.string.preference_filter_mode), 3);

		int colId;
		switch (filterMode) {
			case 1:
				colId = R.attr.reservations_red;
				break;

			case 2:
				colId = R.attr.reservations_yellow;
				break;

			case 3:
				colId = R.attr.reservations_green;
				break;

			case 4:
				colId = R.attr.reservations_blue;
				break;

			case 5:
				colId = R.attr.reservations_violett;
				break;

			default:
				colId = -1;
		}

		((ImageView) activity.findViewById(R.id.act_list_log_filter)).setImageResource(
				ThemeUtils.resolveResourceId(activity, colId));
	}

	/**
	 * Collects the reservation ids of selected entries in list order; the list is empty when
	 * nothing is selected.
	 */
	public ArrayList getSelectedIds() {
		ArrayList ids = new ArrayList();
		for (ReservationEntry item : (ArrayList<ReservationEntry>) items) {
			if (item.selected == true) {
				ids.add(item.reservationId);
			}
		}
		return ids;
	}

	/**
	 * Visibilities are reset first because holders are recycled and the two branches below hide
	 * different fields; without this a row would keep fields hidden by an earlier bind.
	 */
	public void bindRow(final RowHolder holder, final int position) {
		((TextView) holder.rowView.findViewById(R.id.row_info)).setVisibility(View.VISIBLE);
		((TextView) holder.rowView.findViewById(R.id.row_desc)).setVisibility(View.VISIBLE);
		((TextView) holder.rowView.findViewById(R.id.row_item2)).setVisibility(View.VISIBLE);
		((TextView) holder.rowView.findViewById(R.id.row_item3)).setVisibility(View.GONE);
		((TextView) holder.rowView.findViewById(R.id.row_item2_2)).setVisibility(View.VISIBLE);
		((TextView) holder.rowView.findViewById(R.id.row_item4)).setVisibility(View.VISIBLE);

		Calendar c = Calendar.getInstance();
		// linkedId above zero picks the finish layout with the finish date-time, ride names and
		// title; otherwise the start layout shows only the start date and title.
		if (((ReservationEntry) items.get(position)).linkedId > 0) {
			ContentValues values = ReservationRepository.getValues(((ReservationEntry) items.get(position)).reservationId,
					activity, store);

			// With no stored values the method returns before subtitle, colors and touch listener
			// are set, so the row keeps whatever a previous bind left there.
			if (values == null || values.size() == 0) {
				return;
			}

			((ImageView) holder.rowView.findViewById(R.id.row_icon)).setImageResource(
					ThemeUtils.resolveResourceId(activity, R.attr.ico_route_location_end));

			c.setTimeInMillis(values.getAsLong(activity.getString(R.string.RAction_finish_time)));

			((TextView) holder.rowView.findViewById(R.id.row_item2)).setText(DateFormatter.formatDateTime(activity, c));
			((TextView) holder.rowView.findViewById(R.id.row_item3)).setText(values.getAsString(activity.getString(R.string.RAction_fin_dist)));

			// Names are joined with ", " and blank summaries are skipped, so ids 4 and 7 with
			// summaries "Bike" and "" give "Bike".
			ArrayList visitIds = ReservationDb.parseIdList(values.getAsString(activity.getString(R.string.RReservation_rides_rs)));

			String rideNames = "";
			for (long visitId : (ArrayList<Long>) visitIds) {
				String rideName = ReservationDataLoader.buildRideSummaryText(activity, store, visitId,
						2);

				if (rideName == null || rideName.isEmpty()) {
					continue;
				}

				if (!rideNames.isEmpty()) {
					rideNames += ", ";
				}

				rideNames += rideName;
			}
			// With no usable ride name the ride line is hidden rather than shown empty.
			if (rideNames.isEmpty()) {
				((TextView) holder.rowView.findViewById(R.id.row_item2_2)).setVisibility(View.GONE);
			} else {
				((TextView) holder.rowView.findViewById(R.id.row_item2_2)).setVisibility(View.VISIBLE);
				((TextView) holder.rowView.findViewById(R.id.row_item2_2)).setText(rideNames);
			}

			((TextView) holder.rowView.findViewById(R.id.row_item4)).setVisibility(View.GONE);
			((TextView) holder.rowView.findViewById(R.id.row_info)).setVisibility(View.GONE);

			// An empty title hides the title field instead of leaving a blank line.
			if (((ReservationEntry) items.get(position)).title.isEmpty()) {
				((TextView) holder.rowView.findViewById(R.id.row_desc)).setVisibility(View.GONE);
			} else {
				((TextView) holder.rowView.findViewById(R.id.row_desc)).setText(((ReservationEntry) items.get(position)).title);
			}

			((TextView) holder.rowView.findViewById(R.id.row_item3)).setVisibility(View.GONE);

		} else {
			((ImageView) holder.rowView.findViewById(R.id.row_icon)).setImageResource(
					ThemeUtils.resolveResourceId(activity, R.attr.ico_route_location_start));
			ContentValues values = ReservationRepository.getValues(((ReservationEntry) items.get(position)).reservationId,
					activity, store);

			if (values == null || values.size() == 0) {
				return;
			}

			c.setTimeInMillis(values.getAsLong(activity.getString(R.string.RAction_start_time)));
			((TextView) holder.rowView.findViewById(R.id.row_info)).setText(DateFormatter.formatDate(activity, c));
			((TextView) holder.rowView.findViewById(R.id.row_desc)).setText(((ReservationEntry) items.get(position)).title);

			((TextView) holder.rowView.findViewById(R.id.row_item2)).setVisibility(View.GONE);
			((TextView) holder.rowView.findViewById(R.id.row_item2_2)).setVisibility(View.GONE);
			((TextView) holder.rowView.findViewById(R.id.row_item3)).setVisibility(View.GONE);
			((TextView) holder.rowView.findViewById(R.id.row_item4)).setVisibility(View.GONE);
		}

		((TextView) holder.rowView.findViewById(R.id.row_city)).setText(
				((ReservationEntry) items.get(position)).subtitle);

		// Colors are applied after the text so that this entry's selection state decides them, not
		// that of the holder's previous entry.
		applyRowColors(holder, position);

		// Replaces any listener from an earlier bind; position is captured now, so the listener
		// acts on whichever entry sat at this position when the row was bound.
		holder.rowView.setOnTouchListener(new View.OnTouchListener() {
			long downTime;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Press start time; the release compares against it to tell a tap from a long
					// press.
					downTime = System.currentTimeMillis();
					((LinearLayout) holder.rowView).setBackgroundColor(0x55A9A9A9);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (((ReservationEntry) items.get(position)).selected == false) {
						((LinearLayout) holder.rowView).setBackgroundColor(0xC0C0C0);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A release 300 ms after the press counts as a tap; one 900 ms after counts as
					// a long press.
					long diff = System.currentTimeMillis() - downTime;
					// short tap opens the entry, long press toggles its selection
					if (diff < 700) {
						selectionMode = false;
						// A tap on an unselected row opens it at once; a tap on a selected row
						// falls through, is recolored, and then opens by the call after the
						// selection block, since selectionMode is now false.
						if (((ReservationEntry) items.get(position)).selected == false) {
							((LinearLayout) holder.rowView).setBackgroundColor(0xC0C0C0);
							ThemeUtils.resetView(activity, activity.findViewById(R.id.btnDelete));
							activity.openEntry(
									((ReservationEntry) items.get(position)).reservationId);
							return true;
						}

					} else {
						// A long press toggles the flag and never opens the entry.
						selectionMode = true;
						if (((ReservationEntry) items.get(position)).selected == true) {
							((ReservationEntry) items.get(position)).selected = false;
							((LinearLayout) holder.rowView).setBackgroundColor(0xC0C0C0);
						} else {
							((ReservationEntry) items.get(position)).selected = true;
						}
					}

					applyRowColors(holder, position);

					if (selectionMode == true) {
						// While any entry is selected the filter button becomes a clickable swap
						// action; when the last one is cleared it turns unclickable and shows the
						// filter color again.
						if (hasSelection()) {
							((ImageView) activity.findViewById(R.id.act_list_log_filter)).setBackgroundResource(
									ThemeUtils.resolveResourceId(activity, R.attr.button_rect_selector));
							((ImageView) activity.findViewById(R.id.act_list_log_filter)).setClickable(true);

							// Theme indexes below 4 get the white icon, higher ones the dark icon.
							if (ThemeUtils.getThemeIndex(activity) < 4) {
								((ImageView) activity.findViewById(R.id.act_list_log_filter)).setImageResource(
										R.drawable.ic_action_swap_horiz_white_24dp);
							} else {
									((ImageView) activity.findViewById(R.id.act_list_log_filter)).setImageResource(
											R.drawable.ic_action_swap_horiz_dark_24dp);
							}
						} else {
							((ImageView) activity.findViewById(R.id.act_list_log_filter)).setBackgroundResource(
									ThemeUtils.resolveResourceId(activity, R.attr.rectangle_fill_empty));
							((ImageView) activity.findViewById(R.id.act_list_log_filter)).setClickable(false);

							updateFilterIcon();
						}

						// The search row is hidden after any long press, selected or not.
						activity.findViewById(R.id.list_row_search).setVisibility(View.GONE);
						return true;
					}

					activity.openEntry(((ReservationEntry) items.get(position)).reservationId);
					return true;
				}

				// Every event is consumed, moves included, so the row's own click handling never
				// runs.
				return true;
			}
		});
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		bindRow((RowHolder) holder, position);
	}

	// Return the size of your dataset (invoked by the layout manager)
	@Override
	public int getItemCount() {
		int size;
		// A null list counts as empty, so the adapter can exist before data is loaded.
		if (items == null) {
			size = 0;
		} else {
			size = items.size();
		}
		return size;
	}
}
