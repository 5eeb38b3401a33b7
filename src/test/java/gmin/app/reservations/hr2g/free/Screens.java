/*
 * Test helpers shared by the screen tests. db and count read the app's database through
 * DatabaseHelper. views walks a view tree depth first, and texts and withText filter that walk
 * down to shown TextViews with text. A null from withText is how tests check that a text is absent
 * from a screen.
 */
package gmin.app.reservations.hr2g.free;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.reservations.cache.DatabaseHelper;

/** Test helper: the app's database, and the views and texts a screen shows. */
public final class Screens {

    private Screens() {
    }

    public static SQLiteDatabase db(Context context) {
        // Each call creates a new helper and opens the writable database, and the database is not
        // closed here.
        return new DatabaseHelper(context).getWritableDatabase();
    }

    /** The number of rows of a table (named by its string resource) that match a where clause. */
    public static int count(Context context, int table, String where, String... args) {
        // A null column list selects every column, and a null where clause counts every row.
        // try-with-resources closes the cursor after the count.
        try (Cursor cursor = db(context).query(context.getString(table), null, where, args, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** Every view of the given type below root, root included, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // A view is added before its children, so each parent comes before its descendants in the
        // list.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The texts of the shown TextViews below root, a line each. */
    public static String texts(View root) {
        StringBuilder texts = new StringBuilder();
        for (TextView view : views(root, TextView.class)) {
            // isShown needs the view and all its ancestors to be visible. Empty texts are skipped,
            // so the result has no blank lines.
            if (view.isShown() && view.getText().length() > 0) {
                texts.append(view.getText()).append('\n');
            }
        }
        return texts.toString();
    }

    /** The first shown TextView below root whose text is the given one, or null. */
    public static TextView withText(View root, String text) {
        for (TextView view : views(root, TextView.class)) {
            // contentEquals compares characters, so styled text matches its plain string. The
            // match is exact and case-sensitive.
            if (view.isShown() && text.contentEquals(view.getText())) {
                return view;
            }
        }
        return null;
    }
}
