/*
 * Gathers the customers of one appointment and hands their e-mail addresses or phone numbers to
 * the matching app. It loads the appointment row, parses its customer id list, optionally fills
 * the message template, and keeps the usable addresses. It then branches on action and on the
 * clicked button. Nothing happens when the appointment, its customers or every usable address is
 * missing.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;

import common.FeatureFlags;

import gmin.app.reservations.hr2g.free.R;
import gmin.app.reservations.hr2g.free.ReservationDb;

import java.util.ArrayList;

/**
 * Contact actions for the customers of one appointment. channel 1 reaches the first customer
 * only, channel 2 all of them. action 3 writes an e-mail; action 4 uses the phone: a call
 * (R.id.btCall), the messenger (R.id.btContactWA) or an SMS (any other view).
 */
public abstract class AppointmentActions {
    private static final int CHANNEL_FIRST = 1;
    private static final int ACTION_EMAIL = 3;

    /**
     * text null means the message template setting, filled for the first customer.
     */
    public static void perform(Activity activity, DatabaseHelper database, DatabaseInitializer settings, int channel, int action, long appointmentId, String text, int clickedViewId, View anchor) {
        // Each early return leaves the screen unchanged with no message to the user.
        ContentValues appointment = ReservationDb.loadById(appointmentId, activity, database);
        if (appointment == null)
            return;
        ArrayList ids = ReservationDb.parseIdList(appointment.getAsString(activity.getString(R.string.db_column_appointment_customer_ids)));
        if (ids.isEmpty())
            return;
        if (channel == CHANNEL_FIRST)
            ids = new ArrayList(ids.subList(0, 1));

        // The template is filled for the first listed customer even if that customer is later
        // skipped for lacking an address.
        long firstId = (Long) ids.get(0);
        if (text == null) {
            text = DatabaseInitializer.getValue(activity, activity.getString(R.string.db_column_feat_riptide));
            // The placeholders are replaced one after another; the two summary calls differ only
            // in their last argument, 0 or 1.
            text = text.replace(activity.getString(R.string.r_tide_duid), ReservationDataLoader.buildRideSummaryText(activity, database, firstId, 0));
            text = text.replace(activity.getString(R.string.r_tide_suid), ReservationDataLoader.buildRideSummaryText(activity, database, firstId, 1));
            // The third placeholder becomes a stored setting value, not a customer field.
            text = text.replace(activity.getString(R.string.r_tide_rider_phone), DatabaseInitializer.getValue(activity, activity.getString(R.string.fl_identification_number_mobile)));
        }

        // Addresses and numbers shorter than 4 characters count as absent.
        ArrayList<String> recipients = new ArrayList<>();
        String firstName = "";
        for (Object id : ids) {
            ContentValues customer = ReservationDataLoader.queryRideValues((Long) id, activity, database);
            if (customer == null)
                continue;
            // Action 3 reads the e-mail column; every other action reads the phone column.
            String address = customer.getAsString(activity.getString(action == ACTION_EMAIL ? R.string.db_column_customer_email : R.string.db_column_customer_phone));
            if (address == null || address.trim().length() < 4)
                continue;
            if (recipients.isEmpty())
                firstName = customer.getAsString(activity.getString(R.string.db_column_customer_first_name)) + " " + customer.getAsString(activity.getString(R.string.db_column_customer_name));
            recipients.add(address.trim());
        }
        if (recipients.isEmpty())
            return;

        if (action == ACTION_EMAIL) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Every kept address goes into one e-mail; the chooser lets the user pick the mail
            // app.
            intent.putExtra(Intent.EXTRA_EMAIL, recipients.toArray(new String[0]));
            intent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.setType("message/rfc822");
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_email_menu_promtp)));
        } else if (clickedViewId == R.id.btCall) {
            // A call goes only to the first usable number, even when channel 2 collected several.
            ContactActions.dial(activity, recipients.get(0));
        } else if (clickedViewId == R.id.btContactWA) {
            FeatureFlags.addContact(activity, recipients.get(0), firstName);
        } else {
            // The numbers are joined with commas; sendSms turns them into semicolons for the SMS
            // URI.
            ContactActions.sendSms(activity, String.join(",", recipients), text, true);
        }
    }
}
