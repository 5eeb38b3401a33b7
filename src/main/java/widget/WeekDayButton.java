/*
 * Button storing its day's year, month, day and off-day flag in public fields that callers may
 * reassign.
 */
package widget;

import android.content.Context;
import android.widget.Button;

/**
 * Header button of one day column; remembers its date (month 0-based) and whether it is an off
 * day.
 */
public class WeekDayButton extends Button {

    public int year;
    /**
     * 0-based like Calendar.MONTH, so January is 0.
     */
    public int month;
    public int day;
    public boolean barred;

    public WeekDayButton(Context context, int year, int month, int day, int dayOfWeek, boolean barred, boolean isToday) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
        this.barred = barred;
    }
}
