/*
 * Shows a full-width popup at the bottom of the activity whose controls report the user's choice
 * to a caller-supplied Handler.Callback. showOptionsPopup inflates the layout and, when asked,
 * restores three boolean settings from the app's private SharedPreferences into checkboxes. It
 * wires every control to sendOptionAndDismiss, which posts a Message carrying a view id in arg1
 * and then closes the popup, so each interaction delivers one message and ends the popup. Once the
 * popup is shown, its window gets a dim-behind flag so the content beneath is darkened.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import java.util.Calendar;


public class FilterOptionsPopup {

    /**
     * Wraps the callback in a new Handler bound to the calling thread's looper, so the callback
     * runs later from the message queue rather than inside the click itself; the popup is
     * dismissed right after posting.
     */
    private void sendOptionAndDismiss(int option, PopupWindow popupWindow, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = option;
        handler.sendMessage(message);
        popupWindow.dismiss();
    }

    public void showOptionsPopup(Activity activity, Handler.Callback callback, Calendar startCalendar, Calendar currentCalendar, boolean showCheckboxes) {
        View contentView = LayoutInflater.from(activity).inflate(2131493008, null, false);
        // The final true makes the popup focusable, so it takes touches and the back key while
        // open.
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        if (!showCheckboxes) {
            contentView.findViewById(2131297152).setVisibility(View.GONE);
        } else {
            contentView.findViewById(2131297152).setVisibility(View.VISIBLE);

            // Each stored flag defaults to true when its key is absent, so with no saved settings
            // all three boxes start checked.
            SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            ((CheckBox) contentView.findViewById(2131296890)).setChecked(sharedPreferences.getBoolean(activity.getString(2131689633), true));
            ((CheckBox) contentView.findViewById(2131296888)).setChecked(sharedPreferences.getBoolean(activity.getString(2131689631), true));
            ((CheckBox) contentView.findViewById(2131296889)).setChecked(sharedPreferences.getBoolean(activity.getString(2131689598), true));
            ((CheckBox) contentView.findViewById(2131296890)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // commit writes synchronously before the message is posted, so a callback that
                    // rereads the preference sees the new value.
                    SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
                    editor.putBoolean(activity.getString(2131689633), checked);
                    editor.commit();
                    // The new checked state is not put in the message; the receiver must read it
                    // back from preferences.
                    FilterOptionsPopup.this.sendOptionAndDismiss(2131296890, popupWindow, callback);
                }
            });
            ((CheckBox) contentView.findViewById(2131296888)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
                    editor.putBoolean(activity.getString(2131689631), checked);
                    editor.commit();
                    FilterOptionsPopup.this.sendOptionAndDismiss(2131296890, popupWindow, callback);
                }
            });
            ((CheckBox) contentView.findViewById(2131296889)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit();
                    editor.putBoolean(activity.getString(2131689598), checked);
                    editor.commit();
                    FilterOptionsPopup.this.sendOptionAndDismiss(2131296890, popupWindow, callback);
                }
            });
        }

        // The clicked id is passed through unchanged as arg1, which lets the callback tell these
        // two options apart.
        for (int optionId : new int[]{2131297103, 2131297104}) {
            contentView.findViewById(optionId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    FilterOptionsPopup.this.sendOptionAndDismiss(optionId, popupWindow, callback);
                }
            });
        }

        popupWindow.setAnimationStyle(2131755009);
        // The popup sits at the bottom of the window that holds this view.
        popupWindow.showAtLocation((View) activity.findViewById(2131296845), Gravity.BOTTOM, 0, 0);

        // Dim the content behind the popup
        View container = (View) popupWindow.getContentView().getParent();
        // Dimming runs after showAtLocation because the parent's layout params are cast to
        // WindowManager.LayoutParams, which needs the popup attached as a window; a null parent
        // simply skips the dimming.
        if (container != null) {
            WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
            // A dimAmount of 0.4 darkens what lies behind to 40 percent.
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.4f;
            // updateViewLayout pushes the changed flags to the window already on screen; editing
            // params alone would not change it.
            windowManager.updateViewLayout(container, params);
        }
    }
}
