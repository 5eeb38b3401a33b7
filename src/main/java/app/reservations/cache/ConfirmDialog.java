/*
 * Builds a confirm popup from popup_confirm through PopupBuilder and reports the choice
 * asynchronously. Both buttons share one listener, which closes the popup and posts a Message with
 * the button id and checkbox state to a Handler wrapping the caller's callback.
 */
package app.reservations.cache;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2g.free.R;

import popup.PopupBuilder;

/**
 * Yes/no popup at an anchor view. The callback gets arg1 = id of the pressed button
 * (R.id.archivebutton2 confirms) and arg2 = 1 when the extra option was ticked.
 */
public abstract class ConfirmDialog {

    public static void show(View anchor, String title, String message, Handler.Callback callback, boolean extraOption) {
        // The anchor must belong to an Activity; any other context fails this cast.
        final Activity activity = (Activity) anchor.getContext();
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, R.layout.popup_confirm);
        final View contentView = popupBuilder.getContentView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(title);

        ((TextView) contentView.findViewById(R.id.confirm_message)).setText(message);
        // message must not be null; an empty text hides the message view entirely.
        contentView.findViewById(R.id.confirm_message).setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.confirm_option).setVisibility(extraOption ? View.VISIBLE : View.GONE);

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // The popup is closed before the callback runs, so the callback can open another
                // popup.
                popupWindow.dismiss();
                Message msg = new Message();
                msg.arg1 = clickedView.getId();
                // The checkbox is read even when hidden, so arg2 reflects its state regardless of
                // extraOption.
                msg.arg2 = ((CheckBox) contentView.findViewById(R.id.confirm_option)).isChecked() ? 1 : 0;
                // The Handler uses the clicking thread's looper, so the callback runs on the UI
                // thread after this click finishes.
                new Handler(callback).sendMessage(msg);
            }
        };
        contentView.findViewById(R.id.archivebutton2).setOnClickListener(buttonListener);
        contentView.findViewById(R.id.confirm_cancel).setOnClickListener(buttonListener);

        // The theme index makes the popup follow the app's chosen theme.
        popupBuilder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
