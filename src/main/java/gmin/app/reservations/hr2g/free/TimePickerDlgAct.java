/*
 * Shows an hour wheel and a minute wheel whose entries are multiples of a step. It returns the
 * picked time together with the unchanged start values. The minute wheel holds indexes, not
 * minutes: the index is computed from the minute when shown and multiplied back by the step on OK.
 * The cancel button comes from PickerActivity.
 */
package gmin.app.reservations.hr2g.free;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Picks a time. Extras: "h", "m" (start values, -1 for now), "mg" (minute step), "svi" (echoed),
 * "tt" (title). OK returns "h", "m", the start values as "fh", "fm", and "svi".
 */
public class TimePickerDlgAct extends PickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker_dlg);

        final Intent extras = getIntent();
        final int fromHour = extras.getIntExtra("h", -1);
        final int fromMinute = extras.getIntExtra("m", -1);
        // A step below 1 is raised to 1, which keeps the divisions below from dividing by zero.
        final int step = Math.max(1, extras.getIntExtra("mg", 1));
        String title = extras.getStringExtra("tt");
        ((TextView) findViewById(R.id.tpd_title)).setText(title == null || title.isEmpty() ? getString(R.string.tpd_default_title) : title);

        // Only the displayed time falls back to the current time. fromHour and fromMinute keep any
        // -1, so "fh" and "fm" echo -1.
        int hour = fromHour == -1 ? Calendar.getInstance().get(Calendar.HOUR_OF_DAY) : fromHour;
        int minute = fromMinute == -1 ? Calendar.getInstance().get(Calendar.MINUTE) : fromMinute;

        final NumberPicker hourPicker = findViewById(R.id.tpd_hour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setValue(Math.min(23, hour));

        // The minute wheel shows multiples of the step: with 5, 00 05 10 ... 55.
        String[] minuteLabels = new String[(59 / step) + 1];
        for (int i = 0; i < minuteLabels.length; i++)
            minuteLabels[i] = String.format("%02d", i * step);
        final NumberPicker minutePicker = findViewById(R.id.tpd_minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minuteLabels.length - 1);
        minutePicker.setDisplayedValues(minuteLabels);
        // The minute is rounded down to a step: 37 with step 5 gives index 7, shown as 35.
        minutePicker.setValue(minute / step);

        findViewById(R.id.tpd_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("h", hourPicker.getValue());
                // The index is turned back into minutes: index 7 with step 5 returns 35.
                result.putExtra("m", minutePicker.getValue() * step);
                result.putExtra("fh", fromHour);
                result.putExtra("fm", fromMinute);
                result.putExtra("svi", extras.getIntExtra("svi", -1));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setCancelButton(R.id.tpd_cancel);
    }
}
