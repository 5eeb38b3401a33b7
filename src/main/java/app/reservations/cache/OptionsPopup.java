/*
 * Inflates a popup layout through PopupBuilder and wires the listed button ids, so a tap closes
 * the popup and posts the tapped id to the callback. The id list decides which buttons in the
 * layout respond; buttons not listed stay inert.
 */
package app.reservations.cache;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import popup.PopupBuilder;

/**
 * Popup of option buttons. The callback gets arg1 = id of the tapped button.
 */
public abstract class OptionsPopup {
    /**
     * The appointment length buttons of R.layout.popup_duration_options.
     */
    public static int[] menuItems = new int[]{R.id.durationbtn_5, R.id.durationbtn_10, R.id.durationbtn_15, R.id.durationbtn_20,
            R.id.durationbtn_30, R.id.durationbtn_45, R.id.durationbtn_60, R.id.durationbtn_90, R.id.durationbtn_120,
            R.id.durationbtn_150, R.id.durationbtn_180, R.id.durationbtn_210, R.id.durationbtn_240, R.id.durationbtn_270,
            R.id.durationbtn_300, R.id.durationbtn_360, R.id.durationbtn_420, R.id.durationbtn_480, R.id.durationbtn_600,
            R.id.durationbtn_720};

    /**
     * Shows the length buttons of R.layout.popup_duration_options.
     */
    public static void show(Activity activity, View anchor, String title, int[] buttonIds, Handler.Callback callback) {
        // Forwards to the general overload with the duration layout fixed; only the argument order
        // differs.
        show(activity, callback, R.layout.popup_duration_options, buttonIds, title, anchor);
    }

    /**
     * Ids not found in the layout are skipped. The popup closes before the message is queued.
     */
    public static void show(Activity activity, Handler.Callback callback, int layoutRes, int[] buttonIds, String title, View anchor) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, layoutRes);
        View contentView = popupBuilder.getContentView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(title);

        for (int buttonId : buttonIds) {
            View button = contentView.findViewById(buttonId);
            if (button == null)
                continue;
            // The same listener code serves every button, because the clicked view's own id tells
            // them apart.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    popupWindow.dismiss();
                    Message msg = new Message();
                    msg.arg1 = clickedView.getId();
                    // Posting through a Handler on the tapping thread's looper runs the callback
                    // only after the click handling has returned.
                    new Handler(callback).sendMessage(msg);
                }
            });
        }
        popupBuilder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
