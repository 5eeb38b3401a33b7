/*
 * Lets the user create or edit one row of the table named by the tableName resource: names, email,
 * address, notes, coordinates, a linked servant and an optional linked device contact. onCreate
 * wires the views and reads the "user_db_id" extra, where -1 means a new record. onStart then
 * prefills a new record and picks the default servant, and loadUser fills the empty fields from
 * the stored row and starts a background ServantLoadTask. Save, close and delete all go through
 * onActionClick, which writes the row and returns "user_db_id" to the caller, while delete first
 * passes through a confirmation that ends in deleteCallback. Coordinates are shared with
 * SharedPreferences, which onCreate resets, loadUser fills and onResume reads back, and results
 * from the camera, map, name picker and other screens arrive in onActivityResult by request code.
 */
package gmin.app.reservations.hr2g.free;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdView;

import app.reservations.cache.ActivityBanner;
import app.reservations.cache.ConfirmDialog;
import app.reservations.cache.ContactActions;
import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DefaultValues;
import common.FeatureFlags;
import app.reservations.cache.ItemActionMenu;
import app.reservations.cache.OptionsPopup;
import app.reservations.cache.PermissionHelper;
import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.PremiumChecker;
import app.reservations.cache.ReservationDataLoader;
import app.reservations.cache.SlotResolver;
import cache.ServantSync;
import app.reservations.cache.ThemeUtils;

import dialogs.LinkOpener;
import popup.PopupBuilder;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The fields below hold the edit state for one record. userId and contactId change during a save,
 * and servantDbId changes whenever a servant is shown, so the callbacks and click handlers always
 * see the latest values.
 */
public class CreateUserActivity extends ComponentActivity {
    DatabaseInitializer helper;
    /**
     * Settings read in onCreate. Its read_contacts_sync entry must be "Y" before contact deletion
     * or the SMS and phone popup rows are allowed, so it has to be loaded before any of those
     * paths run.
     */
    private ContentValues profile = null;
    private final ComponentActivity activity = this;
    private EditText firstNameEdit = null;
    private EditText lastNameEdit = null;
    private EditText fullNameEdit = null;
    /**
     * While true, focusing an empty full-name field opens the options popup instead of the
     * keyboard. The cancel path sets it to false so the refocus it triggers does not reopen the
     * popup, and the next loss of focus sets it back to true.
     */
    private boolean popupOnFocus = true;
    private EditText emailEdit = null;
    private EditText notesEdit = null;
    private Button actionButton = null;
    /**
     * Id of the row being edited, or noUserId for a new record. After the first save inserts the
     * row, it holds the new id.
     */
    private long userId;
    /**
     * Servant linked to this record, or -1 until it comes from the stored row, the default servant
     * or a pick. Only showServant changes it once a servant is found.
     */
    private long servantDbId = -1;
    /**
     * Id of the linked device contact, read from the alarmId column. A value above 0 means a
     * contact is linked, and -1 means none.
     */
    private int contactId = -1;
    /**
     * Taken from the "servant_id" extra and only echoed back to the caller as "servant_db_id". It
     * is never read from or written to the table.
     */
    private long servantId;
    /**
     * Sentinel for "no row yet". onCreate sets it to -1 before any comparison uses it.
     */
    private static long noUserId;
    private String tableName;
    /**
     * Created with the activity on the UI thread. ServantLoadTask posts its view changes here from
     * its background thread.
     */
    final Handler handler = new Handler();
    private AdView adView;
    private ActivityBanner adLoader;
    /**
     * Activity-wide helper, closed in onDestroy. loadUser and the save path open and close their
     * own local helpers instead.
     */
    DatabaseHelper dbHelper;
    /**
     * Holds the full-name extra used to prefill a new record in onStart.
     */
    private String savedFullName;
    /**
     * Holds the last-name extra used to prefill both name fields of a new record in onStart.
     */
    private String savedSurname;
    /**
     * Runs after the delete confirmation. It only acts on the confirm button id and only for
     * an existing record. It always returns false.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.arg1 != R.id.archivebutton2)
                return false;
            if (userId != noUserId) {
                // Links to the record are removed before its own data and row, so nothing is left
                // pointing at a deleted id.
                ReservationDb.removeUserFromAll(userId, activity, dbHelper);
                String[] args = {"" + userId};
                // The contact is deleted only when SMS is supported, contact sync is "Y", a
                // contact is linked and arg2 is 1. onActionClick opens the dialog with its last
                // argument true only when contactId > 0.
                if (ContactActions.isSmsSupported(activity.getApplicationContext())
                        && profile.getAsString(getResources().getString(R.string.read_contacts_sync)).trim().equals("Y")
                        && contactId > 0 && message.arg2 == 1) {
                    SlotResolver.deleteContact(activity, contactId);
                }
                UserDataCleaner.deleteUserData(userId, activity, dbHelper);
                // The row is deleted last. The caller then receives "user_db_id" = -1 as the sign
                // that the record is gone.
                dbHelper.getWritableDatabase().delete(tableName, "_id = ?", args);
                Intent data = new Intent();
                data.putExtra("user_db_id", noUserId);
                setResult(RESULT_OK, data);
                finish();
            }
            return false;
        }
    };
    /**
     * Both coordinates equal to -1.0 means "no location". That pair decides the location icon and
     * whether loadUser copies the stored coordinates.
     */
    private double latitude = -1.0;
    private double longitude = -1.0;
    /**
     * Request code for the map picker. onActivityResult matches it and accepts the result only
     * when both "lat" and "lng" are present.
     */
    private final int mapRequestCode = 43615;
    /**
     * Deletes every file already in the app's external pictures folder, so at most one photo waits
     * there, then creates a new "photo-…jpg" temp file. Its path is kept in photoPath for
     * onActivityResult. An IOException from createTempFile reaches the camera click handler, which
     * then launches nothing.
     */
    private File createPhotoFile() throws IOException {

        // Prepare a photo storage (ensure we have only one photo buffered)
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir.isDirectory()) {
            for(File oldPhoto : storageDir.listFiles())
                oldPhoto.delete();
        }

        // Create a temporary file name for a photo
        File image = File.createTempFile("photo-", ".jpg", storageDir);
        photoPath = image.getAbsolutePath();
        return image;
    }
    /**
     * Created in onCreate and handed to every ServantSync load. onResume hides it and onDestroy
     * dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * The popup is dismissed first, so it closes even when an action returns early. Email, SMS and
     * phone share one lookup of the record's values and one message text. A missing record (null)
     * ends the click with no action.
     */
    private void onPopupItemClick(View view, PopupWindow popup) {
        popup.dismiss();
        String text = "";
        switch (view.getId()) {
            case R.id.btnEmailAction:
            case R.id.btnSmsAction:
            case R.id.btnPhoneAction:
                ContentValues user = ReservationDataLoader.queryRideValues(userId, this.activity, dbHelper);
                if (user == null)
                    return;
                // The phone number is read before the branch even for email, because the SMS and
                // phone paths both need it.
                String phoneNumber = user.getAsString(getApplicationContext().getResources().getString(R.string.TABLE_CONTACT_COLUMN_PHONE)).trim();
                // The text is the configured SMS template with three placeholders replaced: two by
                // ride summaries (variants 0 and 1) and one by the configured phone option.
                text = DatabaseInitializer.getValue(this.activity, this.activity.getString(R.string.DB_W_CTRLOPT_SMS_TEMPLATE)).replace(this.activity.getString(R.string.smsTPPatternP), ReservationDataLoader.buildRideSummaryText(this.activity, dbHelper, userId, 0)).replace(this.activity.getString(R.string.smsTPPatternAP), ReservationDataLoader.buildRideSummaryText(this.activity, dbHelper, userId, 1)).replace(this.activity.getString(R.string.smsTPPatternPH), DatabaseInitializer.getValue(this.activity, this.activity.getString(R.string.DB_W_CTRLOPT_PHONE)));
                if (view.getId() == R.id.btnEmailAction) {
                    String email = user.getAsString(this.activity.getString(R.string.TABLE_CONTACT_COLUMN_EMAIL)).trim();
                    // An address shorter than 4 characters counts as missing, e.g. "a@b" is
                    // ignored.
                    if (email.length() < 4)
                        return;
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    sendIntent.setType("message/rfc822");
                    startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.send_email_menu_promtp)));
                    return;
                }
                if (view.getId() == R.id.btnSmsAction) {
                    // The same 4-character minimum applies to the number for SMS and for dialing
                    // below.
                    if (phoneNumber.length() < 4)
                        return;
                    ContactActions.sendSms(this, phoneNumber, text, false);
                    return;
                }
                if (phoneNumber.length() < 4)
                    return;
                ContactActions.dial(this, phoneNumber);
                return;
            // The reminder rows need only the number and a display name, not the message text.
            case R.id.btnReminder:
            case R.id.btnReminderAction:
                ContentValues contact = ReservationDataLoader.queryRideValues(userId, this.activity, dbHelper);
                if (contact == null)
                    return;
                String number = contact.getAsString(getApplicationContext().getResources().getString(R.string.TABLE_CONTACT_COLUMN_PHONE)).trim();
                String userName = "" + contact.getAsString(this.getString(R.string.TABLE_CONTACT_COLUMN_FIRSTNAME));
                // The name is built as the first name, then a space only when the first name is
                // non-empty, then the last name, e.g. "Ann" and "Lee" give "Ann Lee".
                if (!userName.isEmpty())
                    userName = userName + " ";
                userName = userName + contact.getAsString(this.getString(R.string.TABLE_CONTACT_COLUMN_LASTNAME));
                FeatureFlags.addContact(this.activity, number, userName);
        }
    }
    /**
     * Returns true when at least one installed service matches the explicit package and class from
     * the callLogPackage and callLogService resources. actionCallback uses it to choose between
     * launching that component and opening the app page.
     */
    public static boolean isServiceAvailable(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getString(R.string.callLogPackage), context.getString(R.string.callLogService));
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> list = packageManager.queryIntentServices(intent,
                0);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Fills the form from the stored row but sets a field only while it is still empty, so text
     * restored or typed before this onStart call is kept. For a new record no row has id -1, so
     * only the cleanup and the background task run.
     */
    private void loadUser(long userId) {
        DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, new String[]{BaseColumns._ID, getResources().getString(R.string.servantId), getResources().getString(R.string.alarmId), getResources().getString(R.string.lastName), getResources().getString(R.string.firstName), getResources().getString(R.string.fullName),getResources().getString(R.string.email), getResources().getString(R.string.address),getResources().getString(R.string.lat),getResources().getString(R.string.lng),getResources().getString(R.string.notes)
        }, "_id = ?", new String[]{"" + userId}, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {

            if(firstNameEdit.getText().toString().trim().length() == 0)
                firstNameEdit.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.firstName))));

            if(lastNameEdit.getText().toString().trim().length() == 0)
                lastNameEdit.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.lastName))));

            if(fullNameEdit.getText().toString().trim().length() == 0)
                fullNameEdit.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.fullName))));

            if(emailEdit.getText().toString().trim().length() == 0)
                emailEdit.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.email))));

            if(((EditText)findViewById(R.id.AddressEditText)).getText().toString().trim().length() == 0)
                ((EditText)findViewById(R.id.AddressEditText)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.address))));

            if(notesEdit.getText().toString().trim().length() == 0)
                notesEdit.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.notes))));

            // A contact id above 0 ticks the sync box. The value is stored even when it is 0 or
            // -1, so a save writes back what was read.
            int contactId = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.alarmId)));
            ((CheckBox)findViewById(R.id.synchroniseSelect)).setChecked(false);
            this.contactId = contactId;
            if(contactId > 0) {
                ((CheckBox)findViewById(R.id.synchroniseSelect)).setChecked(true);
            }

            // A servant picked earlier in this session wins over the stored one.
            if(servantDbId == -1)
                servantDbId = cursor.getLong(cursor.getColumnIndex(getResources().getString(R.string.servantId)));
            showServant(servantDbId);
            // Stored coordinates are used only while none are set, and they are mirrored to
            // SharedPreferences because onResume reloads latitude and longitude from there.
            if(latitude == -1.0 && longitude == -1.0) {
                latitude = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.lat)));
                longitude = cursor.getDouble(cursor.getColumnIndex(getResources().getString(R.string.lng)));
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
                editor.putFloat(getString(R.string.pref_latitude), (float) latitude);
                editor.putFloat(getString(R.string.pref_longitude), (float) longitude);
                editor.commit();
                ((ImageView) findViewById(R.id.findLocalButton)).setImageResource(ThemeUtils.resolveResourceId(activity, R.attr.ico_location_unset));
            } else
                ((ImageView) findViewById(R.id.findLocalButton)).setImageResource(ThemeUtils.resolveResourceId(activity, R.attr.ico_location_set));

        }
        // The cursor and local helper are closed here whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        dbHelper.close();
        // The background load gets "first last" built from the fields as they now are, e.g. "Ann
        // Lee", plus the record id.
        new ServantLoadTask(firstNameEdit.getText().toString().trim() + " " + lastNameEdit.getText().toString().trim(), userId).execute();
    }

    /**
     * Shows a servant on the servant button and makes it the current one. If no values are found,
     * neither the button nor servantDbId changes.
     */
    private void showServant(long selectedServantDbId) {
        ContentValues servant = DefaultValues.loadValues(selectedServantDbId, this.activity, dbHelper);
        if(servant == null) {
            return;
        }

        Button servantButton = (Button)activity.findViewById(R.id.serantButton);
        // The button background comes from the servant's color column, and the text is forced
        // white to stay readable on it.
        servantButton.setBackgroundResource(DefaultValues.getBackgroundRes(activity, servant.getAsInteger(activity.getString(R.string.DbColAddressColor))));
        ((Button)activity.findViewById(R.id.serantButton)).setTextColor(Color.WHITE);

        // The two name columns are joined with no separator.
        String servantName = servant.getAsString(activity.getString(R.string.db_column_servant_first_name)) + servant.getAsString(activity.getString(R.string.db_column_servant_name));
        ((Button)activity.findViewById(R.id.serantButton)).setText(servantName);
        servantDbId = selectedServantDbId;
    }
    /**
     * Results are told apart by request code. The map overlay shown by the location button is
     * hidden first whatever the result, and a missing overlay view is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            findViewById(R.id.MapSelectedItemOverlay).setVisibility(View.GONE);
        } catch (Exception e) { }

        // 21092 is the name-picker request sent from actionCallback. Its "cn" extra replaces the
        // full name.
        if(requestCode == 21092) {
            if(data == null)
                return;
            if(!data.hasExtra("cn"))
                return;
            fullNameEdit.setText(data.getStringExtra("cn"));
        } else if (requestCode == getResources().getInteger(R.integer.camera_request_code)) {
            // Only a successful capture saves the photo and revokes the URI grants made before
            // launch. Any failure there is ignored.
            if (resultCode == RESULT_OK) {
                try {
                    ServantSync loader = new ServantSync(activity, dbHelper);
                    loader.savePhoto(activity, userId, photoPath);
                activity.getApplicationContext().revokeUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception e) {
                }
            }
            // The path and URI are cleared after any camera result, so the next capture starts
            // fresh.
            photoPath = null;
            photoUri = null;
        } else if (requestCode == 21091)  {
            try {
                ServantSync loader = new ServantSync(activity, dbHelper);
                loader.startLoading(handler, progressDialog, (LinearLayout) findViewById(R.id.progressLayout), userId, "");
            } catch (Exception e) {}
        } else if (requestCode == getResources().getInteger(R.integer.textRequestCode) && resultCode == RESULT_OK) {
            // "dcn" names the field the returned text belongs to. Only the notes field is handled,
            // and the text comes from "t".
            String target = data.getStringExtra("dcn");
            if(target.equals(activity.getString(R.string.notes)))
                new Handler().post(new Runnable() {
                    public void run() {
                        ((EditText) findViewById(R.id.notesEdit)).setText(data.getStringExtra("t"));
                    }
                });
        } else if (requestCode == mapRequestCode && data != null && data.hasExtra("lat") && data.hasExtra("lng")) {
            // -1 is the fallback, matching the "not set" value.
            latitude = data.getDoubleExtra("lat", -1);
            longitude = data.getDoubleExtra("lng", -1);
        } else {
            if(servantDbId == -1)
                servantDbId = DefaultValues.loadDefaultId(getApplicationContext());
            showServant(servantDbId);
        }
    }

    /**
     * Called from actionCallback when the call-log service is not installed. It hands LinkOpener
     * the "!" marker, the message from calllog_app_required and the address of the page.
     */
    public static void openAppPage(Activity activity) {
        String[] link = { "!", activity.getString(R.string.calllog_app_required), "http://www.apps.example/apps/CallLogLib" };
        LinkOpener.open(activity, link[0], link[1], link[2]);
    }
    /**
     * Handles the save, close and delete buttons by view id and always returns true, including the
     * early returns.
     */
    public boolean onActionClick(View view) {
        Intent data = new Intent();
        if(view.getId() == R.id.btnSave) {
            // A save needs at least one of the two names to have 2 or more trimmed characters,
            // e.g. "Al" with an empty last name passes, but "A" with "B" returns without saving.
            if (firstNameEdit.getText().toString().trim().length() < 2 && lastNameEdit.getText().toString().trim().length() < 2) {
                return true;
            }

            DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.clear();
            values.put(getResources().getString(R.string.servantId), servantDbId);
            values.put(getResources().getString(R.string.firstName), firstNameEdit.getText().toString().trim());
            values.put(getResources().getString(R.string.lastName), lastNameEdit.getText().toString().trim());
            values.put(getResources().getString(R.string.fullName), fullNameEdit.getText().toString().trim());
            values.put(getResources().getString(R.string.email), emailEdit.getText().toString().trim());
            values.put(getResources().getString(R.string.address), ((EditText)findViewById(R.id.AddressEditText)).getText().toString().trim());
            values.put(getResources().getString(R.string.notes), notesEdit.getText().toString().trim());
            values.put(getResources().getString(R.string.lat), latitude);
            values.put(getResources().getString(R.string.lng), longitude);

            // A contact is created only for a new record, or for an existing one whose contactId is
            // exactly -1. A contactId of 0 does not trigger creation.
            if(((CheckBox)findViewById(R.id.synchroniseSelect)).isChecked()) {
                if( (userId != noUserId && contactId == noUserId ) || userId == noUserId) {
                    // When a permission request is shown, the tap ends without saving, so the user
                    // has to press save again afterwards.
                    if (true == PermissionHelper.requestPermission(this, new Handler(), 1)) {
                        return true; // request asked
                    }
                    // The returned contact id is written to the row below.
                    contactId = SlotResolver.addContact(activity,
                            firstNameEdit.getText().toString().trim(), lastNameEdit.getText().toString().trim(), fullNameEdit.getText().toString().trim(),
                            emailEdit.getText().toString().trim(),((EditText)findViewById(R.id.AddressEditText)).getText().toString().trim());
                }
            } else if(ContactActions.isSmsSupported(activity.getApplicationContext())
                    && profile.getAsString(getResources().getString(R.string.read_contacts_sync)).trim().equals("Y")) {
                // Unticking sync removes the linked contact and clears contactId. This happens only
                // when SMS is supported and contact sync is "Y".
                if(contactId > 0) {
                    if (true == PermissionHelper.requestPermission(this, new Handler(), 1)) {
                        return true; // request asked
                    }
                    SlotResolver.deleteContact(activity, contactId);
                    // -1 marks the record as unlinked and is written to the row in the update that
                    // follows.
                    contactId = -1;
                }
            }

            // An existing row gets contactId in the same update as the other fields, and a linked
            // contact is updated with the new values first.
            if(userId != noUserId) {
                String[] args = {"" + userId};
                values.put(getResources().getString(R.string.alarmId), contactId);
                // The contact is updated only while it is linked, i.e. contactId > 0.
                if(contactId > 0)
                    SlotResolver.updateContact(activity, contactId,
                            firstNameEdit.getText().toString().trim(), lastNameEdit.getText().toString().trim(), fullNameEdit.getText().toString().trim(),
                            emailEdit.getText().toString().trim(),((EditText)findViewById(R.id.AddressEditText)).getText().toString().trim());

                db.update(tableName, values, "_id = ?", args);
            } else {
                // The insert must happen first to obtain the id. contactId is then written in a
                // second update. insertOrThrow throws instead of returning -1 on failure.
                userId = db.insertOrThrow(tableName, null, values);
                String[] args = {"" + userId};
                values.clear();
                values.put(getResources().getString(R.string.alarmId), contactId);

                db.update(tableName, values, "_id = ?", args);
                // The new id is linked only after the row exists.
                ReservationDb.addUser(userId, activity, dbHelper);
            }

            // Only the local helper opened above is closed, and the activity-wide dbHelper stays
            // open.
            dbHelper.close();

            // Send result to the caller
            data.putExtra("user_db_id", userId);
            data.putExtra(getApplicationContext().getResources().getString(R.string.firstName), firstNameEdit.getText().toString());
            data.putExtra(getApplicationContext().getResources().getString(R.string.lastName), lastNameEdit.getText().toString());

            // This echoes the id received in the "servant_id" extra, not servantDbId.
            data.putExtra("servant_db_id", servantId);
            setResult(RESULT_OK, data);
            finish();
        }

        // Closing an existing record returns OK with its id and names so the caller can refresh.
        // Closing a new, unsaved one returns CANCELED.
        if(view.getId() == R.id.btnClose) {
            if( userId != noUserId) {
                data.putExtra("user_db_id", userId);
                data.putExtra(getApplicationContext().getResources().getString(R.string.firstName), firstNameEdit.getText().toString());
                data.putExtra(getApplicationContext().getResources().getString(R.string.lastName), lastNameEdit.getText().toString());
                setResult(RESULT_OK, data);
            } else
                setResult(RESULT_CANCELED, data);

            data.putExtra("servant_db_id", servantId);
            finish();
        }
        // Delete does nothing for an unsaved record. The dialog's last argument is true only when
        // a contact is linked, and deleteCallback reads the answer.
        if(view.getId() == R.id.btnDeleteItem) {
            if(userId != noUserId) {
                if(contactId > 0) {
                    ConfirmDialog.show(view, "?", "", deleteCallback, true);
                } else {
                    ConfirmDialog.show(view, "?", "", deleteCallback, false);
                }
            }
        }
        return true;
    }
    /**
     * Builds the options menu for this record. The SMS and phone rows appear only when contact
     * sync is "Y" and the device supports each action, the email row needs bit 2 of the record's
     * contact flags, and SMS, phone and reminder need bit 1. Flags 3 enable both.
     */
    public void showOptionsPopup(View anchorView, String title) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.split_hr_options_menu_layout);
        View containerView = builder.getContentView();
        final PopupWindow popupWindow = builder.getPopupWindow();

        builder.setTitle(title);
        containerView.findViewById(R.id.labelView).setVisibility(View.GONE);
        containerView.findViewById(R.id.btnGallery).setVisibility(View.GONE);
        containerView.findViewById(R.id.btnEmail).setVisibility(View.GONE);
        containerView.findViewById(R.id.btnAAD).setVisibility(View.GONE);

        // Contact sync is read from the stored options here, while the check below reads it from
        // profile, and either one can hide the SMS and phone rows.
        boolean synchronizeContactMode = DatabaseInitializer.getValue(activity, activity.getString(R.string.read_contacts_sync)).trim().equals("Y");
        if(!synchronizeContactMode || !ContactActions.isCallSupported(activity))
            containerView.findViewById(R.id.btnPhone).setVisibility(View.GONE);
        if(!synchronizeContactMode || !ContactActions.isSmsSupported(activity))
            containerView.findViewById(R.id.btnSms).setVisibility(View.GONE);
        int contactFlags = ReservationDataLoader.countFieldsForRide(userId, activity, dbHelper);

        if((contactFlags & 2) != 0) {
            containerView.findViewById(R.id.btnEmail).setVisibility(View.VISIBLE);
            Button emailButton = containerView.findViewById(R.id.btnEmailAction);
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPopupItemClick(view, popupWindow);
                }
            });
        } else {
            containerView.findViewById(R.id.btnEmail).setVisibility(View.GONE);
        }

        if(profile.getAsString(getResources().getString(R.string.read_contacts_sync)).trim().equals("Y")) {
            if ((contactFlags & 1) != 0 ) {
                Button smsButton = containerView.findViewById(R.id.btnSmsAction);
                smsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPopupItemClick(view, popupWindow);
                    }
                });
                Button phoneButton = containerView.findViewById(R.id.btnPhoneAction);
                phoneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onPopupItemClick(view, popupWindow);
                    }
                });
            } else {
                containerView.findViewById(R.id.btnSms).setVisibility(View.GONE);
                containerView.findViewById(R.id.btnPhone).setVisibility(View.GONE);
            }
        } else {
            containerView.findViewById(R.id.btnSms).setVisibility(View.GONE);
            containerView.findViewById(R.id.btnPhone).setVisibility(View.GONE);
        }

        // The reminder row also needs FeatureFlags to report enabled.
        if(FeatureFlags.isEnabled(activity) && (contactFlags & 1) != 0 ) {
            containerView.findViewById(R.id.btnReminder).setVisibility(View.VISIBLE);
            containerView.findViewById(R.id.btnReminderAction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPopupItemClick(view, popupWindow);
                }
            });
        } else {
            containerView.findViewById(R.id.btnReminder).setVisibility(View.GONE);
        }

        // The popup opens only if SMS, phone or reminder is visible, so an email row by itself
        // does not open it.
        if(containerView.findViewById(R.id.btnSms).getVisibility() != View.VISIBLE
                && containerView.findViewById(R.id.btnPhone).getVisibility() != View.VISIBLE
                && containerView.findViewById(R.id.btnReminder).getVisibility() != View.VISIBLE) {
            return;
        }

        builder.show(activity, anchorView,
                ThemeUtils.getThemeIndex(activity));
    }
    /**
     * Set by createPhotoFile. Read after the camera returns, then cleared.
     */
    String photoPath;
    /**
     * Content URI for the photo file, created in the camera click handler and revoked after a
     * successful capture.
     */
    Uri photoUri;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The footer theme is applied again because the activity handles this configuration change
        // itself.
        ThemeUtils.applyViewTheme(activity, R.id.activityFooterMenu);

    }
    /**
     * Sets up the screen, resets the shared coordinate state and wires all click handlers. Record
     * data is loaded later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views use it. Android
        // requires requestWindowFeature before content is set.
        ThemeUtils.applyTheme(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.split_hr_edit_user_layout);

        ThemeUtils.applyViewTheme(activity, R.id.activityFooterMenu);

        // Non-premium users get a non-personalized banner, and premium users get the container
        // hidden.
        if (! PremiumChecker.isPremium(activity)) {
            findViewById(R.id.bannerContainer).setVisibility(View.VISIBLE);
            (new ActivityBanner()).showNonPersonalizedAd(activity, (LinearLayout)findViewById(R.id.bannerContainer));
        } else {
            findViewById(R.id.bannerContainer).setVisibility(View.GONE);
        }
        photoPath = null;
        photoUri = null;
        // The coordinates are reset in the fields and in SharedPreferences, so values left by an
        // earlier edit screen are not read back by onResume or loadUser.
        latitude = -1.0;
        longitude = -1.0;
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putFloat(getString(R.string.pref_latitude), -1F);
        editor.putFloat(getString(R.string.pref_longitude),  -1F);
        editor.commit();

        helper = new DatabaseInitializer(getApplicationContext());
        profile = DatabaseInitializer.readSettings(getApplicationContext());
        dbHelper = new DatabaseHelper(activity);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.loading_wait));
        progressDialog.setCancelable(false);

        firstNameEdit = (EditText) findViewById(R.id.firstNameEdit);
        lastNameEdit = (EditText)findViewById(R.id.lastNameEdit);
        fullNameEdit = (EditText)findViewById(R.id.fullNameEdit);
        emailEdit = (EditText)findViewById(R.id.emailEdit);
        notesEdit = (EditText)findViewById(R.id.notesEdit);

        actionButton = (Button)findViewById(R.id.serantButton);

        tableName = getApplicationContext().getResources().getString(R.string.tableName);

        // The sentinel is set before the extras are read, because -1 is also their default.
        noUserId = -1;
        userId = getIntent().getLongExtra("user_db_id", noUserId);
        savedFullName = "";
        servantId = getIntent().getLongExtra("servant_id", noUserId);

        findViewById(R.id.menuButton).setOnClickListener((v) -> showOptionsPopup(v, "?"));

        ((ImageButton)findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(v);
            }
        });
        // A new record cannot be deleted, so the button is hidden and gets no listener.
        if(userId == -1) {
            findViewById(R.id.btnDeleteItem).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnDeleteItem).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick(v);
                }
            });
        }

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClick(v);
            }
        });

        // Choosing an item in the servant menu returns its id through loadCallback.
        actionButton.setOnClickListener((v) -> ItemActionMenu.show(activity, v, dbHelper, loadCallback));

        findViewById(R.id.callCameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a camera the button does nothing. When a permission request is shown,
                // onRequestPermissionsResult replays this click once CAMERA is granted.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
                    return;
                if (true == PermissionHelper.requestPermission(activity, new Handler(), 3)) {
                    return; // request asked
                }
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Create the file the photo should go to
                File photoFile = null;
                try {
                    photoFile = createPhotoFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (photoFile != null)
                {
                    // The URI authority is the package name plus ".provider". Read and write
                    // access is granted to every activity that can handle the capture intent, so
                    // whichever camera app is picked can write the file.
                    photoUri = FileProvider.getUriForFile(activity,
                            activity.getApplicationContext().getPackageName() + ".provider", photoFile);
                    List<ResolveInfo> resInfoList = activity.getPackageManager()
                            .queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    // Let the camera app write the photo to the file
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(cameraIntent, getResources().getInteger(R.integer.camera_request_code));
                }
            }
        });
        ((ImageButton) findViewById(R.id.directReminderButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the servant editor for the current servant. Its result falls into the last
                // branch of onActivityResult, which refreshes the servant button.
                Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);

                intent.putExtra("servant_id", servantDbId);
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.requestcode_create_servant));
            }
        });
        ((ImageButton)findViewById(R.id.SendNotesButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sending needs a saved record and an email of at least 2 characters.
                if(userId == noUserId)
                    return;
                if(((EditText)findViewById(R.id.emailEdit)).getText().toString().trim().length() < 2)
                    return;
                String[] recipients = {((EditText)findViewById(R.id.emailEdit)).getText().toString().trim()};
                // The mail template has three tags replaced: two by ride summaries (variants 0 and
                // 1) and one by the general date format option.
                String text = DatabaseInitializer.getValue(activity, activity.getString(R.string.mail_template)).replace(activity.getString(R.string.template_tag_first_name), ReservationDataLoader.buildRideSummaryText(activity, dbHelper, userId, 0)).replace(activity.getString(R.string.template_tag_last_name), ReservationDataLoader.buildRideSummaryText(activity, dbHelper, userId, 1)).replace(activity.getString(R.string.template_tag_date), DatabaseInitializer.getValue(activity, activity.getString(R.string.date_format_general)));

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "... ?");
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email_menu_promtp)));
            }
        });

        findViewById(R.id.searchEditTextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed notes are passed as "tx". This screen starts without waiting for a
                // result.
                Intent intent = new Intent(getApplicationContext(), SearchTextAct.class);
                intent.putExtra("tx", ((EditText)findViewById(R.id.notesEdit)).getText().toString().trim());
                startActivity(intent);
            }
        });

        // Adds a dashed separator line to the end of the notes.
        findViewById(R.id.entryLineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.notesEdit)).append("\n------\n");
            }
        });

        findViewById(R.id.insertDateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The date and time use the device's locale formats, e.g. " * 3/4/25  9:05 AM *
                // ".
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText)findViewById(R.id.notesEdit)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });

        findViewById(R.id.findLocalButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay covers the form until onActivityResult hides it again.
                findViewById(R.id.MapSelectedItemOverlay).setVisibility(View.VISIBLE);
                Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
                intent.putExtra("l4", 1);
                // The current coordinates, possibly -1, are sent so the map can start from them.
                intent.putExtra("lat", latitude);
                intent.putExtra("lng", longitude);
                intent.putExtra("ee", 123);

                // The title is "first last", with the space added only when a first name exists.
                String userName = "";
                if(((EditText)findViewById(R.id.firstNameEdit)).getText().toString() != null)
                    userName = ((EditText)findViewById(R.id.firstNameEdit)).getText().toString();
                if(((EditText)findViewById(R.id.lastNameEdit)).getText().toString() != null) {
                    if(!userName.isEmpty())
                        userName = userName + " ";
                    userName = userName + ((EditText)findViewById(R.id.lastNameEdit)).getText().toString();
                }

                intent.putExtra("lt", userName);
                startActivityForResult(intent, mapRequestCode);
            }
        });
        findViewById(R.id.MapSelectedItemOverlay).setVisibility(View.GONE);
        fullNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The popup is offered only while the field is empty. The keyboard is hidden first
                // so it does not cover the popup.
                if(hasFocus && popupOnFocus) {
                    EditText textField = (EditText)v;
                    if(textField.getText().toString() == null || textField.getText().toString().isEmpty()) {
                        ThemeUtils.hideKeyboard(activity, v);
                        OptionsPopup.show(activity, actionCallback, R.layout.split_hr_callbox_options_menu_layout, new int[] { R.id.btnPickServant, R.id.btnCancel }, getString(R.string.phone_input_options_title), fullNameEdit);
                    }
                } else {
                    popupOnFocus = true;
                }
            }
        });
        adLoader = new ActivityBanner();
        adLoader.show(activity);
    }

    /**
     * The dialog is dismissed before the activity goes away so its window is not left attached.
     * The shared helper is closed here.
     */
    @Override
    protected void onDestroy() {
        if(progressDialog != null)
            progressDialog.dismiss();
        if (adView != null)
            adView.destroy();
        if (dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * When handleResult returns 0 and CAMERA was among the requested permissions, the camera click
     * is replayed, so the capture starts without another tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int permissionResult = PermissionHelper.handleResult(this, new Handler(), requestCode, permissions, grantResults);

        if(permissionResult == 0) {
            for( String perm : permissions) {
                if(perm.equals(Manifest.permission.CAMERA))
                    findViewById(R.id.callCameraButton).callOnClick();
            }
        }
    }

    /**
     * Coordinates are reloaded from SharedPreferences each time, so they come back as float
     * precision. -1F converts exactly to -1.0, so the unset check still holds, and the location
     * icon is chosen again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (progressDialog != null)
            progressDialog.hide();
        if (adView != null)
            adView.resume();

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        latitude = sharedPref.getFloat(getString(R.string.pref_latitude), -1F);
        longitude = sharedPref.getFloat(getString(R.string.pref_longitude),  -1F);
        if(latitude == -1.0 && longitude == -1.0)
            ((ImageView) findViewById(R.id.findLocalButton)).setImageResource(ThemeUtils.resolveResourceId(activity, R.attr.ico_location_unset));
        else
            ((ImageView) findViewById(R.id.findLocalButton)).setImageResource(ThemeUtils.resolveResourceId(activity, R.attr.ico_location_set));

    }
    /**
     * A new record gets its delete button disabled, names prefilled from intent extras and a
     * default servant. Then loadUser runs on every start, including after returning from another
     * screen, and it fills only fields that are still empty.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if( userId == noUserId) {
            // Nothing to delete
            findViewById(R.id.btnDeleteItem).setEnabled(false);
            // New record: prefill the names from the intent extras
            try {
                if (fullNameEdit.getText().toString().trim().length() == 0) {
                    savedFullName = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.fullName));
                    fullNameEdit.setText(savedFullName);
                }
            } catch (Exception e) {}
            try {
                if (firstNameEdit.getText().toString().trim().length() == 0 && lastNameEdit.getText().toString().trim().length() == 0) {
                    // The last-name extra is written into both name fields. Either prefill is
                    // skipped once any name text exists.
                    savedSurname = getIntent().getStringExtra(getApplicationContext().getResources().getString(R.string.lastName));
                    firstNameEdit.setText(savedSurname);
                    lastNameEdit.setText(savedSurname);
                }
            } catch (Exception e) {}
            if(servantDbId == -1) {
                // Default servant
                servantDbId = DefaultValues.loadDefaultId(getApplicationContext());
                // With no default servant a new record cannot continue, so the activity finishes
                // and returns before loadUser runs.
                if(servantDbId == -1) {
                    finish();
                    return;
                }
                showServant(servantDbId);
            }
        }

        loadUser(userId);
     }

    /**
     * Handles the two rows of the full-name popup. Picking a name opens the call-log component
     * when it is installed and otherwise opens the app page.
     */
    Handler.Callback actionCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int menuItemSelected = message.arg1;

            if(menuItemSelected ==  R.id.btnPickServant) {
                if(isServiceAvailable(activity) == false) {
                    openAppPage(activity);
                } else {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName(getString(R.string.callLogPackage), getString(R.string.callLogService));
                    intent.putExtra("thi", ThemeUtils.getThemeIndex(activity));
                    // The name comes back through request code 21092 and fills the full-name
                    // field.
                    startActivityForResult(intent, 21092);
                }
            } else if(menuItemSelected ==  R.id.btnCancel) {
                // Cancel waits 30 ms, clears popupOnFocus so the focus it sets does not reopen the
                // popup, then focuses the field and shows the keyboard. Any exception here is
                // ignored.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            popupOnFocus = false;
                            (findViewById(R.id.fullNameEdit)).requestFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                        } catch(Exception ex) {
                        }
                    }
                }, 30);
            }
            return false;
        }
    };
    /**
     * Receives the servant picked from the servant menu. msg.obj must be a Long id, and true marks
     * the message as handled.
     */
    Handler.Callback loadCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            long loadedServantDbId = (Long)msg.obj;
            showServant(loadedServantDbId);
            return true;
        }
    };

    /**
     * Runs a ServantSync load off the UI thread for one record and search query. The progress view
     * is shown before the load and hidden after it through posts to the activity's handler,
     * because views must be changed on the UI thread.
     */
    class ServantLoadTask extends AsyncTask<Void, Void, Integer> {

        String query = "";
        long dbId = -1;

        public ServantLoadTask(String query, long dbId) {
            this.query = query;
            this.dbId = dbId;
        }

        @Override
        protected void onPreExecute() {}

        protected Integer fetchServant(Void... params) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.servantLoadProgress).setVisibility(View.VISIBLE);
                }
            });
            ServantSync loader = new ServantSync(activity, dbHelper);
            loader.startLoading(handler, progressDialog, (LinearLayout) findViewById(R.id.progressLayout),
                    dbId, query);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.findViewById(R.id.servantLoadProgress).setVisibility(View.GONE);
                }
            });
            // The result is always 0, and no onPostExecute uses it.
            return 0;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchServant(params);
        }
    }
}
