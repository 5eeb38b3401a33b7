/*
 * Builds the action menu for one reservation, titled with the anchor's text and shown at the
 * anchor. showReservationMenu hides actions whose data or settings are missing, using a stored "Y"
 * setting, device support checks, a login flag, bit flags from the field count and stored
 * coordinates. Each remaining action's buttons go through bindOptionClick, which dismisses the
 * popup and calls sendReservationId to post the clicked view id and reservation id to the
 * callback. One separate control skips the callback and starts SearchRsv_v2 directly.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import popup.PopupBuilder;
import common.FeatureFlags;

import gmin.app.reservations.hr2g.free.srch2.SearchRsv_v2;

public abstract class ReservationPopup {

    /**
     * arg1 holds the clicked view's id and obj the reservation id boxed as a Long, so the callback
     * distinguishes actions by view id; the constant true suits use as a consumed-event result.
     */
    public static boolean sendReservationId(View view, Handler.Callback callback, long reservationId) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = view.getId();
        message.obj = new Long(reservationId);
        handler.sendMessage(message);
        return true;
    }

    /**
     * The id names a container, not a button: only direct Button children of a LinearLayout get
     * the listener, so nested buttons or another container type stay unbound.
     */
    private static void bindOptionClick(View contentView, PopupWindow popupWindow, Handler.Callback callback, int parentViewId, long reservationId) {
        if (contentView.findViewById(parentViewId) instanceof LinearLayout) {
            for (int index = 0; index < ((LinearLayout) contentView.findViewById(parentViewId)).getChildCount(); index++) {
                if (((LinearLayout) contentView.findViewById(parentViewId)).getChildAt(index) instanceof Button) {
                    ((Button) ((LinearLayout) contentView.findViewById(parentViewId)).getChildAt(index)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View clickedView) {
                            popupWindow.dismiss();
                            ReservationPopup.sendReservationId(clickedView, callback, reservationId);
                        }
                    });
                }
            }
        }
    }

    public static void showReservationMenu(final Activity activity, DatabaseHelper databaseHelper, String maleColor, String femaleColor, final long reservationId, boolean loginEnabled, Handler.Callback callback, TextView anchor) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, 2131492930);
        View contentView = popupBuilder.getContentView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(anchor.getText().toString());
        contentView.findViewById(2131296559).setVisibility(View.VISIBLE);

        // The setting must equal "Y" after trimming; any other value hides both views below,
        // whatever the device supports.
        boolean contactsEnabled = DatabaseInitializer.getValue(activity, activity.getString(2131689648)).trim().equals("Y");
        if (!contactsEnabled || !ContactActions.isCallSupported(activity)) {
            contentView.findViewById(2131296466).setVisibility(View.GONE);
        }
        if (!contactsEnabled || !ContactActions.isSmsSupported(activity)) {
            contentView.findViewById(2131297075).setVisibility(View.GONE);
        }

        // The result is read as bit flags: the value-1 bit gates the id pair and the
        // feature-flagged view, and the value-2 bit gates one other view.
        int detailFlags = ReservationDataLoader.countFieldsForRide(reservationId, activity, databaseHelper);
        ContentValues locationValues = ReservationDataLoader.queryRideCoordinates(reservationId, activity, databaseHelper);
        // The view is hidden when no coordinates come back or when both lat and lng are -1.0; a
        // real value in either keeps it visible.
        if (locationValues != null && locationValues.size() != 0 && (locationValues.getAsDouble("lat").doubleValue() != -1.0 || locationValues.getAsDouble("lng").doubleValue() != -1.0)) {
            contentView.findViewById(2131296689).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(2131296689).setVisibility(View.GONE);
        }

        // Ids without a special branch below are bound unconditionally, including the
        // coordinate-gated view whose visibility was settled above.
        int[] buttonIds = new int[]{2131297160, 2131296590, 2131296601, 2131297075, 2131296466, 2131297221, 2131296689, 2131296559};
        for (int index = 0; index < buttonIds.length; index++) {
            int buttonId = buttonIds[index];
            if (buttonId == 2131296601) {
                if ((detailFlags & 2) == 0) {
                    contentView.findViewById(buttonId).setVisibility(View.GONE);
                } else {
                    bindOptionClick(contentView, popupWindow, callback, buttonId, reservationId);
                }
            } else if (buttonId == 2131297075 || buttonId == 2131296466) {
                // Needs both loginEnabled and the value-1 bit; failing either hides the view even
                // if the contact checks above left it visible.
                if (loginEnabled && (detailFlags & 1) != 0) {
                    bindOptionClick(contentView, popupWindow, callback, buttonId, reservationId);
                } else {
                    contentView.findViewById(buttonId).setVisibility(View.GONE);
                }
            } else if (buttonId == 2131297221) {
                // Visibility is set explicitly here, so this view shows whenever both conditions
                // hold, whatever its layout default.
                if (FeatureFlags.isEnabled(activity) && (detailFlags & 1) != 0) {
                    contentView.findViewById(2131297221).setVisibility(View.VISIBLE);
                    bindOptionClick(contentView, popupWindow, callback, buttonId, reservationId);
                } else {
                    contentView.findViewById(buttonId).setVisibility(View.GONE);
                }
            } else {
                bindOptionClick(contentView, popupWindow, callback, buttonId, reservationId);
            }
        }

        contentView.findViewById(2131297035).setVisibility(View.VISIBLE);
        contentView.findViewById(2131297034).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                popupWindow.dismiss();
                // The reservation id travels under the "cid" extra.
                Intent intent = new Intent(activity, SearchRsv_v2.class);
                intent.putExtra("cid", reservationId);
                activity.startActivity(intent);
            }
        });
        popupBuilder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }
}
