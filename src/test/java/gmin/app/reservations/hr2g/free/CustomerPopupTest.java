/*
 * Robolectric tests of the popup that a customer row on the appointment screen shows, plus helpers
 * that the other test classes import statically. openAppointment sets up the calendar first and
 * then builds the appointment screen for seeded appointment 2. rowAction taps a row and fetches
 * one action view from the newest popup window. tap clicks a view and returns the intent it
 * started. Each helper idles the main looper after a click so posted work has run before anything
 * is read. offer and setting change the device and database state that decides which actions the
 * popup shows and what text they send.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import gmin.app.reservations.hr2g.free.map.MapItemLocationAct;
import gmin.app.reservations.hr2g.free.timeline_rsv.ActTimeLineRsv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The customer row popup of the appointment screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomerPopupTest {

    /** Seeded appointment 2 lists Ben Brown (customer 2) and Clara Clark (customer 3). */
    static final long APPOINTMENT = 2;

    /** First run of the app (the calendar seeds the database), then the appointment screen as the calendar starts it. */
    static AddAppointmentActivity openAppointment(Intent extras) {
        // The calendar is set up first so the seeded appointment and customers exist before the
        // appointment screen reads them.
        Activity calendar = Robolectric.setupActivity(CsAppMl21Activity.class);
        // setClass changes the caller's intent in place, so the intent the caller passed becomes
        // the explicit intent for the appointment screen, with the calendar as its package
        // context.
        AddAppointmentActivity screen = Robolectric.buildActivity(AddAppointmentActivity.class,
                extras.setClass(calendar, AddAppointmentActivity.class)).setup().get();
        // Idling runs the posted work, so the customer rows are filled before a test counts or
        // taps them.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    static AddAppointmentActivity openAppointment() {
        return openAppointment(new Intent().putExtra("appointment_db_id", Long.valueOf(APPOINTMENT)));
    }

    static ViewGroup customerRows(Activity screen) {
        // The direct children of this view are the customer rows in display order: row 0 is Ben
        // Brown (customer 2) and row 1 is Clara Clark (customer 3).
        return screen.findViewById(R.id.customer_scroller);
    }

    /** Taps the opener and returns the view of that id in the popup it shows, or null when the popup hides it. */
    static View popupView(View opener, int id) {
        opener.performClick();
        ShadowLooper.idleMainLooper();
        // Only the application's latest popup window is read, so the opener must be tapped again
        // before each lookup. An action view kept from an earlier popup would be stale.
        View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
        // isShown also needs every ancestor to be visible, so an action hidden through its
        // container also gives null.
        return view.isShown() ? view : null;
    }

    static View rowAction(Activity screen, int row, int id) {
        // row is a child index. An index past the last row gives a null child, and performClick
        // then throws NullPointerException.
        return popupView(customerRows(screen).getChildAt(row), id);
    }

    /** Taps the view and returns the activity it starts. */
    static Intent tap(Activity screen, View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the intent off the queue, so each started intent can be
        // read once. It returns null when the click started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The caller takes the answer of the screen it started, as the answering screen left it. */
    static void answer(Activity caller, Intent started, Activity answering) {
        // The answering screen must already have called setResult. Its code and data are handed to
        // the caller as the result for the started intent.
        shadowOf(caller).receiveResult(started, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** An app of the device that handles exactly this intent. */
    static void offer(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "device.app";
        info.activityInfo.name = "device.app.Main";
        // The shadow package manager now resolves this exact intent to one app. The dial, SMS and
        // add-contact tests register such a handler before opening the screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Writes a settings row under the key of that string resource. */
    static void setting(Activity screen, int key, String value) {
        ContentValues row = new ContentValues();
        row.put(screen.getString(R.string.TABLE_SETTINGS_COLUMN_KEY), screen.getString(key));
        row.put(screen.getString(R.string.TABLE_SETTINGS_COLUMN_VALUE), value);
        // CONFLICT_REPLACE replaces a row that clashes on a unique constraint instead of failing
        // the insert.
        Screens.db(screen).insertWithOnConflict(screen.getString(R.string.SETTINGS_TABLE_NAME), null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The customer screen, its photo loaded in step. */
    static CreateUserActivity openCustomer(Intent intent) {
        // AsyncTasks now run inline on the calling thread, so the photo load finishes during
        // setup. The override stays in effect for the rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CreateUserActivity screen = Robolectric.buildActivity(CreateUserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The user ticks the contact link on the customer screen, saves and grants the contacts permission. */
    static CreateUserActivity grantContacts(Intent customerScreen) {
        CreateUserActivity editor = openCustomer(customerScreen);
        ((CheckBox) editor.findViewById(R.id.synchroniseSelect)).setChecked(true);
        editor.findViewById(R.id.btnSave).performClick();
        // If saving did not ask for a permission, asked is null and the next line throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
        assertEquals(3889, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Robolectric shows no permission dialog. The permissions are granted in the shadow
        // application first, and then the activity gets the callback a granting dialog would send.
        editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        return editor;
    }

    @Test
    public void callAndSmsShowOnceContactsAreGrantedAndMessagesFillTheTemplate() {
        offer(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
        offer(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
        AddAppointmentActivity screen = openAppointment();
        // The template is r_tide_duid, "-", r_tide_suid, " ", r_tide_rider_phone. For Ben Brown
        // with "555" stored below, the asserts expect "Ben-Brown 555", so the placeholders fill
        // with first name, last name and that setting.
        setting(screen, R.string.db_column_feat_riptide, screen.getString(R.string.r_tide_duid) + "-"
                + screen.getString(R.string.r_tide_suid) + " " + screen.getString(R.string.r_tide_rider_phone));
        setting(screen, R.string.fl_identification_number_mobile, "555");
        // Until contacts are granted through the editor, the call and SMS actions are hidden even
        // though handlers exist.
        assertNull(rowAction(screen, 0, R.id.popup_call_phone));
        assertNull(rowAction(screen, 0, R.id.popup_send_sms));

        grantContacts(tap(screen, rowAction(screen, 0, R.id.popup_update_customer)));

        Intent call = tap(screen, rowAction(screen, 0, R.id.popup_call_phone));
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("+42602602602", call.getData().getSchemeSpecificPart());
        Intent sms = tap(screen, rowAction(screen, 0, R.id.popup_send_sms));
        assertEquals("smsto:+42602602602", Uri.decode(sms.getDataString()));
        assertEquals("Ben-Brown 555", sms.getStringExtra("sms_body"));
        // The email action starts a wrapper intent. The email intent itself is read from its
        // EXTRA_INTENT.
        Intent email = tap(screen, rowAction(screen, 0, R.id.popup_send_email)).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ema@ema2.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Ben-Brown 555", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowOpensContactsTimelineLocationAndEditor() {
        // The add-contact action needs a handler for the insert action with the raw-contact
        // content type.
        offer(new Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE));
        AddAppointmentActivity screen = openAppointment();

        Intent contact = tap(screen, rowAction(screen, 0, R.id.popup_add_contact_to_device));
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Ben Brown", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+42602602602", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        Intent timeline = tap(screen, rowAction(screen, 0, R.id.popup_timeline));
        assertEquals(ActTimeLineRsv.class.getName(), timeline.getComponent().getClassName());
        // "pi" carries the row's customer id, which is 2 for row 0.
        assertEquals(2L, timeline.getLongExtra("pi", -1));
        Intent map = tap(screen, rowAction(screen, 0, R.id.popup_set_db_loc));
        assertEquals(MapItemLocationAct.class.getName(), map.getComponent().getClassName());
        // The coordinates are compared within 1e-4, so small rounding in the stored doubles still
        // passes.
        assertEquals(52.1991, map.getDoubleExtra("lat", 0), 1e-4);
        assertEquals(13.9206, map.getDoubleExtra("lng", 0), 1e-4);
        // Row 1 checks that the editor gets the id of the row that was tapped (3), not of the
        // first row.
        Intent edit = tap(screen, rowAction(screen, 1, R.id.popup_update_customer));
        assertEquals(CreateUserActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(3L, edit.getLongExtra("user_db_id", -1));
    }

    @Test
    public void removeAsksFirstAndTakesTheCustomerOffTheAppointment() {
        AddAppointmentActivity screen = openAppointment();
        // Remove first opens a confirmation popup. Cancel must leave both rows in place.
        tap(screen, popupView(rowAction(screen, 0, R.id.archivebutton), R.id.confirm_cancel));
        assertEquals(2, customerRows(screen).getChildCount());

        // Confirming in the second popup removes row 0. Clara Clark's row becomes the only child.
        tap(screen, popupView(rowAction(screen, 0, R.id.archivebutton), R.id.archivebutton2));
        assertEquals(1, customerRows(screen).getChildCount());
        assertEquals("Clara Clark", Screens.texts(customerRows(screen)).trim());
    }
}
