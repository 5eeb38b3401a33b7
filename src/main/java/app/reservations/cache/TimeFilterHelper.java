/*
 * Maps numbered time-filter options to cutoff timestamps, button labels, themed icons and popup
 * buttons. Codes 1 to 6 step back 5, 15, 30, 60, 120 or 240 minutes, codes 7 to 10 mean 8, 11, 16
 * or 19 o'clock on the previous day, and -1 means no filter. showFilterPopup labels each button
 * through getOptionForButton and getFilterLabel. A click dismisses the popup and hands the option
 * code and button text to the callback via sendButtonSelection.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2g.free.R;

import popup.PopupBuilder;

import java.util.Calendar;

public abstract class TimeFilterHelper {

    /**
     * Seconds are zeroed before the shift but milliseconds are kept. Example: reference 10:07:42
     * with option 3 gives 09:37:00 plus the original milliseconds, and option 8 gives 11:00 on the
     * previous day. Unknown codes leave the time unchanged apart from the cleared seconds.
     */
    public static long computeFilterTime(int option, long referenceTime) {
        Calendar calculation = Calendar.getInstance();
        calculation.setTimeInMillis(referenceTime);
        calculation.set(Calendar.SECOND, 0);

        switch (option) {
            case 1:
                calculation.add(Calendar.MINUTE, -5);
                break;
            case 2:
                calculation.add(Calendar.MINUTE, -15);
                break;
            case 3:
                calculation.add(Calendar.MINUTE, -30);
                break;
            case 4:
                calculation.add(Calendar.MINUTE, -60);
                break;
            case 5:
                calculation.add(Calendar.MINUTE, -120);
                break;
            case 6:
                calculation.add(Calendar.MINUTE, -240);
                break;
            case 7:
                // Adding to DATE rolls across month and year ends, so on March 1 this lands on the
                // last day of February.
                calculation.add(Calendar.DATE, -1);
                calculation.set(Calendar.HOUR_OF_DAY, 8);
                calculation.set(Calendar.MINUTE, 0);
                break;
            case 8:
                calculation.add(Calendar.DATE, -1);
                calculation.set(Calendar.HOUR_OF_DAY, 11);
                calculation.set(Calendar.MINUTE, 0);
                break;
            case 9:
                calculation.add(Calendar.DATE, -1);
                calculation.set(Calendar.HOUR_OF_DAY, 16);
                calculation.set(Calendar.MINUTE, 0);
                break;
            case 10:
                calculation.add(Calendar.DATE, -1);
                calculation.set(Calendar.HOUR_OF_DAY, 19);
                calculation.set(Calendar.MINUTE, 0);
                break;
        }

        // -1 is tested only here, after the switch, so it yields -1 rather than a time.
        return option == -1 ? -1L : calculation.getTimeInMillis();
    }

    /**
     * For codes 7 to 10 only the hour and minute are formatted, so the day shift does not change
     * the text; codes 1 to 3 join a count with one unit string and 4 to 6 with another. Unknown
     * codes give an empty string.
     */
    public static String getFilterLabel(Context context, int option) {
        Calendar calculation = Calendar.getInstance();
        calculation.set(Calendar.SECOND, 0);

        switch (option) {
            case -1:
                return context.getString(2131690233);
            case 1:
                return "5 " + context.getString(2131690703);
            case 2:
                return "15 " + context.getString(2131690703);
            case 3:
                return "30 " + context.getString(2131690703);
            case 4:
                return "1 " + context.getString(2131690702);
            case 5:
                return "2 " + context.getString(2131690702);
            case 6:
                return "4 " + context.getString(2131690702);
            case 7:
                calculation.add(Calendar.DATE, -1);
                calculation.set(Calendar.HOUR_OF_DAY, 8);
                calculation.set(Calendar.MINUTE, 0);
                return DateFormatter.formatTime(context, calculation.get(Calendar.HOUR_OF_DAY), calculation.get(Calendar.MINUTE)) + " " + context.getString(2131690617);
            case 8:
                calculation.add(Calendar.DATE, -1);
                calculation.set(Calendar.HOUR_OF_DAY, 11);
                calculation.set(Calendar.MINUTE, 0);
                return DateFormatter.formatTime(context, calculation.get(Calendar.HOUR_OF_DAY), calculation.get(Calendar.MINUTE)) + " " + context.getString(2131690617);
            case 9:
                calculation.add(Calendar.DATE, -1);
                calculation.set(Calendar.HOUR_OF_DAY, 16);
                calculation.set(Calendar.MINUTE, 0);
                return DateFormatter.formatTime(context, calculation.get(Calendar.HOUR_OF_DAY), calculation.get(Calendar.MINUTE)) + " " + context.getString(2131690617);
            case 10:
                calculation.add(Calendar.DATE, -1);
                calculation.set(Calendar.HOUR_OF_DAY, 19);
                calculation.set(Calendar.MINUTE, 0);
                return DateFormatter.formatTime(context, calculation.get(Calendar.HOUR_OF_DAY), calculation.get(Calendar.MINUTE)) + " " + context.getString(2131690617);
        }

        return "";
    }

    /**
     * The default branch covers -1 and any unknown code. The chosen value is resolved through
     * ThemeUtils.resolveResourceId for this context.
     */
    public static int getFilterIconRes(Context context, int option) {
        // The candidates are theme attributes, not drawables, so the chosen one has to be resolved
        // before use.
        int resourceId;

        switch (option) {
            case 1:
                resourceId = R.attr.ic_reminder_5m;
                break;
            case 2:
                resourceId = R.attr.ic_reminder_15m;
                break;
            case 3:
                resourceId = R.attr.ic_reminder_30m;
                break;
            case 4:
                resourceId = R.attr.ic_reminder_1h;
                break;
            case 5:
                resourceId = R.attr.ic_reminder_2h;
                break;
            case 6:
                resourceId = R.attr.ic_reminder_4h;
                break;
            case 7:
                resourceId = R.attr.ic_reminder_d8;
                break;
            case 8:
                resourceId = R.attr.ic_reminder_d11;
                break;
            case 9:
                resourceId = R.attr.ic_reminder_d16;
                break;
            case 10:
                resourceId = R.attr.ic_reminder_d19;
                break;
            default:
                resourceId = R.attr.ic_reminder_none;
                break;
        }

        return  ThemeUtils.resolveResourceId(context, resourceId);
    }

    /**
     * Maps each filter button id to its option code; one explicit id and the default both give -1,
     * so an unrecognised button acts as no filter.
     */
    static int getOptionForButton(Context context, int viewId) {
        switch (viewId) {
            case 2131296970:
                return 1;
            case 2131296961:
                return 2;
            case 2131296968:
                return 3;
            case 2131296966:
                return 4;
            case 2131296967:
                return 5;
            case 2131296969:
                return 6;
            case 2131296965:
                return 7;
            case 2131296962:
                return 8;
            case 2131296963:
                return 9;
            case 2131296964:
                return 10;
            case 2131296405:
                return -1;
            default:
                return -1;
        }
    }

    /**
     * The view must be a Button; arg1 gets its option code and obj its current text, so the
     * receiver can show the label without rebuilding it.
     */
    public static boolean sendButtonSelection(View view, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        Context context = view.getContext();
        Button button = (Button) view;

        message.arg1 = getOptionForButton(context, button.getId());
        message.obj = button.getText().toString();
        handler.sendMessage(message);
        return true;
    }

    /**
     * Ids missing from the inflated layout are skipped by the null check below, and every button
     * found has its layout text replaced by the computed label.
     */
    public static void showFilterPopup(Activity activity, View anchor, String title, int buttonLayoutResId, int[] buttonIds, Handler.Callback callback) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, buttonLayoutResId);
        View contentView = popupBuilder.getContentView();
        PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(title);

        for (int index = 0; index < buttonIds.length; index++) {
            int buttonId = buttonIds[index];
            Button button = (Button) contentView.findViewById(buttonId);
            if (button != null) {
                // Example: a button mapped to option 4 reads "1 " followed by the second unit
                // string.
                button.setText(getFilterLabel(activity, getOptionForButton(activity, buttonId)));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        // Dismissal comes first; the selection is then posted, so the callback
                        // runs after this click handler returns.
                        popupWindow.dismiss();
                        TimeFilterHelper.sendButtonSelection(clickedView, callback);
                    }
                });
            }
        }

        popupBuilder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
