/*
 * Lets the user edit one stored text template, chosen by the integer "md" intent extra (0 to 4).
 * That value picks both the DatabaseInitializer key that is read and written and the screen
 * caption. onCreate loads the current value into txtEdit, wires placeholder buttons that insert
 * fixed resource strings at the cursor, and wires save and back buttons. Save trims the text,
 * stores it under the mode's key, returns RESULT_OK and closes. Back returns RESULT_CANCELED
 * without writing. Mode 0 hides several rows and leaves the client, entity and service placeholder
 * buttons without listeners.
 */
package gmin.app.reservations.hr2g.free;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.reservations.cache.ActivityBanner;
import app.reservations.cache.DatabaseInitializer;
import app.reservations.cache.ThemeUtils;

public class EditMessageTemplatesAct extends ComponentActivity {
    /**
     * Gives the anonymous listeners below a Context to pass to getString and DatabaseInitializer.
     */
    ComponentActivity activity = this;
    /**
     * Read once from the "md" extra in onCreate and read again later by the save listener, so it
     * is kept as a field rather than a local.
     */
    private int mode;
    private DatabaseInitializer settings;

    private ActivityBanner adHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returned) {
        super.onActivityResult(requestCode, resultCode, returned);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this instead of recreating the activity, so the views are not rebuilt and
        // the toolbar theme has to be applied again here.
        ThemeUtils.applyViewTheme(activity,R.id.toolbar_edittemplates);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views pick it up.
        ThemeUtils.applyTheme(activity);

        // requestWindowFeature must come before setContentView, or Android throws.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_template);
        ThemeUtils.applyViewTheme(activity,R.id.toolbar_edittemplates);
        Intent intent = getIntent();
        // -1 is the default returned when the extra is absent.
        mode = intent.getIntExtra("md", -1);
        // Without an md extra the layout is shown with no caption, text or button listeners, so
        // only the system back action leaves the screen.
        if (mode == -1) {return;}
        settings = new DatabaseInitializer(activity);
        ImageButton imgSave = (ImageButton) findViewById(R.id.btnActionAccept);
        imgSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Empty input is not saved and the screen stays open; the emptiness test uses the
                // untrimmed text, so input made only of spaces passes and is stored as an empty
                // string after trim.
                if (((EditText) findViewById(R.id.txtEdit)).getText().toString() == null) {
                    return;
                }
                if (((EditText) findViewById(R.id.txtEdit)).getText().toString().isEmpty()) {
                    return;
                }
                // The result is set before the key is chosen, so it is already RESULT_OK by the
                // time finish runs below.
                setResult(RESULT_OK);
                // Mode-to-key mapping for saving: 2 dialogmail, 0 dialogremind, 1 dialogjoinmail,
                // 3 dialogreservationconfirm, 4 dialogreservationcancel. The load near the end of
                // onCreate uses the same mapping, so the two chains must change together.
                if (mode == 2) {
                    DatabaseInitializer.setValue(activity, activity.getString(R.string.dialogmail), ((EditText) findViewById(R.id.txtEdit)).getText().toString().trim());
                } else if (mode == 0) {
                    DatabaseInitializer.setValue(activity, activity.getString(R.string.dialogremind), ((EditText) findViewById(R.id.txtEdit)).getText().toString().trim());
                } else if (mode == 1) {
                    DatabaseInitializer.setValue(activity, activity.getString(R.string.dialogjoinmail), ((EditText) findViewById(R.id.txtEdit)).getText().toString().trim());
                } else if (mode == 3) {
                    DatabaseInitializer.setValue(activity, activity.getString(R.string.dialogreservationconfirm), ((EditText) findViewById(R.id.txtEdit)).getText().toString().trim());
                } else if (mode == 4) {
                    DatabaseInitializer.setValue(activity, activity.getString(R.string.dialogreservationcancel), ((EditText) findViewById(R.id.txtEdit)).getText().toString().trim());
                } else {
                    // unknown mode: nothing is stored and the screen stays open
                    return;
                }
                // Closes with the RESULT_OK set above, letting the caller know a template was
                // written.
                finish();
            }
        });
        ImageButton imgReturn = (ImageButton) findViewById(R.id.btnBack);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Edits are discarded here; nothing is written to the settings store.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        TextView txtDialogTitle = (TextView) findViewById(R.id.txtmain);
        // Caption choice per mode; mode 0 also hides rowActions, rowActions2 and rowHelp1.
        if (mode == 2) {
            txtDialogTitle.setText(activity.getString(R.string.edit_rem));
        } else if (mode == 0) {
            txtDialogTitle.setText(activity.getString(R.string.remember_dialog_caption));
            findViewById(R.id.rowActions).setVisibility(View.GONE);
            findViewById(R.id.rowActions2).setVisibility(View.GONE);
            findViewById(R.id.rowHelp1).setVisibility(View.GONE);
        } else if (mode == 1) {
            txtDialogTitle.setText(activity.getString(R.string.edit_join));
        } else if (mode == 3) {
            txtDialogTitle.setText(activity.getString(R.string.reservationconfirmation));
        } else if (mode == 4) {
            txtDialogTitle.setText(activity.getString(R.string.reservationcancel));
        }
        // Each insert button puts its resource string, padded with one space on each side, at the
        // selection start. For example, with the cursor after "Dear", the text becomes "Dear " +
        // token + " ".
        Button btnInsertAdm = (Button) findViewById(R.id.btnInsertAdm);
        btnInsertAdm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText) findViewById(R.id.txtEdit)).getText().insert(((EditText) findViewById(R.id.txtEdit)).getSelectionStart(), " " + activity.getString(R.string.admstuffname) + " ");
            }
        });
        Button btnInsertDate = (Button) findViewById(R.id.btnInsertDate);
        btnInsertDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText) findViewById(R.id.txtEdit)).getText().insert(((EditText) findViewById(R.id.txtEdit)).getSelectionStart(), " " + activity.getString(R.string.paramdate) + " ");
            }
        });


        // In mode 0 the client, entity and service buttons get no listener, so tapping them
        // inserts nothing.
        if (mode != 0) {
            Button btnInsertCli = (Button) findViewById(R.id.btnInsertCli);
            btnInsertCli.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.txtEdit)).getText().insert(((EditText) findViewById(R.id.txtEdit)).getSelectionStart(), " " + activity.getString(R.string.pname) + " ");
                }
            });
            Button btnInsertEnt = (Button) findViewById(R.id.btnInsertEnt);
            btnInsertEnt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.txtEdit)).getText().insert(((EditText) findViewById(R.id.txtEdit)).getSelectionStart(), " " + activity.getString(R.string.pentity) + " ");
                }
            });
            Button btnInsertSrv = (Button) findViewById(R.id.btnInsertSrv);
            btnInsertSrv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ((EditText) findViewById(R.id.txtEdit)).getText().insert(((EditText) findViewById(R.id.txtEdit)).getSelectionStart(), " " + activity.getString(R.string.ppos) + " ");
                }
            });
        }

        Button btnInsertTim = (Button) findViewById(R.id.btnInsertTim);
        btnInsertTim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText) findViewById(R.id.txtEdit)).getText().insert(((EditText) findViewById(R.id.txtEdit)).getSelectionStart(), " " + activity.getString(R.string.ptime) + " ");
            }
        });
        // Loads the stored template with the same mode-to-key mapping used when saving; for any
        // other mode the field starts as an empty string.
        String template = "";
        if (mode == 2) {
            template = DatabaseInitializer.getValue(this, activity.getString(R.string.dialogmail));
        } else if (mode == 0) {
            template = DatabaseInitializer.getValue(this, activity.getString(R.string.dialogremind));
        } else if (mode == 1) {
            template = DatabaseInitializer.getValue(this, activity.getString(R.string.dialogjoinmail));
        } else if (mode == 3) {
            template = DatabaseInitializer.getValue(this, activity.getString(R.string.dialogreservationconfirm));
        } else if (mode == 4) {
            template = DatabaseInitializer.getValue(this, activity.getString(R.string.dialogreservationcancel));
        }
        EditText txtEdit = findViewById(R.id.txtEdit);
        txtEdit.setText(template);
        // The banner is shown last, after the content and listeners are in place.
        adHelper = new ActivityBanner();
        adHelper.show(activity);
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
