/*
 * Robolectric tests of the customer screen, which is always reached from the appointment screen.
 * Each test opens the appointment screen with the CustomerPopupTest helpers and taps either its
 * add button or a customer row's update entry. It keeps the Intent that tap started, builds the
 * customer screen from that Intent, and then checks the customer table through Screens and the
 * customer helper. To check what the appointment screen shows, answer hands the customer screen's
 * result back for that same Intent, so every test must keep the started Intent until then.
 * Contacts is registered under the contacts authority and records every insert and delete the
 * screen makes there.
 */
package gmin.app.reservations.hr2g.free;

import static gmin.app.reservations.hr2g.free.CustomerPopupTest.answer;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.customerRows;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.offer;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.openAppointment;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.openCustomer;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.rowAction;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.setting;
import static gmin.app.reservations.hr2g.free.CustomerPopupTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import cache.ServantSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The customer screen, started from the appointment screen. */
@RunWith(RobolectricTestRunner.class)
public class CreateUserActivityTest {

    /**
     * Replaces the whole text of the field; the cast throws if the id is not an EditText.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Passes the screen's menu button and an entry id to CustomerPopupTest.popupView, so the
     * options test reaches the popup entries from that button.
     */
    private static View option(Activity screen, int id) {
        return CustomerPopupTest.popupView(screen.findViewById(R.id.menuButton), id);
    }

    /**
     * Reads one column of the customer row whose _id is id, where column is a string resource
     * holding the column name. It returns null when no row matches, which is how the delete test
     * sees a removed customer; the try block closes the cursor either way.
     */
    private static String customer(Activity screen, long id, int column) {
        try (Cursor cursor = Screens.db(screen).query(screen.getString(R.string.tableName),
                new String[] {screen.getString(column)}, "_id = ?", new String[] {"" + id}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void createRefusesAShortNameAndAddsTheCustomerToTheAppointment() {
        // A one-letter name typed on the appointment screen is carried into the new customer's
        // last name field. Saving with only that letter must not close the screen.
        AddAppointmentActivity appointment = openAppointment();
        type(appointment, R.id.customerinput, "D");
        Intent started = tap(appointment, appointment.findViewById(R.id.add_button));
        CreateUserActivity screen = openCustomer(started);
        assertEquals("D", ((EditText) screen.findViewById(R.id.lastNameEdit)).getText().toString());
        // Counted before any save, so the later +1 proves that exactly one row was inserted.
        int customers = Screens.count(screen, R.string.tableName, null);

        screen.findViewById(R.id.btnSave).performClick();
        // Only the last name is filled at this point, so the screen must still be open after the
        // save.
        assertFalse(screen.isFinishing());
        type(screen, R.id.firstNameEdit, "Dora");
        type(screen, R.id.lastNameEdit, "Dunn");
        type(screen, R.id.fullNameEdit, "+48608608608");
        screen.findViewById(R.id.btnSave).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The -1 default lets a missing extra show up as a wrong id rather than as a real row.
        long id = shadowOf(screen).getResultIntent().getLongExtra("user_db_id", -1);
        assertEquals(customers + 1, Screens.count(screen, R.string.tableName, null));
        assertEquals("+48608608608", customer(screen, id, R.string.fullName));
        // Only after the result is handed back does the appointment screen list the customer as
        // first name and last name.
        answer(appointment, started, screen);
        assertTrue(Screens.texts(customerRows(appointment)).contains("Dora Dunn"));
    }

    @Test
    public void editSavesTheChangesAndTheAppointmentShowsThem() {
        AddAppointmentActivity appointment = openAppointment();
        Intent started = tap(appointment, rowAction(appointment, 0, R.id.popup_update_customer));
        CreateUserActivity screen = openCustomer(started);
        assertEquals("ema@ema2.example", ((EditText) screen.findViewById(R.id.emailEdit)).getText().toString());

        type(screen, R.id.firstNameEdit, "Benny");
        type(screen, R.id.emailEdit, "benny@example.org");
        screen.findViewById(R.id.btnSave).performClick();

        assertEquals("benny@example.org", customer(screen, 2, R.string.email));
        answer(appointment, started, screen);
        // The label joins the changed first name with the unchanged last name.
        assertTrue(Screens.texts(customerRows(appointment)).contains("Benny Brown"));
    }

    @Test
    public void deleteRemovesTheCustomerFromEveryAppointment() {
        AddAppointmentActivity appointment = openAppointment();
        // The screen edits customer 2, the first row on the appointment screen.
        CreateUserActivity screen = openCustomer(tap(appointment, rowAction(appointment, 0, R.id.popup_update_customer)));

        tap(screen, CustomerPopupTest.popupView(screen.findViewById(R.id.btnDeleteItem), R.id.archivebutton2));

        // The default here is 0, so the -1 must really be set by the delete.
        assertEquals(-1, shadowOf(screen).getResultIntent().getLongExtra("user_db_id", 0));
        assertEquals(null, customer(screen, 2, R.string.firstName));
        // The customer id column holds a comma-separated list. Wrapping it in commas lets one LIKE
        // pattern find 2 at the start, the middle or the end: "2,5" becomes ",2,5," and matches,
        // while "12" becomes ",12," and does not.
        assertEquals(0, Screens.count(screen, R.string.db_table_appointment, "',' || "
                + screen.getString(R.string.db_column_appointment_customer_ids) + " || ',' LIKE ?", "%,2,%"));
    }

    @Test
    public void optionsPopupCallsTextsMailsAndAddsToContacts() {
        // These three offers come before any tap, one for each intent that the dial, SMS and
        // add-contact entries start.
        offer(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
        offer(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
        offer(new Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE));
        AddAppointmentActivity appointment = openAppointment();
        setting(appointment, R.string.read_contacts_sync, "Y");
        // The template joins three patterns as P-AP PH. For customer 2 with phone setting 555 it
        // becomes "Ben-Brown 555", as the SMS and mail checks show.
        setting(appointment, R.string.DB_W_CTRLOPT_SMS_TEMPLATE, appointment.getString(R.string.smsTPPatternP) + "-"
                + appointment.getString(R.string.smsTPPatternAP) + " " + appointment.getString(R.string.smsTPPatternPH));
        setting(appointment, R.string.DB_W_CTRLOPT_PHONE, "555");
        CreateUserActivity screen = openCustomer(tap(appointment, rowAction(appointment, 0, R.id.popup_update_customer)));

        // Uri.decode is needed because the leading + of the number may be percent-encoded in the
        // data string.
        assertEquals("tel:+42602602602", Uri.decode(tap(screen, option(screen, R.id.btnPhoneAction)).getDataString()));
        Intent sms = tap(screen, option(screen, R.id.btnSmsAction));
        assertEquals("smsto:+42602602602", Uri.decode(sms.getDataString()));
        assertEquals("Ben-Brown 555", sms.getStringExtra("sms_body"));
        // The mail entry starts an intent that carries the mail intent in EXTRA_INTENT, so the
        // address and text are read from that inner intent.
        Intent email = tap(screen, option(screen, R.id.btnEmailAction)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ema@ema2.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Ben-Brown 555", email.getStringExtra(Intent.EXTRA_TEXT));
        // The entry with the id btnReminderAction carries the add-contact label here, and a tap on
        // it inserts the customer's full name.
        View addContact = option(screen, R.id.btnReminderAction);
        assertEquals(screen.getString(R.string.calendar_popup_add_contact), ((TextView) addContact).getText().toString());
        assertEquals("Ben Brown", tap(screen, addContact).getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPhotoIsScaledStoredAndShown() throws Exception {
        // The camera feature and the camera permission are both set before the screen opens, so
        // the camera button can start a capture.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddAppointmentActivity appointment = openAppointment();
        Intent started = tap(appointment, rowAction(appointment, 0, R.id.popup_update_customer));
        CreateUserActivity screen = openCustomer(started);

        Intent camera = tap(screen, screen.findViewById(R.id.callCameraButton));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture file already exists in the app's Pictures folder when the intent starts. The
        // test writes a 1200×800 JPEG into it in place of a camera.
        File taken = screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        ImageIO.write(new BufferedImage(1200, 800, BufferedImage.TYPE_INT_RGB), "jpg", taken);
        // The result data is null, so the screen has only the capture file to read.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

        File stored = ServantSync.photoFile(screen, 2);
        // The 1200 px wide capture is stored 300 px wide, a quarter of its width, in the photo
        // file for customer 2.
        assertEquals(300, ImageIO.read(stored).getWidth());
        assertFalse(taken.exists());
        // A fresh screen built from the same Intent must show the stored photo as an ImageView in
        // progressLayout.
        LinearLayout photo = openCustomer(started).findViewById(R.id.progressLayout);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertTrue(photo.getChildAt(0) instanceof ImageView);
    }

    @Test
    public void contactLinkInsertsUpdatesAndRemovesTheDeviceContact() {
        // Registers a Contacts instance under ContactsContract.AUTHORITY and returns it, so the
        // test can read what was inserted and deleted.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        offer(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
        AddAppointmentActivity appointment = openAppointment();
        Intent started = tap(appointment, rowAction(appointment, 0, R.id.popup_update_customer));

        // Saving with contacts granted creates a device contact. Its first insert returns id 1,
        // which is stored as the customer's alarmId.
        CustomerPopupTest.grantContacts(started).findViewById(R.id.btnSave).performClick();
        assertEquals("1", customer(appointment, 2, R.string.alarmId));
        // Insert index 0 is the raw contact, index 1 the name row and index 2 the phone row.
        assertEquals("Ben", contacts.given(1));
        assertEquals("+42602602602", contacts.inserted.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));

        CreateUserActivity screen = openCustomer(started);
        type(screen, R.id.firstNameEdit, "Benny");
        screen.findViewById(R.id.btnSave).performClick();
        // After the edit, the new name row is fourth from the end of the inserts. It is linked to
        // raw contact 1, so the existing contact is filled again rather than created anew.
        int newRows = contacts.inserted.size() - 4;
        assertEquals("Benny", contacts.given(newRows));
        assertEquals(Long.valueOf(1), contacts.inserted.get(newRows).getAsLong(ContactsContract.Data.RAW_CONTACT_ID));

        screen = openCustomer(started);
        ((CheckBox) screen.findViewById(R.id.synchroniseSelect)).setChecked(false);
        screen.findViewById(R.id.btnSave).performClick();
        assertEquals(ContactsContract.RawContacts.CONTENT_URI + "/1", contacts.deleted.get(contacts.deleted.size() - 1));
        assertEquals("-1", customer(appointment, 2, R.string.alarmId));
    }

    @Test
    public void notesSearchMarksTheHits() {
        AddAppointmentActivity appointment = openAppointment();
        CreateUserActivity screen = openCustomer(tap(appointment, rowAction(appointment, 0, R.id.popup_update_customer)));
        type(screen, R.id.notesEdit, "Main street, then main square");

        // The search button starts an intent that carries the notes text under "tx".
        Intent search = tap(screen, screen.findViewById(R.id.searchEditTextButton));
        assertEquals("Main street, then main square", search.getStringExtra("tx"));
        SearchTextAct text = Robolectric.buildActivity(SearchTextAct.class, search).setup().get();
        type(text, R.id.search_text_query, "MAIN");
        // "MAIN" is counted twice in text that holds "Main" and "main", so the search ignores
        // case.
        assertEquals("2", ((TextView) text.findViewById(R.id.search_text_count)).getText().toString());
    }

    @Test
    public void callLogPickOffersTheAppsPageWhenItIsMissing() {
        AddAppointmentActivity appointment = openAppointment();
        type(appointment, R.id.customerinput, "Dora");
        CreateUserActivity screen = openCustomer(tap(appointment, appointment.findViewById(R.id.add_button)));

        // Focusing the phone field opens a popup, and it only appears once the main looper has
        // run.
        screen.findViewById(R.id.fullNameEdit).requestFocus();
        ShadowLooper.idleMainLooper();
        tap(screen, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnPickServant));
        AlertDialog page = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.calllog_app_required), shadowOf(page).getMessage().toString());
        // The dialog's positive button opens a page whose address ends in /CallLogLib.
        Intent browser = tap(screen, page.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/CallLogLib"));
    }

    /** The device's contacts: keeps the rows inserted and the places deleted; a new row's id is its number. */
    public static class Contacts extends ContentProvider {
        /**
         * Each inserted ContentValues, in call order; a row's id is its index plus one.
         */
        final List<ContentValues> inserted = new ArrayList<>();
        /**
         * Each deleted URI, followed by its first selection argument when there is one.
         */
        final List<String> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Returns no cursor at all, so nothing the screen reads here comes back.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is the list size after adding, so the first insert returns the URI with /1
            // appended.
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Records the delete and always reports one row removed.
            deleted.add(uri + (args == null ? "" : " " + args[0]));
            return 1;
        }

        String given(int index) {
            // Reads the given name from the insert at index; it throws if the index is past the
            // end.
            return inserted.get(index).getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
        }
    }
}
