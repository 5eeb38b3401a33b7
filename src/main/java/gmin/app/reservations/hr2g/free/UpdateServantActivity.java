/*
 * Edits one servant row in the table named by LOCATION_TABLE_NAME. onCreate loads the row through
 * DefaultValues when an id is given and fills the form. A colour picker listener keeps the preview
 * swatch in step with the picker. The save handler inserts or updates by _id, depending on
 * servantId. servantId is shared between loading and saving: a row that fails to load turns the
 * edit into a create.
 */
package gmin.app.reservations.hr2g.free;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import app.reservations.cache.DatabaseHelper;
import app.reservations.cache.DefaultValues;

/**
 * Edits servant "servant_id" (-1 creates one): first name, name, colour code and active flag.
 * Save returns the servant's id as "servant_db_id" with RESULT_OK.
 */
public class UpdateServantActivity extends PickerActivity {
    /**
     * Colour codes run from 0 to 15, which is the picker's range.
     */
    private static final int COLOR_CODE_COUNT = 16;
    private long servantId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_servant);
        database = new DatabaseHelper(getApplicationContext());
        servantId = getIntent().getLongExtra("servant_id", -1);

        final NumberPicker colorPicker = findViewById(R.id.us_color);
        colorPicker.setMinValue(0);
        colorPicker.setMaxValue(COLOR_CODE_COUNT - 1);
        colorPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                findViewById(R.id.us_color_preview).setBackgroundResource(DefaultValues.getBackgroundRes(UpdateServantActivity.this, newValue));
            }
        });

        // No id, or a row that cannot be loaded, is treated as new. servantId is reset to -1 so
        // that saving inserts a row instead of updating none. A new servant starts active.
        ContentValues servant = servantId == -1 ? null : DefaultValues.loadValues(servantId, this, database);
        if (servant == null) {
            servantId = -1;
            ((CheckBox) findViewById(R.id.us_active)).setChecked(true);
        } else {
            ((EditText) findViewById(R.id.us_first_name)).setText(servant.getAsString(getString(R.string.db_column_servant_first_name)));
            ((EditText) findViewById(R.id.us_name)).setText(servant.getAsString(getString(R.string.db_column_servant_name)));
            colorPicker.setValue(servant.getAsInteger(getString(R.string.db_column_servant_color_code)));
            ((CheckBox) findViewById(R.id.us_active)).setChecked(servant.getAsInteger(getString(R.string.db_column_servant_active_flag)) != 0);
        }
        // The value-change listener fires only on changes made through the picker, so the preview
        // for the starting value is set here by hand.
        findViewById(R.id.us_color_preview).setBackgroundResource(DefaultValues.getBackgroundRes(this, colorPicker.getValue()));

        findViewById(R.id.us_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                values.put(getString(R.string.db_column_servant_first_name), ((EditText) findViewById(R.id.us_first_name)).getText().toString().trim());
                values.put(getString(R.string.db_column_servant_name), ((EditText) findViewById(R.id.us_name)).getText().toString().trim());
                values.put(getString(R.string.db_column_servant_color_code), colorPicker.getValue());
                // The active flag is stored as 1 or 0. Loading treats any nonzero value as active.
                values.put(getString(R.string.db_column_servant_active_flag), ((CheckBox) findViewById(R.id.us_active)).isChecked() ? 1 : 0);
                String table = getString(R.string.LOCATION_TABLE_NAME);
                // SQLiteDatabase.insert returns the new row id, or -1 on failure. That value is
                // what "servant_db_id" carries back.
                if (servantId == -1)
                    servantId = database.getWritableDatabase().insert(table, null, values);
                else
                    database.getWritableDatabase().update(table, values, "_id = ?", new String[]{"" + servantId});

                Intent result = new Intent();
                result.putExtra("servant_db_id", servantId);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setCancelButton(R.id.us_cancel);
    }
}
