/*
 * Stateless helpers for appointment times, kept as hour and minute pairs and turned into minutes
 * since midnight for arithmetic. The text formatters use the device locale, 12/24-hour setting and
 * default time zone, so their output varies with device settings.
 */
package app.reservations.cache;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Locale;

import gmin.app.reservations.hr2g.free.R;

/**
 * Date, time and duration texts in the user's locale, and minute arithmetic on hour/minute pairs.
 */
public abstract class DateFormatter {

    /** Minutes from h1:m1 to h2:m2 on the same day; h2 may be 24 (midnight at the end). */
    public static int minutesBetween(int h1, int m1, int h2, int m2) {
        // For example, 9:45 to 11:15 gives 675 - 585 = 90. A second time earlier than the first
        // gives a negative result.
        return (h2 * 60 + m2) - (h1 * 60 + m1);
    }

    /** {hour, minute} that lies duration minutes after hour:minute, at most 24:00. */
    public static int[] endTimeAfter(int hour, int minute, int durationMinutes) {
        int end = hour * 60 + minute + durationMinutes;
        // For example, 23:30 plus 45 gives 1455, at least 1440, so {24, 0}; 10:50 plus 20 gives
        // 670, so {11, 10}.
        if (end >= 24 * 60) return new int[]{24, 0};
        return new int[]{end / 60, end % 60};
    }

    /** A duration in minutes as hours and minutes, e.g. "1:30 h". */
    public static String formatDuration(Context context, int minutes) {
        // For example, 90 minutes passes 1 and 30 to the format resource, which decides the text.
        return context.getString(R.string.duration_format, minutes / 60, minutes % 60);
    }

    /** hour:minute in the user's 12/24-hour setting. */
    public static String formatTime(Context context, int hour, int minute) {
        // The calendar keeps today's date and only hour and minute are set, so only the time part
        // of the formatted text matters.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(context).format(c.getTime());
    }

    /** Day and month, without the year. */
    public static String formatDate(Context context, Calendar calendar) {
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    public static String formatYear(Context context, Calendar calendar) {
        // The context is not used here; the year is printed as a plain number.
        return String.valueOf(calendar.get(Calendar.YEAR));
    }

    /** The weekday's name. */
    public static String formatDayName(Context context, Calendar calendar) {
        return calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /** Full date with year, and the time. */
    public static String formatDateTime(Context context, Calendar calendar) {
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /** The month's standalone name, e.g. for a calendar title. */
    public static String getMonthName(Calendar calendar) {
        // The standalone form gives the nominative month name in languages that inflect it after a
        // day number.
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG_STANDALONE, Locale.getDefault());
    }
}
