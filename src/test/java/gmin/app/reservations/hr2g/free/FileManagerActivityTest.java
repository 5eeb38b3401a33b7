/*
 * Tests the file manager that the main screen's menu starts. Each test first creates folders and
 * files under the app's storage base path, then builds the picker from the intent that the menu
 * click started. Rows are found by the name they show and are clicked, long clicked or long
 * pressed. Menu item 8 opens a mode where folders are browsed and Accept returns the folder shown.
 * Menu item 9 opens a mode that lists a.txt but not b.csv, and tapping a file returns its path.
 * Results are read from the shadow's result code and from the extra named by res_intent_extra.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityTest {

    @Test
    public void browsesFoldersAcceptsOneAndPicksAFileWithTheSuffix() throws Exception {
        // setup() runs the main activity through create, start and resume, so its options menu can
        // be clicked and it can serve as the context for the storage path.
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        File storage = new File(StoragePaths.getBasePath(main));
        File folder = new File(storage, "trip");
        // The results of mkdirs and createNewFile are ignored, so entries left over from an
        // earlier run do not fail the test.
        folder.mkdirs();
        new File(folder, "a.txt").createNewFile();
        new File(folder, "b.csv").createNewFile();

        // Menu item 8 opens the picker mode that accepts a folder.
        FileManagerActivity picker = picker(main, 8);
        row(picker, "trip").performClick();
        assertEquals(folder.getPath(), path(picker));
        // The ".." row goes up one level, so the path returns to the storage folder.
        row(picker, "..").performClick();
        assertEquals(storage.getPath(), path(picker));
        row(picker, "trip").performClick();
        // Accept returns the folder now shown, which is why "trip" is entered again just before
        // it.
        picker.findViewById(R.id.btnActionAccept).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(folder.getPath(), shadowOf(picker).getResultIntent().getStringExtra(picker.getString(R.string.res_intent_extra)));

        // Menu item 9 opens a new picker in file mode, and the variable is reused for it.
        picker = picker(main, 9);
        row(picker, "trip").performClick();
        // withText returns null when no shown TextView has that text, so b.csv is filtered out of
        // the same folder that lists a.txt.
        assertNull(Screens.withText(picker.getWindow().getDecorView(), "b.csv"));
        // In this mode a tap on a file finishes the picker with its path at once, with no Accept
        // step.
        row(picker, "a.txt").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(folder, "a.txt").getPath(), shadowOf(picker).getResultIntent().getStringExtra(picker.getString(R.string.res_intent_extra)));
    }

    @Test
    public void renamesAndDeletesThroughTheFileMenu() throws Exception {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        File old = new File(StoragePaths.getBasePath(main), "old.txt");
        old.createNewFile();
        FileManagerActivity picker = picker(main, 8);

        // A long click on a file row opens its menu. Item 0 leads to renaming and item 1 to
        // deleting.
        row(picker, "old.txt").performLongClick();
        // Picking the first menu entry opens a second dialog with a text field, which becomes the
        // latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        Screens.views(input.getWindow().getDecorView(), EditText.class).get(0).setText("new.txt");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper, so the rename and the list refresh finish before
        // the asserts.
        ShadowLooper.idleMainLooper();
        File renamed = new File(old.getParentFile(), "new.txt");
        assertTrue(renamed.exists() && !old.exists());

        row(picker, "new.txt").performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Delete asks for confirmation, and its positive button carries out the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(renamed.exists());
        // The deleted file's row is gone from the refreshed list.
        assertNull(Screens.withText(picker.getWindow().getDecorView(), "new.txt"));
    }

    @Test
    public void longPressOpensTheFileMenuWithoutTheClick() throws Exception {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        File storage = new File(StoragePaths.getBasePath(main));
        new File(storage, "trip").mkdirs();
        new File(storage, "a.txt").createNewFile();

        FileManagerActivity picker = picker(main, 8);
        // This uses real touch events instead of performLongClick, so a click could also fire on
        // release; the asserts below check that it did not.
        longPress(row(picker, "trip"));
        // The path is unchanged, so the long press on the folder did not also enter it.
        assertEquals(storage.getPath(), path(picker));
        // The menu dialog is titled with the name of the row that was pressed.
        assertEquals("trip", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        picker = picker(main, 9);
        longPress(row(picker, "a.txt"));
        // In file mode a tap would finish the picker with the file, so the picker still running
        // shows the release was not taken as a tap.
        assertFalse(picker.isFinishing());
    }

    @Test
    public void theFileSystemRootHasNoUpRow() {
        FileManagerActivity picker = picker(Robolectric.buildActivity(CsAppMl21Activity.class).setup().get(), 8);
        // At most 30 steps up keep the loop finite if "/" is never reached; the loop stops as soon
        // as the path is "/".
        for (int i = 0; i < 30 && !path(picker).equals("/"); i++)
            row(picker, "..").performClick();
        assertEquals("/", path(picker));
        // At the root the list shows no ".." row.
        assertNull(Screens.withText(picker.getWindow().getDecorView(), ".."));
    }

    /** A finger held on the view past the long press time, then lifted. */
    private static void longPress(View view) {
        // Both events share this down time, so they form one gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the looper clock by twice the long-press timeout runs the view's pending
        // long-press check while the finger is still down.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, TimeUnit.MILLISECONDS);
        // The release comes after the long press has fired, which is the case where the view must
        // not also report a click.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    /** The file manager that the main screen's menu item starts. */
    private static FileManagerActivity picker(CsAppMl21Activity main, int menuItem) {
        // clickMenuItem sends that item id to the activity's option menu handling.
        // getNextStartedActivity takes the intent that handling started.
        shadowOf(main).clickMenuItem(menuItem);
        return Robolectric.buildActivity(FileManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static View row(FileManagerActivity picker, String name) {
        // The row is the parent of the TextView that shows the name. If no shown view has that
        // text, this throws a NullPointerException.
        return (View) Screens.withText(picker.getWindow().getDecorView(), name).getParent();
    }

    private static String path(FileManagerActivity picker) {
        // The current folder is read from tvPath's content description, not from its visible text.
        return picker.findViewById(R.id.tvPath).getContentDescription().toString();
    }
}
