package popup;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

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

        int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
        titleView = new TextView(activity);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setVisibility(View.GONE);
        frame.addView(titleView);

        contentView = activity.getLayoutInflater().inflate(layoutRes, frame, false);
        frame.addView(contentView);

        TypedArray a = activity.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        Drawable background = a.getDrawable(0);
        a.recycle();

        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a touch outside the popup dismiss it.
        popupWindow.setBackgroundDrawable(background);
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
        titleView.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** gravity aligns the popup to the anchor, as in PopupWindow.showAsDropDown. */
    public void show(Activity activity, View anchor, int gravity) {
        popupWindow.showAsDropDown(anchor, 0, 0, gravity);
    }
}
