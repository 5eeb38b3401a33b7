/*
 * Builds a PopupWindow in two steps. inflate creates a vertical frame with a hidden bold title
 * above the caller's layout, and show later colours that frame from a theme and anchors it.
 * setTitle and show use titleView and popupWindow, so inflate must run first. One builder holds
 * one popup, and a new inflate replaces it.
 */
package popup;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.reservations.cache.ThemeUtils;

/**
 * A titled popup around an inflated layout, shown below an anchor view. Callers find their views
 * in getContentView() and dismiss through getPopupWindow().
 */
public class PopupBuilder {

    private View contentView;
    private PopupWindow popupWindow;
    private TextView titleView;

    public void inflate(Activity activity, int layoutRes) {
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);

        // 8 dp converted to pixels; at density 2.0 this is 16 px on every side of the title.
        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        titleView = new TextView(activity);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(pad, pad, pad, pad);
        // Stays hidden until setTitle gives non-empty text, so an untitled popup shows only the
        // content.
        titleView.setVisibility(View.GONE);
        frame.addView(titleView);

        // frame is given as parent only to build layout params; attachToRoot is false, so the view
        // is added explicitly next, below the title.
        contentView = activity.getLayoutInflater().inflate(layoutRes, frame, false);
        frame.addView(contentView);

        // Sized to its content and focusable, so the popup takes touches and key events while
        // open.
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
    }

    public View getContentView() {
        return contentView;
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // A null or empty title hides the row again, so the same builder can drop a title set
        // earlier.
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the popup below the anchor, in the window background and text colour of the theme
     * with that index (ThemeUtils.getThemeIndex). The background also lets a touch outside the
     * popup dismiss it.
     */
    public void show(Activity activity, View anchor, int themeIndex) {
        // Values are read by their position in the array: index 0 is windowBackground and index 1
        // is textColorPrimary. getColor falls back to black when the theme has no such colour.
        TypedArray a = new ContextThemeWrapper(activity, ThemeUtils.getThemeStyle(themeIndex))
                .obtainStyledAttributes(new int[] {android.R.attr.windowBackground, android.R.attr.textColorPrimary});
        popupWindow.setBackgroundDrawable(a.getDrawable(0));
        titleView.setTextColor(a.getColor(1, Color.BLACK));
        // Recycled only after both values have been read from it.
        a.recycle();
        popupWindow.showAsDropDown(anchor);
    }
}
