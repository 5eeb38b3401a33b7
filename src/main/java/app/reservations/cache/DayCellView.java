/*
 * A TextView that keeps the year, month and day it stands for in public fields, so a click handler
 * can read the date straight from the tapped cell.
 */
package app.reservations.cache;

import android.content.Context;
import android.widget.TextView;

/** One cell of the date picker's month grid, carrying its date (month 0-based). */
public class DayCellView extends TextView {

    public int year;
    public int month;
    public int day;

    public DayCellView(Context context, int year, int month, int day) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
