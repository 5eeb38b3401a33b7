/*
 * Checks that the information screen shows the information_dialog_text string, and that its close
 * button finishes the screen with RESULT_CANCELED.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogActTest {

    @Test
    public void showsTheInformationAndClosesCanceled() {
        InfoDialogAct activity = Robolectric.setupActivity(InfoDialogAct.class);
        TextView text = activity.findViewById(R.id.txttext);
        assertEquals(activity.getString(R.string.information_dialog_text), text.getText().toString());

        activity.findViewById(R.id.btnclose).performClick();
        assertTrue(activity.isFinishing());
        // RESULT_CANCELED is also an activity's result code when none is set, so this passes
        // whether close sets it explicitly or not.
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }
}
