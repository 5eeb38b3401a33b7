/*
 * Tests the text search screen that the customer screen's search button starts with the customer's
 * notes. Typing a query shows the number of matches and marks each match with a
 * BackgroundColorSpan, ignoring case, while the text itself is unchanged.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTextActTest {

    @Test
    public void marksAndCountsTheMatchesInTheCustomersNotes() {
        CsAppMl21Activity main = Robolectric.setupActivity(CsAppMl21Activity.class);
        // The customer screen, as the appointment screen's customer popup starts it.
        CreateUserActivity customer = Robolectric.buildActivity(CreateUserActivity.class,
                new Intent(main, CreateUserActivity.class).putExtra("user_db_id", 7L)).setup().get();
        ((EditText) customer.findViewById(R.id.notesEdit)).setText("Call back on Monday. CALL again");
        // The search button starts SearchTextAct, and its intent is taken from the customer
        // screen's shadow.
        customer.findViewById(R.id.searchEditTextButton).performClick();
        SearchTextAct search = Robolectric.buildActivity(SearchTextAct.class, shadowOf(customer).getNextStartedActivity()).setup().get();

        ((EditText) search.findViewById(R.id.search_text_query)).setText("call");
        // "call" matches "Call" at 0 and "CALL" at 21, so the count of 2 shows that case is
        // ignored.
        assertEquals("2", ((TextView) search.findViewById(R.id.search_text_count)).getText().toString());
        CharSequence body = ((TextView) search.findViewById(R.id.search_text_body)).getText();
        // Marking adds spans only; the characters shown are the notes unchanged.
        assertEquals("Call back on Monday. CALL again", body.toString());
        BackgroundColorSpan[] marks = ((Spanned) body).getSpans(0, body.length(), BackgroundColorSpan.class);
        assertEquals(2, marks.length);
        // "Call back on Monday. " is 21 characters long, so the second match, "CALL", starts at
        // index 21.
        assertEquals(21, ((Spanned) body).getSpanStart(marks[1]));
    }
}
