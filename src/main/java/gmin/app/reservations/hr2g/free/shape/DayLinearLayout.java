/*
 * A LinearLayout that carries a date and an off-day flag given at construction. select and
 * deselect only switch the view's selected state. touchY is a public field that other code writes
 * and reads.
 */
package gmin.app.reservations.hr2g.free.shape;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * One day column of the schedule. Remembers its date (month 0-based), whether it is an off day,
 * and the Y of the last touch, which the free-place popup turns into a time.
 */
public class DayLinearLayout extends LinearLayout {

    public int year;
    public int month;
    public int day;
    public float touchY = 0f;

    /**
     * Fixed at construction; unlike the public date fields, it cannot change.
     */
    private final boolean barred;

    public DayLinearLayout(Context context, int year, int month, int day, boolean barred) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
        this.barred = barred;
    }

    public boolean isBarred() {
        return barred;
    }

    public void select() {
        setSelected(true);
    }

    public void deselect() {
        setSelected(false);
    }
}
