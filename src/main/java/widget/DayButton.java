/*
 * Button carrying the start hour and minute of one time slot, fixed at construction, plus a public
 * highlighted flag that other classes set and read.
 */
package widget;

import android.content.Context;
import android.widget.Button;

/**
 * One time-slot label of the time column on the main screen. The calendar highlights the slot
 * under the finger while a day column is pressed, and the free-place popup reads the slot back.
 */
public class DayButton extends Button {

    /**
     * Public and mutable; the button itself never reads it.
     */
    public boolean highlighted = false;

    /** Hour and minute of the slot's start. */
    public final int hour;
    public final int minute;

    public DayButton(Context context, int hour, int minute) {
        super(context);
        this.hour = hour;
        this.minute = minute;
    }
}
