/*
 * Browses directories as hand-built rows in a LinearLayout, starting from the path in the result
 * extra or from "/mnt". loadDirectory clears and rebuilds the list each time. It is re-entered
 * from row clicks, the file menu callback, the new-folder dialog and configuration changes. Each
 * row keeps its full path in its content description, which the click handlers read back. The
 * accept button returns the shown directory. In select mode ("md" equal to SELECT_MODE plus an
 * "sf" suffix extra), only files ending in that suffix are listed, and tapping one returns its
 * full path. Long-press opens a file menu whose callback reloads the list.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.reservations.cache.FileMenuDialog;
import app.reservations.cache.InputDialog;
import app.reservations.cache.ThemeUtils;
import maps.MapCacheHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Show and perform on files.
 */
public class FileManagerActivity extends Activity {
    private List folders = null;
    private List files = null;
    private TextView pathView = null;
    /**
     * Its prefix is cut from the shown title, so "/mnt/sdcard" is shown as "/sdcard" and "/mnt"
     * itself as "/".
     */
    private String rootPath = "/mnt";
    /**
     * The directory now listed: set by loadDirectory and read by the reload callbacks, the
     * new-folder action and onConfigurationChanged.
     */
    private String currentPath = "/mnt";
    private LinearLayout listContainer = null;
    /**
     * These params are configured once in onCreate before the first load and then shared by every
     * row, so loadDirectory must not run before onCreate sets them.
     */
    private final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private int iconPadding = 0;
    public int modeFile = 1;
    public int modeDir = 2;

    /**
     * The value of the "md" extra that turns on suffix filtering and file picking; it is static so
     * callers can use it when building the intent.
     */
    public static int SELECT_MODE = 2;

    Activity activity = this;

    /**
     * Puts an icon and a label into the row, then appends the row to listContainer. The label's
     * minimum width is the full display width, so the text area stretches across the row. Callers
     * set the row's content description and listeners on the same row object after this call.
     */
    private void addEntryRow(LinearLayout row, TextView label, String title, int width, int drawableId) {
        ImageView image = new ImageView(getApplicationContext());
        image.setImageResource(drawableId);
        image.setPadding(0, iconPadding, 0, iconPadding);
        row.setBackgroundResource(R.drawable.button_main);
        label.setPadding(2 * getResources().getDimensionPixelSize(R.dimen.def_padding), getResources().getDimensionPixelSize(R.dimen.def_padding), getResources().getDimensionPixelSize(R.dimen.def_padding), getResources().getDimensionPixelSize(R.dimen.def_padding));
        ThemeUtils.applyTextStyle(activity, label, R.style.LogViewText);
        label.setTextColor(ThemeUtils.resolveColor(this, R.attr.colorAppText));
        label.setMinWidth(this.getWindowManager().getDefaultDisplay().getWidth());
        label.setText(title);
        row.addView(image, iconParams);
        row.addView(label, iconParams);
        listContainer.addView(row, rowParams);
    }

    /**
     * Orders files by absolute path, ignoring case, so folders and files are mixed alphabetically
     * rather than grouped. For example, "/mnt/B" sorts after "/mnt/a". It is a raw Comparator so
     * Arrays.sort can use it on a File array.
     */
    public static class FilePathComparator implements Comparator {
        public int comparePaths(File x, File y) {
            return x.getAbsolutePath().compareToIgnoreCase(y.getAbsolutePath());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return comparePaths((File) o1, (File) o2);
        }
    }


    /**
     * Rebuilds the whole list for path: title, an optional root link and ".." row, then one row
     * per writable entry. It is recursive through the row click listeners, each of which calls it
     * again with the path stored on the tapped row.
     */
    private void loadDirectory(String path) {
        currentPath = path;
        int width = this.getWindowManager().getDefaultDisplay().getWidth() - 2;
        LinearLayout row;
        String title = path + "";
        // With rootPath "/mnt", the path "/mnt/sdcard/data" becomes "/sdcard/data", and "/mnt"
        // becomes "" and then "/".
        title = title.replace(rootPath, "");
        if (title.equals("")) {
            title = "/";
        }
        folders = new ArrayList();
        files = new ArrayList();
        File dir = new File(path);
        pathView.setText(title);
        pathView.setContentDescription(dir.getPath());
        // The list is cleared first so that repeated loads do not stack rows from earlier
        // directories.
        listContainer.removeAllViews();
        // build upward link, the current parent directory
        if (!path.equals(rootPath) || path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
            LinearLayout rootRow = new LinearLayout(getApplicationContext());
            TextView label = new TextView(getApplicationContext());
            String appDataPath;
            // The root link points to the app data directory: under the external storage directory
            // when MapCacheHelper reports external, otherwise under the first app-specific
            // external files directory.
            boolean external = (new MapCacheHelper()).isExternal(getApplicationContext());
            if (external) {
                appDataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + activity.getString(R.string.app_data_dir);
            } else {
                File extHome = ContextCompat.getExternalFilesDirs(getApplicationContext(), null)[0];
                appDataPath = extHome.getAbsolutePath() + File.separator + activity.getString(R.string.app_data_dir);
            }
            File appDataDir = new File(appDataPath);
            // A missing app data directory is created so that the root link leads somewhere; a
            // failure of mkdirs is ignored.
            if (!appDataDir.isDirectory()) {
                try {
                    appDataDir.mkdirs();
                } catch (Exception e) {
                }
            }
            // Tapping this row loads the app data path stored here.
            rootRow.setContentDescription(appDataPath);
            addEntryRow(rootRow, label, getString(R.string.root), width, R.drawable.ic_folder);
            // This runs after addEntryRow so that it replaces the text colour addEntryRow applied.
            label.setTextColor(ThemeUtils.resolveColor(this.activity, R.attr.colorAppTextMH1Invers));
            rootRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String selectedDir = v.getContentDescription().toString();
                    loadDirectory(selectedDir);
                }
            });
            TextView divider = new TextView(getApplicationContext());
            divider.setBackgroundColor(0x88AFAFAF);
            divider.setMaxHeight(getResources().getDimensionPixelSize(R.dimen.divider_height));
            listContainer.addView(divider, dividerParams);
            // At the external storage root there is no ".." row, so that row cannot lead above it.
            // The parent comes from File.getParent; the file system root has none.
            if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath()) && dir.getParent() != null) {
                row = new LinearLayout(getApplicationContext());
                label = new TextView(getApplicationContext());
                row.setContentDescription(dir.getParent());
                addEntryRow(row, label, "..", width, R.drawable.ic_folder);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selectedDir = v.getContentDescription().toString();
                        loadDirectory(selectedDir);
                    }
                });
            }
        }
        // A missing directory, or one whose listing fails (listFiles returns null), leaves only
        // the header rows.
        if (!dir.exists()) {
            return;
        }
        File[] entries = dir.listFiles();
        if (entries == null) {
            return;
        }
        Arrays.sort(entries, new FilePathComparator());
        for (int i = 0; i < entries.length; i++) {
            File entry = entries[i];
            if (entry == null) {
                continue;
            }
            // add writable directories
            if (entry.isDirectory() && entry.canWrite()) {
                LinearLayout folderRow = new LinearLayout(getApplicationContext());
                TextView label = new TextView(getApplicationContext());
                folderRow.setContentDescription(entry.getPath());
                // A directory named "osmdroid" is labelled with its name followed by
                // internal_files_text in parentheses, with colons removed from that text.
                String dirname = entry.getName() != null && entry.getName().equals("osmdroid") ? entry.getName() + " ( " + getString(R.string.internal_files_text).replace(":", "") + " )" : entry.getName();
                addEntryRow(folderRow, label, dirname, width, R.drawable.ic_folder);
                folderRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String selectedDir = v.getContentDescription().toString();
                        loadDirectory(selectedDir);
                    }
                });
                folderRow.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // entry is a fresh local on each pass of the loop, so each listener opens
                        // the menu for its own row.
                        FileMenuDialog.show(activity, entry, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // A message with arg1 equal to 1 reloads the current directory, as
                                // long as its path is longer than two characters.
                                if (msg.arg1 == 1) {
                                    if (currentPath != null && currentPath.length() > 2) {
                                        loadDirectory(currentPath);
                                    }
                                }
                                return false;
                            }
                        });
                        // Consumed, so the click listener does not also run when the finger lifts.
                        return true;
                    }
                });
            } else {
                // add writable files, only those with the requested suffix when selecting
                if (!entry.canWrite()) {
                    continue;
                }
                // Filtering applies only when both extras are present and md equals SELECT_MODE.
                // For example, with sf ".csv", "notes.txt" is skipped and "data.csv" is listed.
                if (getIntent().hasExtra("md") && getIntent().hasExtra("sf")) {
                    if (getIntent().getIntExtra("md", -1) == SELECT_MODE && !entry.getName().endsWith(getIntent().getStringExtra("sf"))) {
                        continue;
                    }
                }
                row = new LinearLayout(getApplicationContext());
                TextView label = new TextView(getApplicationContext());
                row.setContentDescription(entry.getPath());
                addEntryRow(row, label, entry.getName(), width, R.drawable.ic_file);
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        FileMenuDialog.show(activity, entry, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.arg1 == 1) {
                                    if (currentPath != null && currentPath.length() > 2) {
                                        loadDirectory(currentPath);
                                    }
                                }
                                return false;
                            }
                        });
                        return true;
                    }
                });
                // The default tap does nothing; in select mode the block below replaces this
                // listener.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // This is the same condition as the filter above, so in select mode every file
                // still listed gets the picking handler.
                if (getIntent().hasExtra("md") && getIntent().hasExtra("sf")) {
                    if (getIntent().getIntExtra("md", -1) == SELECT_MODE && entry.getName().endsWith(getIntent().getStringExtra("sf"))) {
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent returned = new Intent();
                                // Joins the listed directory's path from pathView with the file
                                // name; for example, "/mnt/sdcard" and "a.csv" give
                                // "/mnt/sdcard/a.csv".
                                returned.putExtra(getResources().getString(R.string.res_intent_extra), pathView.getContentDescription().toString() + File.separator + entry.getName());
                                setResult(RESULT_OK, returned);
                                finish();
                            }
                        });
                    }
                }
            }
        }
    }


    /**
     * The accept button returns the listed directory's path, taken from pathView's content
     * description; any other button cancels with an empty intent. Both paths finish the activity.
     * The listeners ignore the returned boolean.
     */
    public boolean onButtonClick(View v) {
        int id = v.getId();
        Intent returned = null;
        if (id == R.id.btnActionAccept) {
            returned = new Intent();
            returned.putExtra(getResources().getString(R.string.res_intent_extra), pathView.getContentDescription().toString());
            setResult(RESULT_OK, returned);
        } else {
            returned = new Intent();
            setResult(RESULT_CANCELED, returned);
        }
        finish();
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The activity is not recreated, so the rows are rebuilt to match the new display width.
        loadDirectory(currentPath);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        ThemeUtils.applyTheme(this);
        // requestWindowFeature has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filebrowser);

        pathView = (TextView) findViewById(R.id.tvPath);
        listContainer = (LinearLayout) findViewById(R.id.list);
        // These params are set here, before the first loadDirectory, because every row uses them.
        rowParams.setMargins(0, 0, 0, 0);
        rowParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        headerParams.setMargins(2 * getResources().getDimensionPixelSize(R.dimen.def_padding), 0, 0, 0);
        headerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        iconParams.setMargins(3 * getResources().getDimensionPixelSize(R.dimen.def_padding), 0, 0, 0);
        iconParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        iconParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        iconParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        dividerParams.setMargins(getResources().getDimensionPixelSize(R.dimen.def_padding), getResources().getDimensionPixelSize(R.dimen.def_padding), getResources().getDimensionPixelSize(R.dimen.def_padding), getResources().getDimensionPixelSize(R.dimen.def_padding));

        View btnAction = findViewById(R.id.btnActionAccept);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v);
            }
        });
        View btnClose = findViewById(R.id.btnBack);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClick(v);
            }
        });
        // The start directory can come from the same extra name that the result uses, so a caller
        // can reopen at a previously returned path.
        if (getIntent().hasExtra(getResources().getString(R.string.res_intent_extra))) {
            currentPath = getIntent().getStringExtra(getResources().getString(R.string.res_intent_extra));
        }

        // The new-folder button is shown only when storage is external and the screen is not in
        // select mode; otherwise it keeps the visibility from the layout.
        boolean external = (new MapCacheHelper()).isExternal(getApplicationContext());
        if (external) {
            if (getIntent().getIntExtra("md",-1) != SELECT_MODE) {
                findViewById(R.id.btnNew).setVisibility(View.VISIBLE);
                findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentPath != null) {
                            if (!currentPath.isEmpty()) {
                                // The dialog is prefilled with app_data_dir. On accept with a
                                // non-empty string, a folder with the trimmed name is created in
                                // currentPath, a failure of mkdir is ignored, and the list is
                                // reloaded either way.
                                InputDialog.show(activity, v, getString(R.string.newfile) + " ?", getString(R.string.app_data_dir), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (msg.arg1==R.id.btnActionAccept) {
                                            if (msg.obj instanceof String) {
                                                if(((String)msg.obj).isEmpty()) {
                                                    return false;
                                                }
                                                else {
                                                    //try to create
                                                    File newFolder = new File(currentPath + File.separator + ((String)msg.obj).trim());
                                                    try {newFolder.mkdir();} catch (Exception e){}
                                                    loadDirectory(currentPath);
                                                }
                                            }
                                        }
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }

        // A start path of two characters or fewer, such as "/" or "", falls back to rootPath; so
        // does a null path.
        final String startPath = (currentPath != null && currentPath.length() > 2) ? currentPath : rootPath;
        loadDirectory(startPath);
    }
}
