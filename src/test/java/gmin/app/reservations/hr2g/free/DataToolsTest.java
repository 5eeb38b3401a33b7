/*
 * Tests first-start seeding. The first start of the main activity must store each key of
 * settings_extra_keys with the value at the same index of settings_extra_values. It must also
 * leave rows in four tables. A second start on the same database must keep every row count and a
 * setting changed in between, so seeding runs once and does not overwrite.
 */
package gmin.app.reservations.hr2g.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import app.reservations.cache.DatabaseInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataToolsTest {

    @Test
    public void firstStartSeedsSettingsAndSamplesOnceAndKeepsWhatIsSet() {
        CsAppMl21Activity main = Robolectric.buildActivity(CsAppMl21Activity.class).setup().get();
        Resources res = main.getResources();
        String[] keys = res.getStringArray(R.array.settings_extra_keys);
        String[] values = res.getStringArray(R.array.settings_extra_values);
        for (int i = 0; i < keys.length; i++) {
            // The two arrays pair by index, so a values array shorter than keys throws
            // ArrayIndexOutOfBoundsException here.
            assertEquals(keys[i], values[i], DatabaseInitializer.getValue(main, keys[i]));
        }
        int[] tables = {R.string.SETTINGS_TABLE_NAME, R.string.db_table_appointment, R.string.DBTableName, R.string.LOCATION_TABLE_NAME};
        int[] seeded = new int[tables.length];
        for (int i = 0; i < tables.length; i++) {
            seeded[i] = Screens.count(main, tables[i], null);
            assertTrue(seeded[i] > 0);
        }
        String start = main.getString(R.string.SETTINGS_KEY_RESERVATION_START);
        // The changed value must survive the second start that follows.
        DatabaseInitializer.setValue(main, start, "08:30");

        // The second start uses the same database; its counts are compared with those recorded
        // after the first start.
        Robolectric.buildActivity(CsAppMl21Activity.class).setup();
        for (int i = 0; i < tables.length; i++) {
            assertEquals(seeded[i], Screens.count(main, tables[i], null));
        }
        assertEquals("08:30", DatabaseInitializer.getValue(main, start));
    }
}
