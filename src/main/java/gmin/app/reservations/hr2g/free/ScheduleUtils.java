package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Locale;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.ThemeUtils;

import widget.DayButton;

/**
 * The shown part of a day: its first hour, the slot length and the number of slots, read from the
 * settings by buildTimeColumn, which also lays out the time column of DayButtons, one per slot.
 */
public abstract class ScheduleUtils {

    private static int dayStartHour = 0;
    private static int slotMinutes = 30;
    private static int slotCount = 48;

    static int getDayStartHour() {
        return dayStartHour;
    }

    static int getSlotCount() {
        return slotCount;
    }

    /** Hour of an "HH:mm" setting, or fallback when it is missing or not a time. */
    private static int readHour(Activity activity, int keyRes, int fallback) {
        try {
            return Integer.parseInt(DatabaseInitializer.getValue(activity, activity.getString(keyRes)).split(":")[0].trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Reads day start, day end and slot length (the calendar's appointment gap setting, 30 minutes
     * when missing) and rebuilds the time column: child i is the DayButton of slot i, each one slot
     * high, below a top padding as high as the day header buttons.
     */
    static void buildTimeColumn(Activity activity) {
        dayStartHour = readHour(activity, R.string.SETTINGS_KEY_RESERVATION_START, 0);
        int dayEndHour = readHour(activity, R.string.SETTINGS_KEY_RESERVATION_END, 24);

        try {
            slotMinutes = Integer.parseInt(DatabaseInitializer.getValue(activity, activity.getString(R.string.preference_desired_gap_between_appointments_key)));
        } catch (Exception e) {
            slotMinutes = 30;
        }

        if (dayEndHour <= dayStartHour) {
            dayEndHour = 24;
        }
        slotCount = (dayEndHour - dayStartHour) * 60 / slotMinutes;

        float zoom = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getFloat(activity.getString(R.string.preference_zoom_key), 1);
        int unitHeight = (int) (activity.getResources().getDimensionPixelSize(R.dimen.cal_hour_122e49ar14) / zoom);
        int headerHeight = activity.getResources().getDimensionPixelSize(R.dimen.cal_button_top_height_o24b);
        if (zoom > 1) {
            headerHeight = (int) (headerHeight / (zoom * 0.75f));
        }

        LinearLayout column = (LinearLayout) activity.findViewById(R.id.timeAndDateSelectionDynLayoutTimeFrames);
        column.removeAllViews();
        column.setPadding(0, headerHeight, 0, 0);

        for (int i = 0; i < slotCount; i++) {
            int minutes = dayStartHour * 60 + i * slotMinutes;
            DayButton button = new DayButton(activity, minutes / 60, minutes % 60);

            button.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes / 60, minutes % 60));
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(button.getTextSize(), unitHeight * 0.4f));
            button.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            button.setPadding(0, 0, 0, 0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setBackgroundResource(R.drawable.btn_calendar_day_default);
            button.setTextColor(ThemeUtils.resolveColor(activity, R.attr.dyn_btn_cal_day_tcolor_25b11ar14));

            column.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, unitHeight));
        }
    }

    /** Rebuilds the time column and the shown days starting at the given date (month 0-based). */
    static void refreshDay(CsAppMl21Activity activity, DatabaseHelper helper, DatabaseInitializer prefs, Handler handler, int year, int month, int day, int dayCount) {
        buildTimeColumn(activity);
        CalendarViewBuilder.populateMonthForSelectedDate(activity, helper, prefs, handler, year, month, day, getSlotCount());
    }
}
