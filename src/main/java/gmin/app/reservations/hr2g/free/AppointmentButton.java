package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.widget.Button;

/**
 * One appointment on a day column. Carries the appointment's id, so the long-press menu knows what
 * it acts on.
 */
public class AppointmentButton extends Button {

    public final long rideId;

    public AppointmentButton(Context context, long rideId, int startHour, int startMinute, int durationMinutes, long servantId, float scale) {
        super(context);
        this.rideId = rideId;
    }
}
