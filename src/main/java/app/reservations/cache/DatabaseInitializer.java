/*
 * Creates the app's SQLite tables and fills them with default or sample rows. It also reads,
 * writes and relocates the key/value settings kept in one of those tables. createTables probes
 * each table in turn with a one-row query, treats a thrown exception as a missing table, then runs
 * CREATE TABLE and, for several tables, inserts rows. Row ids returned by earlier inserts feed
 * later tables: locations into contacts and slots, slot categories into slot point strings, and
 * contacts into slots and balance rows. The static helpers each open a DatabaseHelper of their own
 * unless handed one, and share the settings table, whose key and value column names come from
 * string resources. relocateStorage and relocateStorageWith read the stored storage path, move its
 * files with moveRecursively when the external files directory has changed, and then write the new
 * path back.
 */
package app.reservations.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

import gmin.app.reservations.hr2g.free.R;
import maps.MapCacheHelper;

/**
 * Instances carry only the Context that createTables needs. Every other member is static and takes
 * its Context, and sometimes its DatabaseHelper, as parameters, so those helpers can be called
 * without an instance.
 */
public class DatabaseInitializer {
    /**
     * Set once by the constructor and used by createTables for resources, for building the
     * DatabaseHelper, for locating the external files directory and for the contacts and sync
     * access checks.
     */
    private Context context;
    private final boolean enabled = false;

    /**
     * Only stores the context; no database is opened or table created until createTables runs.
     */
    public DatabaseInitializer (Context context) {
        this.context = context;
    }

    /**
     * Returns true only when the settings table can be queried and yields exactly one row under a
     * LIMIT of 1. An existing but empty settings table therefore counts as absent, and any
     * exception, such as SQLite's no-such-table error, gives false. The helper passed in is opened
     * through getWritableDatabase but never closed here; the caller keeps ownership of it.
     */
    private static boolean tableExists (Context applicationContext, DatabaseHelper databaseHelper) {
        Resources resources = applicationContext.getResources ();

        // The table name is a string resource, so renaming the table in resources changes which
        // table every method in this class reads and creates.
        String SETTINGS_TABLE_NAME = resources.getString (R.string.SETTINGS_TABLE_NAME);

        try {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase ();
            // The empty strings for selection, grouping, having and order leave those clauses out
            // of the built SELECT, and the empty argument array matches the absence of
            // placeholders. The last argument is the LIMIT, so at most one key is fetched however
            // many settings exist.
            Cursor cursor = sqLiteDatabase.query (
                    SETTINGS_TABLE_NAME,
                    new String[]{applicationContext.getString (R.string.TABLE_SETTINGS_COLUMN_KEY)} /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    new String[]{} /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
            // With LIMIT 1 the count can only be 0 or 1: a table holding thirty settings rows
            // gives 1 and true, an empty table gives 0 and false.
            boolean hasRow = cursor.getCount () == 1;
            cursor.close ();
            return hasRow;
        } catch (Exception e) {

        }

        // Reached only when opening the database or running the query threw; the exception is
        // dropped, so a missing table and a failed open can't be told apart.
        return false;
    }

    /**
     * Loads every settings row into a ContentValues that maps each key to its string value. It
     * opens its own DatabaseHelper and closes it before returning. When the table is missing,
     * empty or the query fails, the result is an empty ContentValues, so callers see the same
     * thing in all three cases and must handle absent keys themselves.
     */
    public static ContentValues readSettings (Context context) {
        ContentValues contentValues = new ContentValues ();

        Resources resources = context.getResources ();

        String SETTINGS_TABLE_NAME = resources.getString (R.string.SETTINGS_TABLE_NAME);

        Cursor cursor = null;

        DatabaseHelper databaseHelper = new DatabaseHelper (context);

        // Cleared only when opening or querying throws; the cursor then stays null and the copy
        // loop below is skipped.
        boolean executed = true;
        try {
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase ();

            // Null selection, grouping and order arguments fetch all rows of both columns in
            // whatever order SQLite returns them, so the map's content, not its order, is what
            // callers can rely on.
            cursor = sqLiteDatabase.query (
                    SETTINGS_TABLE_NAME,
                    new String[]{context.getString (R.string.TABLE_SETTINGS_COLUMN_KEY), context.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE)} /* Which columns to return*/,
                    null /* Columns for the "where" clause */,
                    null /* Values for the "where" clause */,
                    null /* Don't group the rows */,
                    null,
                    null,
                    null);
        } catch (Exception e) {
            executed = false;
        }

        // moveToFirst returns false on an empty result, which skips the do-while and leaves the
        // map empty; the do-while then visits each row once, advancing until moveToNext returns
        // false.
        if (executed == true && cursor != null && cursor.moveToFirst ()) {
            do {
                // ContentValues.put replaces a value already stored under the same key, so if two
                // rows shared a key the one read later would win. In a table made by createTables
                // the key column is PRIMARY KEY, which keeps keys distinct. Column indexes are
                // looked up by name on every row from the same resources used for the query.
                contentValues.put (cursor.getString (cursor.getColumnIndex (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY))),
                        cursor.getString (cursor.getColumnIndex (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE))));
            } while (cursor.moveToNext ());
        }

        // The cursor is closed on every path, including an empty result, before the helper that
        // produced it is closed.
        if (cursor != null) cursor.close ();

        // Closes this method's own helper; the returned ContentValues holds copied strings and
        // doesn't depend on the database staying open.
        databaseHelper.close ();

        return contentValues;
    }

    /**
     * Looks up one setting by exact key and returns its value, or null when no row has that key,
     * the table is missing or the query throws. It is static synchronized, so it shares the class
     * lock with setValue: a call here can't run at the same moment as a setValue call in the same
     * process. The other static methods don't take that lock.
     */
    public static synchronized String getValue (Context context, String key) {
        // A fresh helper on the application context is made for each call and closed before the
        // method returns.
        DatabaseHelper databaseHelper = new DatabaseHelper (context.getApplicationContext ());
        ContentValues contentValues = new ContentValues ();

        String[] columns = new String[] {context.getResources ().getString (R.string.TABLE_SETTINGS_COLUMN_KEY), context.getResources ().getString (R.string.TABLE_SETTINGS_COLUMN_VALUE)};
        String[] values = new String[] {key};
        // The key is bound through the ? placeholder instead of being pasted into the SQL, so a
        // key containing quotes or percent signs still matches literally.
        String selection = context.getResources ().getString (R.string.TABLE_SETTINGS_COLUMN_KEY) + " = ?";
        String SETTINGS_TABLE_NAME = context.getResources ().getString (R.string.SETTINGS_TABLE_NAME);
        String value = null;
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    SETTINGS_TABLE_NAME,
                    columns /* Which columns to return*/,
                    selection /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    null /* Don't group the rows */,
                    null,
                    null,
                    null);
            // Only the first matching row is read. With the key column as primary key there is at
            // most one, and an empty cursor leaves value null.
            if (cursor != null && cursor.moveToFirst ()) {
                value = cursor.getString (cursor.getColumnIndex (context.getResources ().getString (R.string.TABLE_SETTINGS_COLUMN_VALUE)));
            }
        } catch (Exception e) {
        }

        // Closed after the try so the cursor is released whether or not reading the value
        // succeeded.
        if (cursor != null) cursor.close ();

        databaseHelper.close ();

        // Null here covers both a missing key and a swallowed exception. A value written by
        // setValue from a null argument comes back as the text null, not as Java null.
        return value;
    }

    /**
     * Moves a file or a whole directory tree from srcFile to destFile, creating destination
     * parents as needed and removing each source once it has moved. Directories are walked
     * depth-first: children are moved under destFile with their own names, then the emptied source
     * directory is deleted. Any step that can't finish throws RuntimeException, which stops the
     * walk. Files moved so far stay at the destination and the rest stay at the source. Example:
     * moving directory a that holds b/c.txt to x produces x/b/c.txt, then deletes a/b and a.
     */
    private static void moveRecursively (File srcFile, File destFile) {
        if (srcFile.isDirectory ()) {
            // Each child keeps its name under the destination, so the tree is mirrored level by
            // level. Subdirectories recurse before their parent's delete.
            for (File file : srcFile.listFiles ()) {
                moveRecursively (file, new File (destFile, file.getName ()));
            }
            // File.delete removes a directory only when it is empty, so this throws whenever any
            // child couldn't be moved out.
            if (srcFile.delete () == false) {
                throw new RuntimeException ();
            }
        } else {
            // The parent must already exist or be creatable; mkdirs returns false when it can't
            // create it, which leads to the throw at the end of this branch. For a directory
            // source no parent check is made, because its children create their own parents on the
            // way down.
            if (destFile.getParentFile ().exists () || destFile.getParentFile ().mkdirs ()) {
                // File.renameTo does not copy data and may fail between filesystems. The file is
                // then copied and the source deleted; a failed copy or delete ends the move here.
                if (srcFile.renameTo (destFile) == false) {
                    // Opening FileOutputStream creates destFile or truncates an existing one, so a
                    // file already at the destination is overwritten. try-with-resources closes
                    // both streams even when a read or write throws.
                    try (InputStream in = new FileInputStream (srcFile); OutputStream out = new FileOutputStream (destFile)) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at end of file, which ends the loop. Data is copied in
                        // chunks of at most 8192 bytes, so a 20000-byte file is written as 8192,
                        // 8192 and 3616 bytes.
                        for (int n = in.read (buffer); n > 0; n = in.read (buffer)) {
                            out.write (buffer, 0, n);
                        }
                    } catch (IOException e) {
                        // The IOException is wrapped so the unchecked exception ends the whole
                        // recursive move.
                        throw new RuntimeException (e);
                    }
                    // The source is deleted only after the full copy succeeded. A copy that throws
                    // leaves the original in place next to whatever was written to destFile.
                    if (srcFile.delete () == false) {
                        throw new RuntimeException ();
                    }
                }
            } else {
                // Reached when destFile's parent neither exists nor could be created; nothing is
                // copied in that case.
                throw new RuntimeException ();
            }
        }
    }


    /**
     * Overwrites the value of an existing settings row and never inserts, so a key with no row
     * stays absent and the update changes zero rows without any error. It is static synchronized
     * and shares the class lock with getValue. Exceptions from opening the database or from the
     * update aren't caught and reach the caller, and the helper is then left unclosed.
     */
    public static synchronized void setValue (Context context, String key, String value) {
        DatabaseHelper databaseHelper = new DatabaseHelper (context.getApplicationContext ());
        ContentValues contentValues = new ContentValues ();

        // The key is bound through the placeholder in selection, matching the same single row
        // getValue would read.
        String[] values = new String[] {key};
        String selection = context.getResources ().getString (R.string.TABLE_SETTINGS_COLUMN_KEY) + " = ?";
        String SETTINGS_TABLE_NAME = context.getResources ().getString (R.string.SETTINGS_TABLE_NAME);
        contentValues.clear ();

        // String concatenation turns a null value into the four letters null rather than SQL NULL,
        // and getValue later returns that text. Any other string is stored unchanged.
        contentValues.put (context.getResources ().getString (R.string.TABLE_SETTINGS_COLUMN_VALUE), "" + value);
        // Only the value column is in contentValues, so the matched row keeps its key.
        databaseHelper.getWritableDatabase ().update (SETTINGS_TABLE_NAME, contentValues, selection, values);
        databaseHelper.close ();
    }

    /**
     * Points the stored storage path at the STORAGE_DIR folder inside the primary external files
     * directory, first moving files from the previously stored path if it differs. It returns
     * without any change when no external files directory is available or the settings table has
     * no row. A failed move is printed and ignored, and the new path is stored anyway. This method
     * opens and closes its own helper, and getValue opens another for the read.
     */
    public static void relocateStorage (Context context) {
        // Index 0 is the primary external storage volume. ContextCompat.getExternalFilesDirs puts
        // null in entries for storage that isn't currently available, and this method does nothing
        // then.
        if (ContextCompat.getExternalFilesDirs (context, null)[0] == null) {
            return;
        }

        DatabaseHelper databaseHelper = new DatabaseHelper (context);
        ContentValues contentValues = new ContentValues ();

        boolean exists = false;
        String selection = context.getString (R.string.TABLE_SETTINGS_COLUMN_KEY) + " = ?";
        String[] values = new String[] {context.getString (R.string.SETTINGS_KEY_STORAGE_PATH)};
        String SETTINGS_TABLE_NAME = context.getResources ().getString (R.string.SETTINGS_TABLE_NAME);

        // tableExists also gives false for an empty settings table, so on a database whose
        // settings were never written nothing is moved and no path is recorded.
        if (tableExists (context, databaseHelper)) {
            exists = true;
        }

        if (exists == false) {
            // Closed here because this early return skips the close at the end of the method.
            databaseHelper.close ();
            return;
        }

        // Read through getValue, which opens a separate helper. A missing path key yields null,
        // which skips the move but still lets the new path be written below, although that update
        // matches no row.
        String storage_path_old = getValue (context, context.getString (R.string.SETTINGS_KEY_STORAGE_PATH));
        // Example: with a primary external files directory of /ext/files and STORAGE_DIR of data,
        // the path is /ext/files/data, since File.separator is / on Android. The directory itself
        // is not created here.
        String storage_path = ContextCompat.getExternalFilesDirs (context, null)[0] + File.separator + context.getString (R.string.STORAGE_DIR);

        // Equal strings mean there is nothing to move. The comparison is textual, so two spellings
        // of the same directory, such as one with a trailing separator, count as different and
        // trigger a move.
        if (storage_path_old != null && storage_path_old.equals (storage_path) == false) {
            try {
                moveRecursively (new File (storage_path_old), new File (storage_path));
            } catch (Exception e) {
                // moveRecursively signals failure with RuntimeException. It is only printed here,
                // and the method goes on to record the new path even if some files stayed behind
                // at the old one.
                e.printStackTrace ();
            }
        }

        // The key column is set to the very key the selection matches, so in effect only the value
        // changes.
        contentValues.clear ();
        contentValues.put (context.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                context.getString (R.string.SETTINGS_KEY_STORAGE_PATH));
        contentValues.put (context.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                storage_path);
        try {
            // update on a key with no row changes nothing and adds nothing. Any exception is
            // swallowed, so callers get no sign whether the path was written.
            databaseHelper.getWritableDatabase ().update (SETTINGS_TABLE_NAME, contentValues, selection, values);
        } catch (Exception e) {
        }

        // Closes the helper made at the start; the other exits before this point either made none
        // or closed it themselves.
        databaseHelper.close ();
    }


    /**
     * Performs the same steps as relocateStorage on a helper the caller supplies. The caller keeps
     * ownership: this method never closes it, on the early returns or at the end. getValue still
     * opens and closes a helper of its own for the read, so two connections are briefly in use.
     */
    public static void relocateStorageWith (Context context, DatabaseHelper databaseHelper) {
        if (ContextCompat.getExternalFilesDirs (context, null)[0] == null) {
            return;
        }

        ContentValues contentValues = new ContentValues ();

        boolean exists = false;
        String selection = context.getString (R.string.TABLE_SETTINGS_COLUMN_KEY) + " = ?";
        String[] values = new String[] {context.getString (R.string.SETTINGS_KEY_STORAGE_PATH)};
        String SETTINGS_TABLE_NAME = context.getResources ().getString (R.string.SETTINGS_TABLE_NAME);

        // The check runs on the caller's helper, and an empty settings table ends the method just
        // as a missing one does.
        if (tableExists (context, databaseHelper)) {
            exists = true;
        }

        // Returns without closing, leaving the caller's helper exactly as it was handed in.
        if (exists == false) {
            return;
        }

        // Same lookup as in relocateStorage; a null old path skips the move below.
        String storage_path_old = getValue (context, context.getString (R.string.SETTINGS_KEY_STORAGE_PATH));
        String storage_path = ContextCompat.getExternalFilesDirs (context, null)[0] + File.separator + context.getString (R.string.STORAGE_DIR);

        if (storage_path == null) {
            return;
        }

        // A failure inside the move is printed, and the stored path is still replaced below.
        if (storage_path_old != null && storage_path_old.equals (storage_path) == false) {
            try {
                moveRecursively (new File (storage_path_old), new File (storage_path));
            } catch (Exception e) {
                e.printStackTrace ();
            }
        }

        contentValues.clear ();
        contentValues.put (context.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                context.getString (R.string.SETTINGS_KEY_STORAGE_PATH));
        contentValues.put (context.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                storage_path);
        try {
            // Errors from the update are swallowed, and the caller's helper stays open for further
            // use.
            databaseHelper.getWritableDatabase ().update (SETTINGS_TABLE_NAME, contentValues, selection, values);
        } catch (Exception e) {
        }
    }


    /**
     * Builds every table the app uses, creating each only when a probe shows it missing and then
     * filling several with default or sample rows. Tables are handled in a fixed order because
     * later inserts use row ids returned by earlier ones. When an earlier table already existed,
     * its id array stays all zeros, so later rows refer to id 0. locale must be non-null.
     * Exceptions from inserts and from the slot UPDATE aren't caught and abort the remaining
     * steps; otherwise the method returns true.
     */
    public boolean createTables (String locale) {
        // Resources from the application context. Some steps below read strings through context
        // directly, and both resolve the same resource ids.
        Resources resources = context.getApplicationContext ().getResources ();

        DatabaseHelper databaseHelper = new DatabaseHelper (context);
        // fields limits each probe query to the _id column; values is an empty argument list
        // matching the absence of ? placeholders. Both are reused for every probe after the
        // settings table.
        String [] fields = {"_id"};
        String [] values = {};

        // One cursor is reused by all probes: each one is closed before the next probe replaces
        // it, and the last is closed at the end.
        Cursor cursor = null;

        String SETTINGS_TABLE_NAME = context.getResources ().getString (R.string.SETTINGS_TABLE_NAME);


        boolean exists = false;
        // tableExists needs exactly one row, so the settings table's row count, not just its
        // existence, decides whether defaults get written.
        if (tableExists (context, databaseHelper)) {
            exists = true;
        }

        // On an existing but empty settings table, the CREATE TABLE below fails, executed becomes
        // false and no defaults are inserted, so the table stays empty.
        if (exists == false) {
            /* Create table */
            String CREATE_SETTINGS_TABLE =
                    "CREATE TABLE " + SETTINGS_TABLE_NAME + "(" +
                            resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY) + " TEXT PRIMARY KEY," +
                            resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE) + " TEXT " +
                            ")";

            boolean executed = true;
            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_SETTINGS_TABLE);
            } catch (Exception e) {
                executed = false;
            }

            // Default values are only written when the table could be created
            if (executed == true) {
                databaseHelper.getWritableDatabase ().setVersion (1);
                // setLocale sets the locale SQLite uses for its LOCALIZED collation to the device
                // default at creation time.
                databaseHelper.getWritableDatabase ().setLocale (Locale.getDefault ());
                databaseHelper.getWritableDatabase ().setLockingEnabled (true);

                ContentValues contentValues = new ContentValues ();

                /* Insert values into the table */
                contentValues.clear ();
                // Each default follows the same steps: clear the shared ContentValues, put key and
                // value, insert. The weekday setting is one text value holding a comma-separated
                // list of numbers, which readers split themselves.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_WEEKDAYS));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "1,2,3,4,5,6");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                // Numeric defaults such as this interval are stored as strings and come back from
                // getValue as text, so callers parse them.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_RESERVATION_INTERVAL));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "15");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_COLORSCHEME));
                // Stored as the literal text ALWAYS; readers compare against that exact spelling.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "ALWAYS");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_RESERVATION_START));
                // Start and end times are stored as HH:MM text, here starting at 10:00 and ending
                // at 19:00.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "10:00");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_RESERVATION_END));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "19:00");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_MAX_LANES));
                // getInteger gives an int. The value column has TEXT affinity, so SQLite stores it
                // as text, the same form as the lanes value below that is turned into a string
                // before insertion.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        resources.getInteger (R.integer.max_lanes_default));
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();

                // Example: an empty string or a single letter becomes en, while de or en_US are
                // stored as given. A null locale would throw here before any language row is
                // written.
                if (locale.length () < 2) {
                    locale = "en";
                }

                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_LANGUAGE));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        locale);
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_DOMAIN));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "Android Application");
                // A fixed text default, stored the same way as every other value.
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_LANES));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "" + resources.getInteger (R.integer.slot_max_lanes_default));
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_INTERVAL));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "7");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_OFFLINE));
                // The text -1 is stored here and for several settings below; readers parse it back
                // into a number.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "-1");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_USERNAME));
                // Username and password start as empty strings rather than NULL, so getValue
                // returns "" instead of null for them.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_PASSWORD));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_ACCESS_CONTACTS));

                // Stores Y when either contacts access or sync access is held at creation time,
                // otherwise N. PermissionHelper.handleResult sets it to Y once contacts are granted.
                if (ContactActions.hasContactsAccess (context) || ContactActions.hasSyncAccess (context)) {
                    contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE), "Y");
                } else {
                    contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE), "N");
                }
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                new MapCacheHelper ();
                // The storage path is built the same way as in relocateStorage, so a later
                // relocation on the same external directory finds the two paths equal and moves
                // nothing.
                String storage_path = ContextCompat.getExternalFilesDirs (context, null)[0] + File.separator + context.getString (R.string.STORAGE_DIR);
                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_STORAGE_PATH));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        storage_path);
                // The path is recorded before the folder is created, so the setting exists even if
                // creating the folder fails.
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                File folder = new File (storage_path);
                // mkdirs reports failure through its return value rather than an exception. That
                // value is ignored, so the path stays stored whether or not the folder exists.
                if (!folder.isDirectory ()) {
                    try {
                        folder.mkdirs ();
                    } catch (Exception e) {
                    }
                }

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_STREET));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                // Street, city and the other address and profile fields start as empty strings.
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_CITY));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_ZOOM));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "5");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_MAX_ANIMATE_DISTANCE));
                // Distances and angles are stored as text numbers, for example 15000 here and 0
                // for both angle settings below.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "15000");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_SHOW_COMPASS));
                // Defaults read from string resources can be changed per configuration in
                // resources without touching this code.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        resources.getString (R.string.show_compass_default));
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_ENABLE_ANIMATION));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        resources.getString (R.string.enable_animation_default));
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_MIN_ANIMATE_DISTANCE));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        resources.getString (R.string.min_animate_distance_default));
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_MAX_ANGLE));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_MIN_ANGLE));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_BALANCE_ACTIVE));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_BALANCE_SPENT));
                // The text -1 is the initial value of both balance settings below.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "-1");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_BALANCE_ACTIVE_VISIBLE));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "-1");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                // A configuration locale without a country has no currency and gives an empty
                // symbol here, so Currency.getInstance is not asked for it.
                String currencySymbol = context.getResources ().getConfiguration ().locale.getCountry ().isEmpty () ? "" : Currency.getInstance (context.getResources ().getConfiguration ().locale).getSymbol ();
                // Whether the empty symbol came from a locale without a country or from the lookup
                // itself, the resource default replaces it, so an empty currency is never stored.
                if (currencySymbol.isEmpty () == true) {
                    currencySymbol = resources.getString (R.string.settings_currency_default);
                }

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_CURRENCY));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        currencySymbol); //System currency as default
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_GPS_DEFAULT_MAP_CENTER));
                // Stored as a single text value holding two comma-separated numbers.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "52.516449,13.420381");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_GPS_DEFAULT_RESERVATION_LOCATION));
                // Unlike the map center above, this pair has a space after the comma, so code that
                // splits it must trim each part.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "52.515703, 13.423432");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_GPS_DEFAULT_ZOOM));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "1");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_GPS_THREADHOLD));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_GPS_HYSTERESIS));
                // GPS defaults mix resource strings and literals; all end up as text in the value
                // column.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        resources.getString (R.string.gps_hysteresis_default));
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_POINTSYSTEM_NAME));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        resources.getString (R.string.settings_pointsystem_name_default));
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_ENABLE_POINTSYSTEM));
                // Flags and counters such as this one start at 0.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_ZOOM_RESTAURANT_SPREAD));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_LAST_OPENED_TAB));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_COMPANY));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_FIRSTNAME));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_LASTNAME));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_TITLE));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_PROFILE_VERSION));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_PROFILE_SYNCED));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "0");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_NOTES));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_STREET_EXTENSION));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_ZIP));
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        "");
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY),
                        resources.getString (R.string.SETTINGS_KEY_CITY_LONG));
                // Unlike most defaults, the long city value comes from a resource.
                contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE),
                        resources.getString (R.string.settings_city_long_default));
                databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                        contentValues);

                // Settings that other screens read and update, with their first values.
                String[] extraKeys = resources.getStringArray (R.array.settings_extra_keys);
                // Values are paired with keys by array position, so settings_extra_values needs at
                // least as many entries as settings_extra_keys, or indexing throws.
                String[] extraValues = resources.getStringArray (R.array.settings_extra_values);
                // Each pair becomes one settings row. A key here that repeats one inserted above
                // breaks the primary key, and insertOrThrow then ends createTables.
                for (int i = 0; i < extraKeys.length; i++) {
                    contentValues.clear ();
                    contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_KEY), extraKeys [i]);
                    contentValues.put (resources.getString (R.string.TABLE_SETTINGS_COLUMN_VALUE), extraValues [i]);
                    databaseHelper.getWritableDatabase ().insertOrThrow (SETTINGS_TABLE_NAME, null,
                            contentValues);
                }
            }
        }

        // From here on, each table is probed by querying one _id row. An exception marks the table
        // as missing, and only then is it created and seeded.
        final String LOCATION_TABLE_NAME = resources.getString (R.string.LOCATION_TABLE_NAME);

        // Sized 20, but only positions 0 to 14 are filled, one per sample location. All entries
        // stay 0 when the location table already existed.
        final long location_ids [] = new long [20];
        values = new String[] {};

        // Assumed present until the probe below throws.
        exists = true;

        try {
            // A query on a missing table throws, which marks it for creation. A present table,
            // even an empty one, returns a cursor and is left untouched with no sample rows added.
            cursor = databaseHelper.getWritableDatabase ().query (
                    LOCATION_TABLE_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
        } catch (Exception e) {
            exists = false;
            // Set to null so the closing check before the next probe finds nothing to close.
            cursor = null;
        }

        // The location table gets an autoincrement _id. Most columns have defaults of -1, 0, 1 or
        // the empty string, so the inserts below set only title, description, address, default id
        // and, once, the reservable flag.
        if (exists == false) {
            /* Create table */
            String CREATE_LOCATION_TABLE =
                    "CREATE TABLE " + LOCATION_TABLE_NAME + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_PRIORITY) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_CATEGORY_TEXT) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_SUBTITLE) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_CATEGORY) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_RESERVABLE) + " INTEGER DEFAULT 0,"+
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_SLOT_DURATION) + " INTEGER DEFAULT 1,"+
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS) + " INTEGER,"+
                            resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COMMON_COLUMN_SYNC_ID) + " INTEGER DEFAULT -1 " +
                            ")";

            try {
                // A failed CREATE is swallowed; the inserts that follow then throw from
                // insertOrThrow and end the method.
                databaseHelper.getWritableDatabase ().execSQL (CREATE_LOCATION_TABLE);
            } catch (Exception e) {
            }

            databaseHelper.getWritableDatabase ().setVersion (1);
            databaseHelper.getWritableDatabase ().setLocale (Locale.getDefault ());
            // The same version, locale and locking calls follow the creation of each seeded table.
            databaseHelper.getWritableDatabase ().setLockingEnabled (true);

            ContentValues contentValues = new ContentValues();

            /* Insert values into the table */

            contentValues.clear ();
            // Each location stores its name as both title and description, an integer resource in
            // the address column, and DefaultValues.defaultIds at index n for location n. Index 0
            // of defaultIds is therefore not read here.
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_1_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_1_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_1_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [1]);
            // insertOrThrow returns the new row id, or throws on failure. The id kept in
            // location_ids is what contacts and sample slots use to refer to this location.
            location_ids [0] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_2_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_2_name));
            // Only the second location sets the reservable flag to 1; the others keep the column
            // default of 0.
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_RESERVABLE), 1);
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_2_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [2]);
            location_ids [1] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_3_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_3_name));
            // Locations three to fifteen repeat the same pattern with their own name, address and
            // defaultIds index.
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_3_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [3]);
            location_ids [2] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_4_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_4_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_4_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [4]);
            location_ids [3] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_5_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_5_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_5_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [5]);
            location_ids [4] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_6_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_6_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_6_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [6]);
            location_ids [5] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_7_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_7_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_7_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [7]);
            location_ids [6] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_8_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_8_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_8_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [8]);
            location_ids [7] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_9_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_9_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_9_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [9]);
            location_ids [8] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_10_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_10_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_10_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [10]);
            location_ids [9] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_11_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_11_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_11_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [11]);
            location_ids [10] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_12_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_12_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_12_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [12]);
            location_ids [11] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_13_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_13_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_13_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [13]);
            location_ids [12] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_14_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_14_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_14_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [14]);
            location_ids [13] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);


            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_TITLE), resources.getString (R.string.location_15_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DESCRIPTION), resources.getString (R.string.location_15_name));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_ADDRESS), resources.getInteger (R.integer.location_15_id));
            contentValues.put (resources.getString (R.string.TABLE_LOCATION_COLUMN_DEFAULT_ID), DefaultValues.defaultIds [15]);
            location_ids [14] = databaseHelper.getWritableDatabase ().insertOrThrow (LOCATION_TABLE_NAME, null,
                    contentValues);
        }

        // Sized 17, but at most four ids are written, one per slot category. Entries stay 0 when
        // the category table already existed, and the slot point strings below then carry id 0.
        final long slot_ids [] = new long [4+13];

        exists = true;

        // The slot category table comes before contacts and slots because the slot point strings
        // embed these category ids.
        final String SLOT_CATEGORY_NAME = resources.getString (R.string.SLOT_CATEGORY_TABLE_NAME);

        // Closes the location probe's cursor before the variable is reused.
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    SLOT_CATEGORY_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
        } catch (Exception e) {
            exists = false;
        }

        if (exists == false) {
            // Visibility defaults to 1 and service to 0. The required balance is a REAL, filled
            // from a string resource parsed below.
            String CREATE_SLOT_CATEGORY_TABLE =
                    "CREATE TABLE " + SLOT_CATEGORY_NAME + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_TITLE) + " TEXT    DEFAULT ''," +
                            resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_SUBTITLE) + " TEXT    DEFAULT ''," +
                            resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_SERVICE) + " INTEGER DEFAULT  0,"+
                            resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_VISIBILITY) + " INTEGER DEFAULT  1,"+
                            resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_PRIORITY) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_BALANCE_REQUIRED) + " REAL DEFAULT 0.0" +
                            ")";


            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_SLOT_CATEGORY_TABLE);
            } catch (Exception e) {
            }

            databaseHelper.getWritableDatabase ().setVersion (1);
            databaseHelper.getWritableDatabase ().setLocale (Locale.getDefault ());

            ContentValues contentValues = new ContentValues();

            // The four arrays are parallel: position count selects one category's title, subtitle,
            // balance and priority.
            int titles [] = new int [] {
                    R.string.default_slot_category_title,
                    R.string.default_monday_slot_category_title,
                    R.string.default_wednesday_slot_category_title,
                    R.string.default_saturday_slot_category_title
            };
            int subtitles [] = new int [] {
                    R.string.default_slot_category_subtitle,
                    R.string.default_monday_slot_category_subtitle,
                    R.string.default_wednesday_slot_category_subtitle,
                    R.string.default_saturday_slot_category_subtitle
            };
            int balances [] = new int [] {
                    R.string.default_slot_category_balance,
                    R.string.default_monday_slot_category_balance,
                    R.string.default_wednesday_slot_category_balance,
                    R.string.default_saturday_slot_category_balance
            };
            int priorities [] = new int [] {
                    R.string.default_slot_category_priority,
                    R.string.default_monday_slot_category_priority,
                    R.string.default_wednesday_slot_category_priority,
                    R.string.default_saturday_slot_category_priority
            };

            // Four passes, one category each, with ids stored in slot_ids positions 0 to 3.
            for (int count = 0; count < titles.length; count++) {
                /* Insert values into the table */
                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_TITLE), resources.getString (titles [count]));
                contentValues.put (resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_SUBTITLE), resources.getString (subtitles [count]));
                // Only the first category, count 0, is marked as a service with 1; the other three
                // get 0.
                if (count == 0) {
                    contentValues.put (resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_SERVICE), 1);
                } else {
                    contentValues.put (resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_SERVICE), 0);
                }

                // Balance and priority resources are text parsed here, so a non-numeric value
                // throws NumberFormatException and stops createTables with the remaining
                // categories not inserted.
                contentValues.put (resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_BALANCE_REQUIRED),
                        Double.parseDouble (resources.getString (balances [count])));
                contentValues.put (resources.getString (R.string.TABLE_SLOT_CATEGORY_COLUMN_PRIORITY),
                        Integer.parseInt (resources.getString (priorities [count])));

                //Insert one slot category
                slot_ids [count] = databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_CATEGORY_NAME, null,
                        contentValues);
            }

        }


        // Contacts are created after locations because each sample contact stores a location id.
        String CONTACT_TABLE_NAME = resources.getString (R.string.CONTACT_TABLE_NAME);

        // Seven entries starting at 0, which they keep when the contact table already existed;
        // slot partners and balance rows then refer to id 0.
        final long contact_ids [] = {0,0,0,0,0,0,0};

        exists = true;

        // Releases the slot category probe's cursor before the contact probe replaces it.
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    CONTACT_TABLE_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
        } catch (Exception e) {
            exists = false;
        }

        if (exists == false) {
            /* Create table */
            String CREATE_CONTACT_TABLE =
                    "CREATE TABLE " + CONTACT_TABLE_NAME + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_CITY_ID) + " INTEGER," +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_CATEGORY) + " INTEGER," +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_FIRSTNAME) + " TEXT," +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_LASTNAME) + " TEXT, " +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_PHONE) + " TEXT, " +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_EMAIL) + " TEXT," +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_NICKNAME) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_LATITUDE) + " REAL DEFAULT -1.0," +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_LONGITUDE) + " REAL DEFAULT -1.0," +
                            resources.getString (R.string.TABLE_CONTACT_COLUMN_STREET) + " TEXT," +
                            resources.getString (R.string.TABLE_BOOKING_COMMON_COLUMN_SYNC_ID) + " INTEGER DEFAULT -1 " +
                            ")";

            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_CONTACT_TABLE);
            } catch (Exception e) {
            }

            databaseHelper.getWritableDatabase ().setVersion (1);
            databaseHelper.getWritableDatabase ().setLocale (Locale.getDefault ());
            databaseHelper.getWritableDatabase ().setLockingEnabled (true);

            ContentValues contentValues = new ContentValues();

            /* Insert values into the table */
            contentValues.clear ();
            // Contact n takes the id of location n, position n-1 in location_ids. If the location
            // table already existed, every contact gets city id 0.
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CITY_ID), location_ids [0]);
            // Every sample contact gets category -1.
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CATEGORY), -1);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_FIRSTNAME), resources.getString (R.string.contact_1_name));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LASTNAME), resources.getString (R.string.contact_1_surname));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_PHONE), "+41601601601");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_EMAIL), "ema@ema1.example");
            // Nicknames are the contact_nick resource with the suffixes _1 to _7 in insert order.
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_NICKNAME), resources.getString (R.string.contact_nick) + "_1");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_STREET), resources.getString (R.string.contact_1_street));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LATITUDE), 52.605481);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LONGITUDE), 13.231884);
            // The returned row id is kept so sample slots and balance rows can list this contact.
            contact_ids [0] = databaseHelper.getWritableDatabase ().insertOrThrow (CONTACT_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CITY_ID), location_ids [1]);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CATEGORY), -1);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_FIRSTNAME), resources.getString (R.string.contact_2_name));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LASTNAME), resources.getString (R.string.contact_2_surname));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_PHONE), "+42602602602");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_EMAIL), "ema@ema2.example");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_NICKNAME), resources.getString (R.string.contact_nick) + "_2");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_STREET), resources.getString (R.string.contact_2_street));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LATITUDE), 52.199137);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LONGITUDE), 13.920575);
            contact_ids [1] = databaseHelper.getWritableDatabase ().insertOrThrow (CONTACT_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CITY_ID), location_ids [2]);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CATEGORY), -1);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_FIRSTNAME), resources.getString (R.string.contact_3_name));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LASTNAME), resources.getString (R.string.contact_3_surname));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_PHONE), "+43603603603");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_EMAIL), "ema@ema3.example");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_NICKNAME), resources.getString (R.string.contact_nick) + "_3");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_STREET), resources.getString (R.string.contact_3_street));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LATITUDE), 52.625187);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LONGITUDE), 13.686836);
            contact_ids [2] = databaseHelper.getWritableDatabase ().insertOrThrow (CONTACT_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CITY_ID), location_ids [3]);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CATEGORY), -1);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_FIRSTNAME), resources.getString (R.string.contact_4_name));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LASTNAME), resources.getString (R.string.contact_4_surname));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_PHONE), "+44604604604");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_EMAIL), "ema@ema4.example");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_NICKNAME), resources.getString (R.string.contact_nick) + "_4");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_STREET), resources.getString (R.string.contact_4_street));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LATITUDE), 52.541306);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LONGITUDE), 13.22611);
            contact_ids [3] = databaseHelper.getWritableDatabase ().insertOrThrow (CONTACT_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CITY_ID), location_ids [4]);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CATEGORY), -1);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_FIRSTNAME), resources.getString (R.string.contact_5_name));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LASTNAME), resources.getString (R.string.contact_5_surname));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_PHONE), "+45605605605");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_EMAIL), "ema@ema5.example");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_NICKNAME), resources.getString (R.string.contact_nick) + "_5");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_STREET), resources.getString (R.string.contact_5_street));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LATITUDE), 52.506425);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LONGITUDE), 14.135757);
            contact_ids [4] = databaseHelper.getWritableDatabase ().insertOrThrow (CONTACT_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CITY_ID), location_ids [5]);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CATEGORY), -1);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_FIRSTNAME), resources.getString (R.string.contact_6_name));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LASTNAME), resources.getString (R.string.contact_6_surname));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_PHONE), "+46606606606");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_EMAIL), "ema@ema6.example");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_NICKNAME), resources.getString (R.string.contact_nick) + "_6");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_STREET), resources.getString (R.string.contact_6_street));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LATITUDE), 52.40999);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LONGITUDE), 13.060056);
            contact_ids [5] = databaseHelper.getWritableDatabase ().insertOrThrow (CONTACT_TABLE_NAME, null,
                    contentValues);

            contentValues.clear ();
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CITY_ID), location_ids [6]);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_CATEGORY), -1);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_FIRSTNAME), resources.getString (R.string.contact_7_name));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LASTNAME), resources.getString (R.string.contact_7_surname));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_PHONE), "+47607607607");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_EMAIL), "ema@ema7.example");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_NICKNAME), resources.getString (R.string.contact_nick) + "_7");
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_STREET), resources.getString (R.string.contact_7_street));
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LATITUDE), 52.415183);
            contentValues.put (resources.getString (R.string.TABLE_CONTACT_COLUMN_LONGITUDE), 12.437325);
            contact_ids [6] = databaseHelper.getWritableDatabase ().insertOrThrow (CONTACT_TABLE_NAME, null,
                    contentValues);
        }

        // The booking table is only created, with no sample rows.
        final String BOOKING_TABLE_NAME = resources.getString (R.string.BOOKING_TABLE_NAME);

        exists = true;
        // Releases the contact probe's cursor before the next probe.
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    BOOKING_TABLE_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
        } catch (Exception e) {
            exists = false;
        }

        // Created without seed rows; a failed CREATE is swallowed and nothing else in this method
        // depends on the table.
        if (exists == false) {
            /* Create table */

            String CREATE_BOOKING_TABLE =
                    "CREATE TABLE " + BOOKING_TABLE_NAME + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_ORDER) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_PRICE) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_PAYMENT) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_COMMENT) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_BOOKING_COMMON_COLUMN_SYNC_ID) + " INTEGER DEFAULT -1 " +
                            ")";

            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_BOOKING_TABLE);
            } catch (Exception e) {
            }
        }

        // The slot table's name comes from the RESERVATION_TABLE_NAME resource.
        final String SLOT_TABLE_NAME = resources.getString (R.string.RESERVATION_TABLE_NAME);

        // Starts false and becomes true only after a successful probe, the reverse of the location
        // and contact probes; both forms create the table only when the query throws.
        exists = false;
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    SLOT_TABLE_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
            exists = true;
        } catch (Exception e) {
        }

        // Partners and points are comma-separated text, as the inline notes say. Lanes and
        // interval defaults come from integer resources, and both timestamps default to 0.
        if (exists == false) {
            /* Create table */
            String CREATE_SLOT_TABLE =
                    "CREATE TABLE " + SLOT_TABLE_NAME + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_LANES) + " INTEGER DEFAULT " + resources.getInteger (R.integer.default_slot_lanes) + "," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_BOOKING_ID) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY_TEXT) + " DATE DEFAULT 'NULL'," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1) + " INTEGER DEFAULT " + resources.getInteger (R.integer.default_slot_interval) + "," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR) + " INTEGER," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH) + " INTEGER," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY) + " INTEGER," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START) + " INTEGER," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START) + " INTEGER," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_DURATION) + " INTEGER," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_SLOT_COUNT) + " INTEGER," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE) + " TEXT," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID) + " INTEGER," +
                            resources.getString (R.string.TABLE_BOOKING_COMMON_COLUMN_SYNC_ID) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_CREATOR_SYNC_ID) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_PARENT_SYNC_ID) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_CATEGORY_ID) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS) + " TEXT DEFAULT '', "+ //comma separated contact ids
                            resources.getString (R.string.TABLE_SLOT_COLUMN_COORDINATES) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_SLOT_COLUMN_COST) + " REAL DEFAULT -1.0," +
                            resources.getString (R.string.TABLE_SLOT_COLUMN_PRICE) + " REAL DEFAULT -1.0," +
                            resources.getString (R.string.TABLE_SLOT_COLUMN_POINTS) + " TEXT DEFAULT ''," + //comma separated slot category id:value pairs
                            resources.getString (R.string.TABLE_SLOT_COLUMN_MODIFICATION_TIMESTAMP) + " DATE DEFAULT 0," +
                            resources.getString (R.string.TABLE_SLOT_COLUMN_CREATION_TIMESTAMP) + " DATE DEFAULT 0" + ")";

            try {
                // As with the other tables, a failed CREATE is swallowed, and the first insert
                // below then throws.
                databaseHelper.getWritableDatabase ().execSQL (CREATE_SLOT_TABLE);
            } catch (Exception e) {
            }

            ContentValues contentValues = new ContentValues ();

            // One calendar is shared by all passes and moves a day forward after each, so the
            // three passes put their rows on today, tomorrow and the day after.
            Calendar calendar = Calendar.getInstance ();
            // Three passes of eight inserts give 24 sample slots. The note suffix count*8 + i
            // numbers them 0 to 23 across passes; for example, the fourth row of the third pass
            // gets 2*8 + 3 = 19.
            for (int count = 0; count < 3; count++) {
                databaseHelper.getWritableDatabase ().setVersion (1);
                databaseHelper.getWritableDatabase ().setLocale (Locale.getDefault ());
                databaseHelper.getWritableDatabase ().setLockingEnabled (true);

                /* Insert values into the table */
                String points = slot_ids [0] + ":0";

                contentValues.clear ();
                // Only this first row of each pass sets lanes and the day text; the other seven
                // take the column defaults for both.
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LANES), resources.getInteger (R.integer.default_slot_lanes));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY_TEXT), "2013-07-01");
                // Calendar.MONTH is zero-based, so a January day is stored with month 0.
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR), calendar.get (Calendar.YEAR));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH), calendar.get (Calendar.MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY), calendar.get (Calendar.DAY_OF_MONTH));
                // Start hours step with count: this row starts at 10:15 on the first day, 11:15 on
                // the second and 12:15 on the third.
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START), 10 + count);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START), 15);
                // STATUS holds each row's length in minutes for the UPDATE after the loop. Most
                // rows use 15; the fourth row of each pass uses 30.
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS), 15);
                if (count == 0) {
                    // Partners are contact ids joined by commas and chosen by pass. With a
                    // pre-existing contact table every id is 0, so this reads 0,0.
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [6] + "," + contact_ids [1]);
                } else if (count == 1) {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [1] + "," + contact_ids [2]);
                } else {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [6] + "," + contact_ids [5]);
                }
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1), resources.getInteger (R.integer.default_slot_interval));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES), resources.getString (R.string.default_slot_note) + (count * 8 + 0));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE), resources.getString (R.string.default_event_1));
                // Each of the eight rows uses a fixed location_ids position, so they point at real
                // locations only when the location table was created in this same call.
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID), location_ids [8]);
                // Points pairs a slot category id with a value in the form id:value.
                contentValues.put (resources.getString (R.string.TABLE_SLOT_COLUMN_POINTS), points);
                databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_TABLE_NAME, null, contentValues);

                // This and the next points string begin with a comma, so they read ,id:0,id:3 with
                // an empty first entry before the pairs.
                points = "," + slot_ids [1] + ":0," + slot_ids [2] + ":3";

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR), calendar.get (Calendar.YEAR));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH), calendar.get (Calendar.MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY), calendar.get (Calendar.DAY_OF_MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START), 10 + count);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START), 30);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS), 15);
                if (count == 0) {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [1] + "," + contact_ids [2]);
                } else if (count == 1) {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [2] + "," + contact_ids [3]);
                } else {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [4] + "," + contact_ids [2]);
                }
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1), resources.getInteger (R.integer.default_slot_interval));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES), resources.getString (R.string.default_slot_note) + (count * 8 + 1));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE), resources.getString (R.string.default_event_2));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID), location_ids [0]);
                contentValues.put (resources.getString (R.string.TABLE_SLOT_COLUMN_POINTS), points);
                databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_TABLE_NAME, null, contentValues);

                points = "," + slot_ids [2] + ":3," + slot_ids [3] + ":0";

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR), calendar.get (Calendar.YEAR));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH), calendar.get (Calendar.MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY), calendar.get (Calendar.DAY_OF_MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START), 10 + count);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START), 45);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS), 15);
                if (count == 0) {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [2] + "");
                } else if (count == 1) {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [5] + "");
                } else {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [6] + "");
                }
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1), resources.getInteger (R.integer.default_slot_interval));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES), resources.getString (R.string.default_slot_note) + (count * 8 + 2));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE), resources.getString (R.string.default_event_3));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID), location_ids [3]);
                contentValues.put (resources.getString (R.string.TABLE_SLOT_COLUMN_POINTS), points);
                databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_TABLE_NAME, null, contentValues);

                // From the fourth row of each pass on, no points string is set, leaving the
                // column's empty default.
                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR), calendar.get (Calendar.YEAR));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH), calendar.get (Calendar.MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY), calendar.get (Calendar.DAY_OF_MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START), 11 + count);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START), 0);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS), 30);
                if (count == 0) {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [5] + "," + contact_ids [6]);
                } else if (count == 1) {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [0] + "," + contact_ids [1]);
                } else {
                    contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [5] + "," + contact_ids [4]);
                }
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1), resources.getInteger (R.integer.default_slot_interval));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES), resources.getString (R.string.default_slot_note) + (count * 8 + 3));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE), resources.getString (R.string.default_event_4));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID), location_ids [2]);
                databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_TABLE_NAME, null, contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR), calendar.get (Calendar.YEAR));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH), calendar.get (Calendar.MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY), calendar.get (Calendar.DAY_OF_MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START), 11 + count);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START), 30);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS), 15);
                // The fifth and sixth rows of every pass list only the first contact, whatever the
                // pass.
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [0] + "");
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1), resources.getInteger (R.integer.default_slot_interval));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES), resources.getString (R.string.default_slot_note) + (count * 8 + 4));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE), resources.getString (R.string.default_event_5));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID), location_ids [6]);
                databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_TABLE_NAME, null, contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR), calendar.get (Calendar.YEAR));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH), calendar.get (Calendar.MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY), calendar.get (Calendar.DAY_OF_MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START), 11 + count);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START), 45);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS), 15);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [0] + "");
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1), resources.getInteger (R.integer.default_slot_interval));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES), resources.getString (R.string.default_slot_note) + (count * 8 + 5));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE), resources.getString (R.string.default_event_6));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID), location_ids [1]);
                databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_TABLE_NAME, null, contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR), calendar.get (Calendar.YEAR));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH), calendar.get (Calendar.MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY), calendar.get (Calendar.DAY_OF_MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START), 12 + count);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START), 0);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS), 15);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [1] + "");
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1), resources.getInteger (R.integer.default_slot_interval));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES), resources.getString (R.string.default_slot_note) + (count * 8 + 6));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE), resources.getString (R.string.default_event_7));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID), location_ids [10]);
                databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_TABLE_NAME, null, contentValues);

                contentValues.clear ();
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_YEAR), calendar.get (Calendar.YEAR));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MONTH), calendar.get (Calendar.MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_DAY), calendar.get (Calendar.DAY_OF_MONTH));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START), 12 + count);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START), 15);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS), 15);
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_PARTNERS), contact_ids [2] + "");
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_INTERVAL1), resources.getInteger (R.integer.default_slot_interval));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_NOTES), resources.getString (R.string.default_slot_note) + (count * 8 + 7));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_TITLE), resources.getString (R.string.default_event_8));
                contentValues.put (resources.getString (R.string.TABLE_BOOKING_COLUMN_LOCATION_ID), location_ids [12]);
                databaseHelper.getWritableDatabase ().insertOrThrow (SLOT_TABLE_NAME, null, contentValues);

                // Advances one day after all eight rows of a pass; Calendar rolls over month and
                // year ends by itself.
                calendar.add (Calendar.DAY_OF_MONTH, 1);
            }

            // Each sample slot ends its length (STATUS, in minutes) after its start.
            String endMinutes = "(" + resources.getString (R.string.TABLE_BOOKING_COLUMN_MINUTE_START) + " + " + resources.getString (R.string.TABLE_BOOKING_COLUMN_STATUS) + ")";
            // Updates every row in the table, which right after creation means only the 24
            // samples. SLOT_COUNT gets the end hour and CATEGORY_ID the end minute, using SQLite
            // integer division and remainder. For a start of 10:15 with length 15, end minutes are
            // 30, giving 10 + 30/60 = 10 and 30 % 60 = 30. A start of 11:45 with 15 gives 60, so
            // 12 and 0. This statement isn't inside a try.
            databaseHelper.getWritableDatabase ().execSQL ("UPDATE " + SLOT_TABLE_NAME + " SET "
                    + resources.getString (R.string.TABLE_BOOKING_COLUMN_SLOT_COUNT) + " = " + resources.getString (R.string.TABLE_BOOKING_COLUMN_HOUR_START) + " + " + endMinutes + " / 60, "
                    + resources.getString (R.string.TABLE_BOOKING_COLUMN_CATEGORY_ID) + " = " + endMinutes + " % 60");
        }

        // The event table is probed and seeded in the same way, with five sample events.
        final String EVENT_TABLE_NAME = resources.getString (R.string.EVENT_TABLE_NAME);

        exists = false;
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    EVENT_TABLE_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
            exists = true;
        } catch (Exception e) {
            exists = false;
        }


        if (exists == false) {
            String CREATE_EVENT_TABLE =
                    "CREATE TABLE " + EVENT_TABLE_NAME + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_TIMESTAMP) + " DATE DEFAULT -1," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_INTERVAL) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_DURATION) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_REPEAT) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_REPEAT_TYPE) + " INTEGER DEFAULT 0," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_UNTIL_TIMESTAMP) + " DATE DEFAULT -1," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_TITLE) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_NOTES) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_PARTNERS) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_COMPLETION_DATE) + " DATE DEFAULT -1," +
                            resources.getString (R.string.TABLE_BOOKING_COMMON_COLUMN_SYNC_ID) + " INTEGER DEFAULT -1, " +
                            resources.getString (R.string.EVENT_TABLE_COLUMN_LOCATION_ID) + " INTEGER DEFAULT -1 " +
                            ")";

            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_EVENT_TABLE);
            } catch (Exception e) {
            }

            // Today's date at 07:00 with seconds zeroed; milliseconds keep their value from the
            // current clock.
            Calendar currentTime = Calendar.getInstance ();

            currentTime.set (Calendar.SECOND, 0);
            currentTime.set (Calendar.HOUR_OF_DAY, 7);
            currentTime.set (Calendar.MINUTE, 0);
            // Five events 15 minutes apart, timestamped 07:00, 07:15, 07:30, 07:45 and 08:00 of
            // today.
            for (int row = 0; row < 5; row++) {
                ContentValues eventValues = new ContentValues ();

                eventValues.clear ();
                eventValues.put (resources.getString (R.string.EVENT_TABLE_COLUMN_TIMESTAMP), currentTime.getTimeInMillis ());

                // Only the fourth event, row 3, gets repeat type 1; the others get 0, the column
                // default.
                if (row == 3) {
                    eventValues.put (resources.getString (R.string.EVENT_TABLE_COLUMN_REPEAT_TYPE), 1);
                } else {
                    eventValues.put (resources.getString (R.string.EVENT_TABLE_COLUMN_REPEAT_TYPE), 0);
                }
                // Titles are the default_event text followed by -1 through -5.
                eventValues.put (resources.getString (R.string.EVENT_TABLE_COLUMN_TITLE), resources.getString (R.string.default_event) + "-" + (row+1));
                databaseHelper.getWritableDatabase ().insertOrThrow (EVENT_TABLE_NAME, null, eventValues);
                currentTime.add (Calendar.MINUTE, 15);
            }
        }

        // The tag table is created empty.
        final String TAG_TABLE_NAME = resources.getString (R.string.TAG_TABLE_NAME);

        exists = false;
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    TAG_TABLE_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
            exists = true;
        } catch (Exception e) {
            exists = false;
        }

        if (exists == false) {
            // Numbered text, real and integer columns all have defaults, so any later insert can
            // set only the columns it needs.
            String CREATE_TAG_TABLE =
                    "CREATE TABLE " + TAG_TABLE_NAME + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_TIMESTAMP) + " DATE DEFAULT -1," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_COMMENT) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_EXPIRY) + " DATE DEFAULT -1," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_NUMBER_TRIED) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_NUMBER_REGISTERED) + " DATE DEFAULT -1," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_COMMENT2) + " DATE DEFAULT -1," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_COMMENT3) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_TAG) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.TABLE_TAG_COLUMN_CDATA1) + " TEXT DEFAULT '',"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_CDATA2) + " TEXT DEFAULT '',"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_SDATA1) + " TEXT DEFAULT '',"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_SDATA2) + " TEXT DEFAULT '',"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_FDATA5) + "  REAL DEFAULT 0.0,"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_FDATA6) + "  REAL DEFAULT 0.0,"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_FDATA7) + "  REAL DEFAULT 0.0,"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_FDATA8) + "  REAL DEFAULT 0.0,"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_SDATA3) + " TEXT DEFAULT '',"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_FDATA1) + " TEXT DEFAULT '',"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_FDATA2) + " TEXT DEFAULT '',"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_IDATA5) + " INTEGER DEFAULT 0,"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_IDATA6) + " INTEGER DEFAULT 0,"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_DDATA1) + " REAL DEFAULT -1.0,"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_DDATA2) + " REAL DEFAULT -1.0,"+
                            resources.getString (R.string.TABLE_TAG_COLUMN_VIEW_COUNT) + " INTEGER DEFAULT 0 " +
                    ")";

            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_TAG_TABLE);
            } catch (Exception e) {
                e.toString ();
            }

            ContentValues contentValues = new ContentValues ();
            Calendar.getInstance ();
        }

        // The history table is created empty, with five data columns named from resources.
        final String HISTORY_TABLE_NAME = resources.getString (R.string.history_table_name);

        exists = false;
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    HISTORY_TABLE_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
            exists = true;
        } catch (Exception e) {
        }

        if (exists == false) {
            String CREATE_HISTORY_TABLE =
                    "CREATE TABLE " + HISTORY_TABLE_NAME + "(" +
                            " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.history_table_column_0) + "  INTEGER DEFAULT 0," +
                            resources.getString (R.string.history_table_column_1) + "  INTEGER DEFAULT 0," +
                            resources.getString (R.string.history_table_column_2) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.history_table_column_3) + " INTEGER DEFAULT 0," +
                            resources.getString (R.string.history_table_column_4) + " REAL DEFAULT 0.0 " +
                            ")";

            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_HISTORY_TABLE);
            } catch (Exception e) {
                e.toString ();
            }
        }

        // The calendar link table is created empty, with two integer columns and one text column.
        final String SLOT_CALENDAR_LINK = resources.getString (R.string.calendar_link_table);

        exists = false;
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    SLOT_CALENDAR_LINK,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
            exists = true;
        } catch (Exception e) {
            exists = false;
        }

        if (exists == false) {
            String CREATE_LINK_TABLE =
                    "CREATE TABLE " + SLOT_CALENDAR_LINK + "(" +
                            " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.calendar_link_table_column_0) + "  INTEGER DEFAULT 0," +
                            resources.getString (R.string.calendar_link_table_column_1) + "  INTEGER DEFAULT 0," +
                            resources.getString (R.string.calendar_link_table_column_2) + " TEXT DEFAULT '' " +
                    ")";

            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_LINK_TABLE);
            } catch (Exception e) {
                e.toString ();
            }
        }

        // The schedule table is created empty, with two integer columns defaulting to -1 and two
        // date columns defaulting to 0.
        final String SCHEDULE_TABLE_NAME = resources.getString (R.string.schedule_table_name);

        exists = false;
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    SCHEDULE_TABLE_NAME,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
            exists = true;
        } catch (Exception e) {
        }

        if (exists == false) {
            String CREATE_SCHEDULE_TABLE =
                    "CREATE TABLE " + SCHEDULE_TABLE_NAME + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.schedule_table_column_0) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.schedule_table_column_1) + " INTEGER DEFAULT -1," +
                            resources.getString (R.string.schedule_table_column_2) + " DATE DEFAULT 0," +
                            resources.getString (R.string.schedule_table_column_3) + " DATE DEFAULT 0 " +
                            ")";

            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_SCHEDULE_TABLE);
            } catch (Exception e) {
            }

            Calendar.getInstance ().set (Calendar.SECOND, 0);
        }

        // The table behind POINT_SYSTEM is named by the balance_table_name resource and gets
        // eleven sample rows.
        final String POINT_SYSTEM = resources.getString (R.string.balance_table_name);

        exists = false;
        if (cursor != null) cursor.close ();
        try {
            cursor = databaseHelper.getWritableDatabase ().query (
                    POINT_SYSTEM,
                    fields /* Which columns to return*/,
                    "" /* Columns for the "where" clause */,
                    values /* Values for the "where" clause */,
                    "" /* Don't group the rows */,
                    "",
                    "",
                    "1");
            exists = true;
        } catch (Exception e) {
            exists = false;
        }

        if (exists == false) {
            String CREATE_POINT_TABLE =
                    "CREATE TABLE " + POINT_SYSTEM + "(" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            resources.getString (R.string.balance_column_0) + " INTEGER DEFAULT 0," +
                            resources.getString (R.string.balance_column_1) + " DATE DEFAULT 0," +
                            resources.getString (R.string.balance_column_2) + " TEXT DEFAULT ''," +
                            resources.getString (R.string.balance_column_3) + " TEXT DEFAULT '' " +
                            ")";

            try {
                databaseHelper.getWritableDatabase ().execSQL (CREATE_POINT_TABLE);
            } catch (Exception e) {
            }

            // Milliseconds are zeroed once here and again on each pass, so every stored timestamp
            // is a whole second.
            Calendar calendar = Calendar.getInstance ();
            calendar.set (Calendar.MILLISECOND, 0);
            ContentValues contentValues = new ContentValues ();
            for (int count = 0; count < 11; count++) {
                // Each pass moves back one day, then forward twelve hours, for a net step of
                // twelve hours back with minute 15. Example: at 14:40 on day D the first row gets
                // day D at 02:15, the second day D-1 at 14:15, the third day D-1 at 02:15.
                calendar.add (Calendar.DAY_OF_YEAR, -1);
                calendar.set (Calendar.SECOND, 0);
                calendar.set (Calendar.MINUTE, 15);
                calendar.add (Calendar.HOUR_OF_DAY, 12);
                calendar.set (Calendar.MILLISECOND, 0);

                /* Insert values into the table */
                contentValues.clear ();
                // Every sample row is tied to the first contact's id, or 0 when the contact table
                // already existed.
                contentValues.put (context.getString (R.string.balance_column_0), contact_ids [0]);
                contentValues.put (context.getString (R.string.balance_column_1), calendar.getTimeInMillis ());
                // Notes carry the suffixes -0 to -10, one per pass.
                contentValues.put (context.getString (R.string.balance_column_2), context.getString (R.string.default_slot_note) + "-" + count);


                String text = "";
                // The text holds count plus one lines, capped at ten and joined by newlines. Pass
                // 0 gets one line and pass 3 gets four, while passes 9 and 10 both get ten,
                // numbered text 0 to text 9.
                for (int row = 0; row <= count && row < 10; row++) {
                    if (row > 0) text += "\n";
                    text += context.getString (R.string.chat_test) + " text " + row;
                }
                contentValues.put (context.getString (R.string.balance_column_3), text);

                databaseHelper.getWritableDatabase ().insertOrThrow (POINT_SYSTEM, null,
                        contentValues);
            }

        }

        // Closes the last probe's cursor; every earlier cursor was closed before its variable was
        // reused.
        if (cursor != null) {
            cursor.close ();
        }

        // Closed only after every table step has finished; an exception earlier in the method
        // leaves this helper open.
        databaseHelper.close ();

        // The exclusive lock is taken and released once every table is written.
        DbLockHelper.setLockState (context, databaseHelper, 0);
        DbLockHelper.setLockState (context, databaseHelper, 1);

        // This is the only return, so true means the method got past every step without an
        // uncaught exception.
        return true;
    }
}
