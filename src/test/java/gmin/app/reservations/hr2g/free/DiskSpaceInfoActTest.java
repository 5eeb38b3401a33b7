/*
 * Tests the storage screen. The test writes a 3000-byte tile under the base path and opens the
 * screen through menu item 6. It then runs ClearMapCacheService by hand and waits for the cache
 * size view to show 3000 bytes formatted. The first text of the storage table must contrast at
 * least 4.5:1 with the table background, the WCAG AA level for normal text. Clearing then has to
 * bring the size to "0 B" and delete the tile.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DiskSpaceInfoActTest {

    @Test
    public void showsTheMapCacheSizeClearsItAndAReadableStorageTable() throws Exception {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        File tile = new File(StoragePaths.getBasePath(main), "tiles/5/10/12.png");
        tile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tile)) {
            // Only the byte count matters: 3000 zero bytes give a cache of exactly that size.
            out.write(new byte[3000]);
        }
        shadowOf(main).clickMenuItem(6);
        DiskSpaceInfoAct screen = Robolectric.buildActivity(DiskSpaceInfoAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView size = screen.findViewById(R.id.mcsv);
        // The expected text comes from the same Formatter and context, so units and locale match
        // what the screen shows.
        runService(screen, size, Formatter.formatFileSize(screen, 3000));

        TableLayout table = screen.findViewById(R.id.stpl);
        int text = ((TextView) Screens.views(table, TextView.class).get(0)).getCurrentTextColor();
        // The table background must be a ColorDrawable; any other drawable throws
        // ClassCastException here.
        assertTrue(ColorUtils.calculateContrast(text, ((ColorDrawable) table.getBackground()).getColor()) >= 4.5);

        screen.findViewById(R.id.devDelCMBtn).performClick();
        runService(screen, size, "0 B");
        assertFalse(tile.exists());
    }

    /** Runs the service the screen started last and waits until the size view shows the text. */
    private static void runService(DiskSpaceInfoAct screen, TextView size, String text) throws InterruptedException {
        // Robolectric only records the service the screen started. Building the service from that
        // intent and calling startCommand with flags 0 and start id 1 runs it now.
        Robolectric.buildService(ClearMapCacheService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
        // Polls up to 500 times with 10 ms pauses, about five seconds. Idling the looper each time
        // lets results posted from the service's work reach the view.
        for (int i = 0; i < 500 && !(size.getVisibility() == View.VISIBLE && text.contentEquals(size.getText())); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The asserts come after the loop, so a timeout reports the text actually shown.
        assertEquals(text, size.getText().toString());
        assertEquals(View.VISIBLE, size.getVisibility());
    }
}
