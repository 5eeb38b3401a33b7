/*
 * Tests that a saved message template reaches the SMS action. Menu item 20 opens the template
 * editor, whose text must contain the {first_name} {last_name} placeholders. The test saves a new
 * template and opens appointment 1 on the database the main activity seeded. It then taps the
 * first customer row and clicks send SMS in the popup. The sms_body must be the new template with
 * the customer's name filled in.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EditMessageTemplatesActTest {

    @Test
    public void theSavedReminderIsTheTextTheSmsActionSendsWithItsPlaceholdersFilled() {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        shadowOf(main).clickMenuItem(20);
        EditMessageTemplatesAct editor = Robolectric.buildActivity(EditMessageTemplatesAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText text = editor.findViewById(R.id.txtEdit);
        assertTrue(text.getText().toString(), text.getText().toString().contains("{first_name} {last_name}"));
        text.setText("See you, {first_name} {last_name}.");
        editor.findViewById(R.id.btnActionAccept).performClick();
        assertTrue(editor.isFinishing());

        AddAppointmentActivity appointment = Robolectric.buildActivity(AddAppointmentActivity.class,
                new Intent(main, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(1))).setup().get();
        ShadowLooper.idleMainLooper();
        // Child 0 of the scroller is the first customer row of appointment 1.
        View customer = ((ViewGroup) appointment.findViewById(R.id.customer_scroller)).getChildAt(0);
        customer.performClick();
        // The popup is added as a window of its own, and the last root name is taken as the newest
        // window, the popup.
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]).findViewById(R.id.popup_send_sms).performClick();
        ShadowLooper.idleMainLooper();

        Intent sms = shadowOf(appointment).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The row's trimmed text is taken to be "first last", so it equals the two filled
        // placeholders.
        assertEquals("See you, " + Screens.texts(customer).trim() + ".", sms.getStringExtra("sms_body"));
    }
}
