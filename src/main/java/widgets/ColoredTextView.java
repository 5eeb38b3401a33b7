/*
 * Text view that stores a customer id as its tag at construction.
 */
package widgets;

import android.content.Context;
import android.widget.TextView;

/**
 * A customer row label that carries, as its tag, the id of the customer it shows.
 */
public class ColoredTextView extends TextView {

    public ColoredTextView(Context context, long customerId) {
        super(context);
        // Boxed as a Long, so readers get the id back with (Long) getTag().
        setTag(Long.valueOf(customerId));
    }
}
